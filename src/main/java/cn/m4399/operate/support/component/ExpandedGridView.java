/*
 * GridView that swaps the height spec for an AT_MOST one large enough for any content, so it
 * reports the full height of all its rows to its parent.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView as tall as all its rows, so it never scrolls itself; meant to sit inside a scrolling
 * parent.
 */
public class ExpandedGridView extends GridView {

    /**
     * The three constructors mirror GridView's, for creation from code and from XML.
     */
    public ExpandedGridView(Context context) {
        super(context);
    }

    public ExpandedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec holds makes GridView measure every row.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
    }
}
