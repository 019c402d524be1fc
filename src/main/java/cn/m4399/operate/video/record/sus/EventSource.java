package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * What a draggable floating view offers its touch handling: moving, click dispatch, posting
 * runnables, and size and position queries.
 */
interface EventSource {
    /**
     * Move the view with offset.
     *
     * @param dX Offset on horizontal.
     * @param dY Offset on vertical.
     */
    void moveBy(int dX, int dY);

    /**
     * Handle a click with the given code.
     *
     * @param separatedCode The code of the clicked item.
     */
    void onClick(int separatedCode);

    Context getContext();

    boolean post(Runnable r);

    boolean removeCallbacks(Runnable r);

    boolean postDelayed(Runnable r, long delayMillis);

    int W();

    int H();

    int getWidth();

    int getHeight();

    int lx();

    int ly();
}
