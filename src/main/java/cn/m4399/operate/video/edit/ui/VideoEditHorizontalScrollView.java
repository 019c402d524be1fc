/*
 * Horizontal scroll view with its own scroll listener that can be told to skip exactly one change
 * notification. This lets a caller move it in code without the listener reacting to that move.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    private boolean mRequestDisallowOnScrollChange;
    private OnScrollChangeListener mOnScrollChangeListener;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnScrollChangeListener getOnScrollChangeListener() {
        return mOnScrollChangeListener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        mOnScrollChangeListener = onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The flag is used up by the first scroll change after it is set, whether or not that
        // change came from the caller's own scroll.
        boolean shouldDispatch = !mRequestDisallowOnScrollChange;
        if (mRequestDisallowOnScrollChange) {
            mRequestDisallowOnScrollChange = false;
        }
        if (shouldDispatch && mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    /**
     * Passing false cancels a pending skip; true stays armed until some scroll change arrives.
     */
    public void requestDisallowOnScrollChange(boolean nextDisallow) {
        mRequestDisallowOnScrollChange = nextDisallow;
    }

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
