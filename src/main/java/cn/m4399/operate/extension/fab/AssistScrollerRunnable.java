/*
 * Animates the ball with a Scroller by posting itself on the source view every frame and moving
 * the ball by the change in scroll offset. moveToEdge picks an edge from the ball position and
 * scrolls there. When that scroll ends, run schedules autoHide after three seconds, which slides
 * the ball half its size past the same edge. isMTE tells the two apart, so the end of a hide
 * scroll reports hidden instead of scheduling another hide.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * The scroller runner for ball.
 */
class AssistScrollerRunnable implements Runnable {
    private static final int DURATION = 100;
    private static final int AUTO_HIDE_TIME = 3000;

    interface OnScrollerListener {
        void onAttachedEdge();
    }

    private final Scroller mScroller;

    private final OnScrollerListener mListener;
    private final EventSource mSource;

    // 1: left, 2: right, 3: top, 4: bottom
    private int mLocation = 1;
    /**
     * Last scroller offsets applied; run moves by differences from these, so they must start at 0
     * with each scroll.
     */
    private int mLastX;
    private int mLastY;

    private boolean listening;
    /**
     * True for a snap started by moveToEdge; autoHide clears it right after start, so run treats
     * that scroll as a hide.
     */
    private boolean isMTE;

    AssistScrollerRunnable(EventSource source, OnScrollerListener l) {
        mListener = l;

        AccelerateDecelerateInterpolator
                interpolator = new AccelerateDecelerateInterpolator();
        mScroller = new Scroller(source.getContext(), interpolator);
        mSource = source;
    }

    private final Runnable mAutoHide = new Runnable() {
        @Override
        public void run() {
            autoHide();
        }
    };

    private void autoHide() {
        mSource.onEdgeState(178);
        int half = mSource.getSize() / 2;
        switch (mLocation) {
            case 1:
                start(-half, 0, DURATION);
                break;
            case 2:
                start(half, 0, DURATION);
                break;
            case 3:
                start(0, -half, DURATION);
                break;
            case 4:
                start(0, half, DURATION);
                break;
            default:
                break;
        }
        isMTE = false;
    }

    private int duration(int distance) {
        // 250 ms per 800 px, at least DURATION. Example: 1600 px gives 500 ms, while 200 px gives
        // 62 ms, raised to 100.
        return Math.max((int) (Math.abs(distance) * 1.0f / 800 * 250), DURATION);
    }

    private void start(int dx, int dy, int duration) {
        if (!listening) {
            listening = true;
        }

        // Cancels a pending hide and any frame still posted, so two scrolls never run together.
        releaseResource();

        // The scroll runs from (0,0) as a relative offset, which is why mLastX and mLastY are
        // reset below.
        mScroller.startScroll(0, 0, dx, dy, duration);
        mSource.post(this);

        mLastX = mLastY = 0;

        isMTE = true;
    }

    void moveToEdge() {
        int dx = 0;
        int dy;
        int duration;
        mSource.onHideChanged(false);
        int halfSize = mSource.getSize() / 2;
        int x = mSource.lx();
        int y = mSource.ly();
        int width = mSource.W();
        int height = mSource.H();

        // Top zone: the ball centre is above a sixth of the height. x is clamped into [0,
        // width-size] and the ball moves to y=0; the duration uses y alone.
        if ((y + halfSize) < (height / 6)) {
            mLocation = 3;
            if (x < 0) {
                dx = -x;
            } else if (x > width - halfSize * 2) {
                dx = width - halfSize * 2 - x;
            }
            dy = -y;
            duration = duration(y);
        } else if ((y + halfSize) > (height * 5 / 6)) {
            // Bottom zone is the mirror case: the ball centre is below five sixths of the height,
            // and the target y is height minus size.
            mLocation = 4;
            if (x < 0) {
                dx = -x;
            } else if (x > width - halfSize * 2) {
                dx = width - halfSize * 2 - x;
            }
            dy = height - halfSize * 2 - y;
            duration = duration(height - y);
        } else {
            // Side is chosen by the ball's left x, not its centre. Example: width 1080, x=500 goes
            // left with dx -500 and a duration of 156 ms.
            if (x < width / 2) {
                mLocation = 1;
                dx = -x;
                duration = duration(x);
            } else {
                mLocation = 2;
                dx = width - halfSize * 2 - x;
                duration = duration(width - x);
            }
            dy = 0;
            start(dx, dy, duration);
            return;
        }

        start(dx, dy, duration);
    }

    /**
     * Clears pending work first, so only one hide is ever scheduled.
     */
    private void startDelay() {
        releaseResource();
        mSource.postDelayed(mAutoHide, AUTO_HIDE_TIME);
    }

    void releaseResource() {
        mSource.removeCallbacks(mAutoHide);

        mScroller.forceFinished(true);

        mSource.removeCallbacks(this);
    }

    void removeAllListeners() {
        releaseResource();
        mSource.removeCallbacks(mAutoHide);
        listening = false;
    }

    @Override
    public void run() {
        // Returns true while the scroll is still running. Each frame reposts itself and applies
        // only the change since the last frame.
        if (mScroller.computeScrollOffset()) {
            int tx = mScroller.getCurrX();
            int ty = mScroller.getCurrY();

            int dx = tx - mLastX;
            int dy = ty - mLastY;
            mSource.moveBy(dx, dy);

            mSource.post(this);

            mLastX = tx;
            mLastY = ty;
        } else {
            mSource.removeCallbacks(this);

            // A finished snap schedules the auto-hide and then notifies the listener. A finished
            // hide instead reports hidden after onScrollOver.
            if (isMTE) {
                startDelay();
                mListener.onAttachedEdge();
            }

            mSource.onScrollOver();

            if (!isMTE) {
                mSource.onHideChanged(true);
            }
        }
    }
}
