/*
 * Turns raw touch events on the floating ball into clicks, long presses and drags, and hands
 * snapping to an edge to an AssistScrollerRunnable. ACTION_DOWN cancels any running scroll and
 * records the start point. Every event goes to a GestureDetector, which reports taps to
 * source.onClick and long presses to source.onLongPress. Moves past the touch slop shift the ball
 * by the change since the last event, and ACTION_UP starts moveToEdge. When consumeTouch is set,
 * dragging is replaced by an immediate snap. handleAngle derives orientation, angle and pct from a
 * position for callers that draw the ball partly off screen.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.OperateProvider;

/**
 * Handle touch event for drag.
 */
class AssistScrollerProcessor implements AssistScrollerRunnable.OnScrollerListener {

    /**
     * Raw screen coordinates of the ACTION_DOWN; the slop test measures from here.
     */
    int downX;
    int downY;

    float pct;
    // 1: left, 2: right, 3: top, 4: bottom
    int orientation = 1;
    /**
     * Written only by handleAngle, together with pct and orientation.
     */
    int angle;

    private final EventSource mSource;
    private final GestureDetector mDetector;
    private final AssistScrollerRunnable mRunnable;

    private static int TOUCH_SLOP;
    private int mLastX;
    private int mLastY;

    /**
     * Set by a single tap; for the rest of that gesture events are swallowed without moving. It is
     * reset on each down.
     */
    private boolean hasConsume;
    /**
     * Marks a snap started by lifting the finger, so onAttachedEdge only forwards for user
     * releases and not for long-press snaps.
     */
    private boolean isTouchToEdge;

    private boolean consumeTouch;

    AssistScrollerProcessor(final EventSource source) {
        mSource = source;
        mRunnable = new AssistScrollerRunnable(source, this);

        // Static, so each new processor overwrites the slop shared by all instances.
        TOUCH_SLOP = ViewConfiguration.get(source.getContext()).getScaledTouchSlop();

        // The ball view gesture.
        mDetector = new GestureDetector(source.getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                source.onLongPress();
                moveToEdge();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                source.onClick();
                hasConsume = true;
                return true;
            }
        });
    }

    boolean handleTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Cancel animation to response the directly click.
            mRunnable.releaseResource();
            mSource.onHideChanged(false);

            mLastX = downX = (int) ev.getRawX();
            mLastY = downY = (int) ev.getRawY();

            hasConsume = false;

            mSource.onEdgeState(255);
        }

        // The detector must also see the down event, or taps and long presses are not recognised.
        mDetector.onTouchEvent(ev);
        if (hasConsume) {
            return true;
        }

        if (consumeTouch) {
            // Distance is the larger of the two axis offsets from the down point. In this mode
            // every later event beyond the slop triggers a snap and onActionUp(..., true).
            float dxy = Math.max(Math.abs(ev.getRawX() - downX), Math.abs(ev.getRawY() - downY));
            if (dxy > TOUCH_SLOP) {
                moveToEdge();
                mSource.onActionUp(mSource.getContext(), true);
            }
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int curX = (int) ev.getRawX();
            int curY = (int) ev.getRawY();

            int dx = curX - mLastX;
            int dy = curY - mLastY;

            mLastX = curX;
            mLastY = curY;

            // Example: slop 8, down at (100,100), now at (105,110): the distance is 10, so the
            // ball moves by the delta since the last event. mLast is updated even when no move
            // happens, so skipped deltas are not replayed.
            int dxy = Math.max(Math.abs(curX - downX), Math.abs(curY - downY));
            if (dxy > TOUCH_SLOP && !isOutOfEdge()) {
                mSource.moveBy(dx, dy);

                int x = mSource.lx();
                int y = mSource.ly();

                mSource.onActionMove(x, y);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            isTouchToEdge = true;
            mSource.onActionUp(mSource.getContext(), false);
            moveToEdge();
        }

        return true;
    }

    void moveToEdge() {
        mRunnable.moveToEdge();
    }

    private boolean isHalfState() {
        int x = mSource.lx();
        int y = mSource.ly();

        int quarter = mSource.getSize() / 4;
        return x < -quarter ||
                x > mSource.W() - quarter * 3 ||
                y < -quarter ||
                y > mSource.H() - quarter * 3;
    }

    /**
     * Example with size 100: x below -50 or above W()+50 counts as out, and further drags are
     * ignored.
     */
    private boolean isOutOfEdge() {
        int x = mSource.lx();
        int y = mSource.ly();

        int half = mSource.getSize() / 2;
        return x < -half ||
                x > mSource.W() + half ||
                y < -half ||
                y > mSource.H() + half;
    }

    void release() {
        mRunnable.removeAllListeners();
    }

    void consumeTouch(boolean consume) {
        consumeTouch = consume;
    }

    /**
     * Checked in order top, bottom, left (only above 5/6 of the height), then right. If none
     * match, orientation keeps its old value and angle and pct stay 0. Example with size 100
     * (radius 50): y=-25 gives angle -90 and pct 0.5; x=W()-75 gives angle -45 and pct 0.5. Bottom
     * sets pct but leaves angle 0.
     */
    void handleAngle(int x, int y) {
        int bg = mSource.getSize();
        float radius = (bg >> 1);
        pct = 0;
        angle = 0;
        if (y <= 0) {
            orientation = 3;
            angle = (int) (180 * y / radius);
            pct = Math.abs(angle / 180.f);
        } else if (y >= mSource.H() - bg) {
            orientation = 4;
            pct = (y - mSource.H() + bg) / radius;
        } else if (x <= 0 && y < mSource.H() * 5 / 6) {
            orientation = 1;
            angle = (int) (90 * -x / radius);
            pct = Math.abs(angle / 90.f);
        } else if (x >= mSource.W() - bg) {
            orientation = 2;
            angle = (int) ((x - mSource.W() + bg) * -90.0f / radius);
            pct = (x - mSource.W() + bg) / radius;
        }
    }

    @Override
    public void onAttachedEdge() {
        // Notifies only while the ball controller reports shown, and clears the flag either way.
        if (isTouchToEdge) {
            if (OperateProvider.get().getBallController().isShow()) {
                mSource.onAttachedEdge();
            }
            isTouchToEdge = false;
        }
    }
}
