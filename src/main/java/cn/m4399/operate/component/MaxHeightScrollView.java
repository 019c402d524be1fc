/*
 * A ScrollView whose measured height is capped by a pixel limit. The limit starts as the notice
 * dialog scroll height dimension in all three constructors, and setMaxHeight replaces it.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.R;

/**
 * 外部控制最大高度的scrollview
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * The cap in pixels; 0 or less turns the cap off.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);

    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = heightMeasureSpec;
        if (maxHeight > 0) {
            // The parent's height spec is replaced, not narrowed. Content shorter than the cap
            // wraps, taller content stops at the cap, and a cap of 400 px applies even when the
            // parent offers 300 px.
            h = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, h);
    }

    /**
     * Takes a dimension resource id, not pixels, and does not request layout, so the new cap
     * applies at the next measure pass.
     */
    public void setMaxHeight(int resId) {
        maxHeight = getResources().getDimensionPixelOffset(resId);
    }
}
