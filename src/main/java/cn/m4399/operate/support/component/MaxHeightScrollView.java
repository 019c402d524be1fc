/*
 * ScrollView that caps its height at maxHeight pixels. The cap comes from the view's tag parsed as
 * an integer, or from a dimension resource when there is no tag or it cannot be parsed.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.R;

public class MaxHeightScrollView extends ScrollView {
    /**
     * the max height in pixel.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        parseMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseMaxHeight();
    }

    private void parseMaxHeight() {
        // An android:tag from XML is already applied by the View constructor. The Context-only
        // constructor has no tag and so falls back to the resource.
        String tag = (String) getTag();
        try {
            // For example, tag "300" gives 300 px. Tag "abc" throws, and the catch falls back to
            // the same resource value.
            maxHeight = !TextUtils.isEmpty(tag) ? Integer.parseInt(tag) : getResources().getDimensionPixelOffset(R.dimen.m4399_dialog_max_content_height);
        } catch (Exception e) {
            e.printStackTrace();
            maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_dialog_max_content_height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive cap replaces the parent's spec entirely, even when the parent offers less. A
        // cap of 0 or less (for example, tag "0") leaves the parent's spec in use.
        super.onMeasure(widthMeasureSpec, maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    void setMaxHeight(@DimenRes int maxHeightResId) {
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeightResId);
    }

    public void setMaxHeightIntValue(int maxHeightIntValue) {
        this.maxHeight = maxHeightIntValue;
    }
}
