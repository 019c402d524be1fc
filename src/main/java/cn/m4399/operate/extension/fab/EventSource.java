/*
 * Lets the scroller processor work with the view: posting of runnables, size, logical position,
 * screen bounds and moveBy, plus hooks for gestures, edge states and hiding.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

interface EventSource {
    Context getContext();

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);

    int getSize();

    int lx();

    int ly();

    int W();

    int H();

    void moveBy(int dx, int dy);

    void onActionMove(int dx, int dy);

    void onActionUp(Context activity, boolean moved);

    void onAttachedEdge();

    void onClick();

    void onEdgeState(int state);

    void onHideChanged(boolean gestureHide);

    void onLongPress();

    void onScrollOver();
}
