/*
 * ScrollView whose height is capped at maxHeight, read from android:maxHeight at inflation or set
 * later in pixels. onMeasure applies the cap only outside edit mode.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DimenRes;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} with finite height.
 */
public class FiniteScrollView extends ScrollView {
    private int maxHeight;

    public FiniteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainMaxHeight(context, attrs);
    }

    private void obtainMaxHeight(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.maxHeight
        });
        // With no maxHeight attribute the cap is 0. Any positive offered height then becomes
        // AT_MOST 0 until a setter changes it.
        maxHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isInEditMode()) {
            int settingHeight = MeasureSpec.getSize(heightMeasureSpec);

            // For example, with a cap of 300, an offer of 500 becomes AT_MOST 300, while 200 is
            // passed on unchanged.
            if (settingHeight > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts the dimension resource to whole pixels. Neither setter requests layout, so the new
     * cap applies at the next measure pass.
     */
    void setMaxHeightDip(@DimenRes int maxHeightResId) {
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeightResId);
    }

    public void setMaxHeightPixel(int maxHeightPixel) {
        this.maxHeight = maxHeightPixel;
    }
}
