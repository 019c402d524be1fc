/*
 * Caps a LinearLayout's measured height at a fixed dimension resource by rewriting the height spec
 * before normal measuring.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

/**
 * A {@link LinearLayout} with finite height.
 */
public class FiniteLinearLayout extends LinearLayout {

    public FiniteLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int settingHeight = MeasureSpec.getSize(heightMeasureSpec);

        // In the layout editor preview the cap is read from the view's own resources rather than
        // through Res.
        int mVeryMaxHeightPx = isInEditMode()
                ? getResources().getDimensionPixelOffset(R.dimen.m4399_dialog_finite_height)
                : Res.getDimen(R.dimen.m4399_dialog_finite_height);
        // Only a larger offered size is replaced. For example, with a 600 px cap, an EXACTLY 800
        // spec becomes AT_MOST 600, while a 400 spec keeps its size and mode.
        if (settingHeight > mVeryMaxHeightPx) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mVeryMaxHeightPx, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
