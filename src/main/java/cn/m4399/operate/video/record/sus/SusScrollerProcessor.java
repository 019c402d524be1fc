/*
 * Turns raw touch events on a floating view into drags, taps and an animated snap to a side edge.
 * handleTouchEvent tracks each gesture from ACTION_DOWN. Moves past the touch slop shift the
 * source by per-event deltas. On ACTION_UP it either snaps to an edge, after a drag or a move seen
 * more than 500 ms after the press, or reports a click offset. The nested runnable drives a
 * Scroller and reposts itself through the source, feeding incremental offsets to moveBy until the
 * scroll ends. A new ACTION_DOWN cancels any snap in progress.
 */
package cn.m4399.operate.video.record.sus;

import util.OperateUtils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

class SusScrollerProcessor {
    private final EventSource mSource;
    private final AssistScrollerRunnable mRunnable;

    private int mLastX;
    private int mLastY;
    /**
     * hasConsume is set once a click is delivered; until the next ACTION_DOWN every event is
     * swallowed by returning true.
     */
    private boolean isMove, hasConsume, isLongClick;
    private int downX, downY;
    private long timeDown;


    SusScrollerProcessor(EventSource source) {
        mSource = source;
        mRunnable = new AssistScrollerRunnable(source);
        // TOUCH_SLOP is static, so each new processor overwrites it with the scaled slop of its
        // own context.
        TOUCH_SLOP = ViewConfiguration.get(source.getContext()).getScaledTouchSlop();
    }

    void moveToEdge() {
        mRunnable.moveToEdge();
    }

    void release() {
        mRunnable.removeAllListeners();
    }

    boolean handleTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a running edge snap so the animation does not fight the finger.
            mRunnable.releaseResource();

            downX = (int) event.getRawX();
            downY = (int) event.getRawY();

            mLastX = downX;
            mLastY = downY;
            hasConsume = false;
            timeDown = System.currentTimeMillis();
            isLongClick = false;
            isMove = false;
        }
        if (hasConsume) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long timeMove = System.currentTimeMillis();
            // The long-press state is only set on move events, so a still press that is held long
            // is still treated as a tap on release.
            if (timeMove - timeDown > 500) {
                isLongClick = true;
            }
            int eventX = (int) event.getRawX();
            int eventY = (int) event.getRawY();

            // Deltas from last position.
            int deltaX = eventX - mLastX;
            int deltaY = eventY - mLastY;

            // Check that scrolling is large enough to be considered.
            int maxAbs = Math.max(Math.abs(eventX - downX), Math.abs(eventY - downY));
            boolean shouldMove = maxAbs > TOUCH_SLOP;

            // The last position advances even when not moving, so motion inside the slop is
            // dropped rather than applied in a jump later.
            mLastX = eventX;
            mLastY = eventY;

            // Bounds are checked on the current position before moving, so once the view is out of
            // bounds further drags are ignored.
            if (shouldMove && !isOutOfEdge()) {

                mSource.moveBy(deltaX, deltaY);
                isMove = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isLongClick || isMove) {
                moveToEdge();
            } else {

                String Model = Device.Model;
                int statusBarH = 0;
                if (!OperateUtils.isLandscape() && !OperateCenter.getInstance().getConfig().compatNotch() && NotchScreenCompat.hasNotch()) {
                    statusBarH = NotchScreenCompat.statusHeight(mSource.getContext());
                }
                if ("vivo Y85A".equals(Model)) {
                    statusBarH = NotchScreenCompat.statusHeight(mSource.getContext());
                }
                if ("SM-G8870".equals(Model)) {
                    statusBarH = statusBarH * 2;
                }
                // Offset of the press inside the view, minus the status bar height chosen above;
                // e.g. downX 300, lx 250, statusBarH 0 gives onClick(50).
                mSource.onClick(downX - mSource.lx() - statusBarH);
                hasConsume = true;
            }
        }

        return true;
    }

    private static int TOUCH_SLOP;

    private boolean isOutOfEdge() {
        int locationX = mSource.lx();
        int locationY = mSource.ly();
        boolean isOutOfLeftEdge = locationX < 0;
        // The right limit lets half the view pass the screen side; e.g. W 1080 and width 100 allow
        // locationX up to 1030.
        boolean isOutOfRightEdge = locationX > mSource.W() - mSource.getWidth() + mSource.getWidth() / 2;
        boolean isOutOfTopEdge = locationY < 0;
        boolean isOutOfBottomEdge = locationY > mSource.H() - mSource.getHeight();
        return isOutOfLeftEdge || isOutOfRightEdge || isOutOfTopEdge || isOutOfBottomEdge;
    }

    private static class AssistScrollerRunnable implements Runnable {

        private static final int DURATION = 100;
        private final Scroller mScroller;
        private final EventSource mSource;
        private int mLastX;
        private int mLastY;
        private boolean listening;

        AssistScrollerRunnable(EventSource source) {
            mScroller = new Scroller(source.getContext(), new AccelerateDecelerateInterpolator());
            mSource = source;
        }

        void moveToEdge() {

            final int initialX = mSource.lx();

            if (!listening) {
                listening = true;
            }

            releaseResource();
            final int edgeMargin = Res.dip2px(OperateUtils.isLandscape() ? 12.0f : 46.0f);
            final int topMargin = Res.dip2px(OperateUtils.isLandscape() ? 41.0f : 21.0f);
            final boolean toOnLeftSide = initialX < mSource.W() / 2;
            // The left side targets x 0, the right side targets W minus the view width.
            final int distanceCps = toOnLeftSide ? -initialX :
                    mSource.W() - mSource.getWidth() - initialX;
            // The duration is 250 ms per 800 px, at least DURATION; e.g. a distance of 200 px
            // gives 62 ms, raised to 100, and 1600 px gives 500 ms.
            final int duration = Math.max((int) (Math.abs(distanceCps) * 1.0f / 800 * 250),
                    DURATION);
            // run() measures from 0, so the start coordinates are applied as offsets too: the snap
            // ends with x at edgeMargin on the left or W minus width on the right, and y shifted
            // by topMargin.
            if (toOnLeftSide) {
                mScroller.startScroll(edgeMargin, topMargin, distanceCps, 0, duration);
            } else {
                mScroller.startScroll(0, topMargin, distanceCps, 0, duration);
            }

            mSource.post(this);
            // Resets the reference point to the scroll origin 0 used by run().
            mLastX = 0;
            mLastY = 0;
        }

        void releaseResource() {
            // forceFinished ends the scroll and removeCallbacks drops any queued frame, so no
            // further moveBy happens.
            mScroller.forceFinished(true);
            mSource.removeCallbacks(this);
        }

        void removeAllListeners() {
            releaseResource();
            listening = false;
        }

        @Override
        public void run() {
            // Each frame moves by the change since the previous frame and reposts itself; once
            // computeScrollOffset reports the scroll is done, no more frames are queued.
            if (mScroller.computeScrollOffset()) {

                int scrollCurX = mScroller.getCurrX();
                int scrollCurY = mScroller.getCurrY();
                mSource.moveBy(scrollCurX - mLastX, scrollCurY - mLastY);

                mSource.post(this);

                mLastX = scrollCurX;
                mLastY = scrollCurY;
            } else {
                mSource.removeCallbacks(this);
            }
        }

    }
}
