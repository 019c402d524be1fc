/*
 * Shows messages one at a time in a popup window placed next to a floating ball of a given
 * position and size. addMessage measures each message and either shows it at once, starting a
 * five-second MyCountDownTimer, or appends it to the mPool queue while a countdown runs. When the
 * countdown finishes, or onCloseEvent runs, onNextEvent takes the oldest queued Action, places the
 * window again at the ball position last stored by attachToWindow and restarts the timer. With an
 * empty queue the view is removed from the WindowManager. onLayoutChanged replaces the screen
 * bounds that the placement code reads.
 */
package cn.m4399.operate.extension.fab;

import util.OperateUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AssistPopView extends AssistPopBaseView implements AssistLifeCycleManger.OnScreenChangedObserver {
    /**
     * Seconds each message stays up; the timer turns this into a 5000 ms countdown.
     */
    private static final int SHOW_TIME = 5;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;

    /**
     * Last ball position and size given to attachToWindow, kept so onNextEvent can place the
     * window again for the next queued message.
     */
    private int mLastX;
    private int mLastY;
    private int mSize;

    private int screenWidth;
    private int screenHeight;

    /**
     * Chooses between addView and updateViewLayout; it is set before addView runs, so a failed add
     * still counts as attached.
     */
    private boolean isAttached;
    /**
     * FIFO queue of pending messages: index 0 is the oldest and is shown next.
     */
    private final List<Action> mPool = new ArrayList<>();
    private final MyCountDownTimer mTimer = new MyCountDownTimer();

    AssistPopView(Context context) {
        super(context, AssistPopBaseView.creator(context).config());
        mLayoutParams = LayoutParamUtils.createLayoutParams(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Initial bounds only; onLayoutChanged overwrites them on later screen changes.
        Pair<Integer, Integer> pair = LayoutParamUtils.getContentSize(context);
        screenWidth = pair.first;
        screenHeight = pair.second;
    }

    // 1: left, 2: right, 3: top, 4: bottom
    private int orientation(int x, int y, int size) {
        // Checked in order top, bottom, right, then left, so a ball in a top corner counts as top.
        // Example with screenHeight 1000 and size 65: y=940 gives 4, and y=500 with x=10 gives 1.
        if (y <= size) {
            return 3;
        } else if (y >= screenHeight - size) {
            return 4;
        } else if (x >= screenWidth - size) {
            return 2;
        }
        return 1;
    }

    void attachToWindow(int x, int y, int size) {
        // With no current message nothing is placed, and the stored ball position is left as it
        // was.
        if (mMessage == null) {
            return;
        }

        int notchWidth = NotchScreenCompat.notchWidth();
        int notchHeight = 0;
        // Offset by the notch height when a notch exists and the screen is not portrait.
        if (notchWidth != 0 && !OperateUtils.isPortrait()) {
            notchHeight = NotchScreenCompat.statusHeight(OperateProvider.get().gameActivity());
        }

        mLastX = x;
        mLastY = y;
        this.mSize = size;

        final int w = mConf.DIMEN.width;
        // X is LeftMargin, Y is TopMargin.
        int orientation = orientation(x, y, size + 5);
        // Widening the edge zones by 5 px means a ball close to an edge, though not touching it,
        // still counts as on that edge.
        switch (orientation) {
            case 2:
                // The red ball is at the right edge, the pop view shows on its left.
                mPadding.xy(0.5f, 0.5f);

                // The window's right edge ends at the ball's left edge. Vertically it is centred
                // on the ball: ball centre y+size/2 minus half the popup height.
                mLayoutParams.x = x - w;
                mLayoutParams.y = y + size / 2 - realHeight() / 2;
                break;
            case 1:
                // The red ball is at the left edge, the pop view shows on its right.
                mPadding.xy(0.5f, 0.5f);

                mLayoutParams.x = x + size;
                mLayoutParams.y = y + size / 2 - realHeight() / 2;
                break;
            case 3:
                int leftMargin = x + size / 2;
                // leftMargin is the ball's centre x. If a window centred on it would cross the
                // left bound (shifted by the notch), the window is pinned at x=0 and mPadding gets
                // the fraction of the width where the centre falls. Example: w=400, no notch,
                // centre 100 gives 0.25; below 1.5 arrow widths the fraction is held at that
                // minimum.
                if (leftMargin < w / 2 + notchHeight) {
                    // Float at left bottom
                    int dz = leftMargin - notchHeight;

                    if (dz < (mConf.DIMEN.arrowWidth * 1.5f)) {
                        mPadding.xy(1.5f * mConf.DIMEN.arrowWidth / w, 0);
                    } else {
                        mPadding.xy(1.0f * dz / w, 0);
                    }
                    mLayoutParams.x = 0;
                    mLayoutParams.y = y + size;
                } else if (leftMargin > screenWidth - w / 2) {
                    // Float at right bottom
                    int dy = screenWidth - leftMargin;
                    // Pinned to the right edge, dy is the distance from the ball centre to the
                    // screen edge. Example: screenWidth 1080, w 400, centre 1000 gives dy 80 and a
                    // fraction of 0.8, i.e. 320 px into a window starting at 680.
                    mPadding.xy(1.0f - (1.0f * dy / w), 1.0f - (1.0f * dy / w));

                    mLayoutParams.x = screenWidth - w;
                    mLayoutParams.y = y + size;
                } else {
                    mPadding.xy(0.5f, 0.5f);

                    mLayoutParams.x = leftMargin - w / 2;
                    mLayoutParams.y = y + size;
                }

                break;
            // Reached for bottom (4); the same horizontal rules as the top case apply, but the
            // window sits above the ball at y minus its height.
            default:
                int leftMargin2 = x + size / 2;
                if (leftMargin2 < w / 2 + notchHeight) {
                    // Float at left top
                    int dz = leftMargin2 - notchHeight;

                    if (dz < (mConf.DIMEN.arrowWidth * 1.5f)) {
                        mPadding.xy(1.5f * mConf.DIMEN.arrowWidth / w, 0);
                    } else {
                        mPadding.xy(1.0f * dz / w, 0);
                    }
                    mLayoutParams.x = 0;
                    mLayoutParams.y = y - realHeight();
                } else if (leftMargin2 > screenWidth - w / 2) {
                    // Float at right top
                    int dy = screenWidth - leftMargin2;
                    mPadding.xy(1.0f - (1.0f * dy / w), 1.0f - (1.0f * dy / w));

                    mLayoutParams.x = screenWidth - w;
                    mLayoutParams.y = y - realHeight();
                } else {
                    mPadding.xy(0.5f, 0.5f);

                    mLayoutParams.x = leftMargin2 - w / 2;
                    mLayoutParams.y = y - realHeight();
                }
                break;
        }
        mPadding.set(orientation, mConf.DIMEN.arrowWidth);

        // Applies to every orientation, so the window never starts inside the notch strip on the
        // left.
        if (mLayoutParams.x < notchHeight) {
            mLayoutParams.x = notchHeight;
        }

        // Relayout comes before add or update so the window uses the size measured for the current
        // message; window manager exceptions are only printed.
        requestLayout();
        if (!isAttached) {
            isAttached = true;
            try {
                mWindowManager.addView(this, mLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mWindowManager.updateViewLayout(this, mLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Measures the message at once, even when it is queued, and does not attach the view itself;
     * placement comes only from attachToWindow. Null messages are ignored.
     */
    void addMessage(AssistBall.Message message,
                    AssistBall.OnAssistPopEventListener l) {
        if (message == null) {
            return;
        }

        final Action action = new Action(message, l);

        // Resize the pop view.
        setTitleStyle();
        measureTitle(message, mConf.DIMEN);
        setContentStyle();
        measureLines(message, mPaint, mConf.DIMEN);

        // Push to pool or draw directly.
        if (mTimer.isStop()) {
            // A stopped timer means nothing is on show, so this message becomes current at once.
            setListener(l);
            mMessage = message;
            mTimer.begin();
        } else {
            mPool.add(action);
        }
    }

    /**
     * Drops the current and queued messages and stops the timer but leaves the view attached,
     * unlike detachFromWindow.
     */
    void clearMessage() {
        mMessage = null;
        mTimer.end();
        mPool.clear();
    }

    void detachFromWindow() {
        mMessage = null;
        mTimer.end();
        mPool.clear();

        // Removal happens only when attached, so repeated detaches are harmless.
        if (isAttached) {
            isAttached = false;
            try {
                // Remove the pop view immediately.
                mWindowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void onNextEvent(boolean fromUser) {
        super.onNextEvent(fromUser);

        if (!mPool.isEmpty()) {
            // Fetch one action to draw.
            final Action action = mPool.get(0);
            // Because mMessage is non-null again, attachToWindow takes its updateViewLayout branch
            // with the stored ball position.
            mPool.remove(0);

            // Reset current message with next.
            mMessage = action.message;
            setListener(action.listener);

            // Layout changed to accommodate current message.
            attachToWindow(mLastX, mLastY, mSize);

            // Restart the countdown for the current message.
            mTimer.end();
            // Ending first cancels the running countdown, so only one onFinish fires for this
            // message.
            mTimer.begin();

            invalidate();
        } else {
            // Empty queue: detachFromWindow also clears mMessage and stops the timer.
            detachFromWindow();
        }
    }

    @Override
    int getNextCount() {
        int count = 0;
        // The result always equals the number of queued actions.
        for (Action action : mPool) {
            count += 1;
        }
        return count;
    }

    @Override
    boolean hasNext() {
        return getNextCount() > 0;
    }

    @Override
    boolean notDrawNext() {
        // Reads mMessage without a null check, so it must only run while a message is shown.
        return !mMessage.isIndiePop || !hasNext();
    }

    @Override
    void onCloseEvent(boolean fromUser) {
        super.onCloseEvent(fromUser);

        // After an independent pop is closed, only queued independent pops survive to be shown
        // next.
        if (mMessage.isIndiePop) {
            // Remove actions not pop with the current message if current pop is independent.
            Iterator<Action> it = mPool.iterator();
            while (it.hasNext()) {
                Action action = it.next();
                if (!action.message.isIndiePop) {
                    it.remove();
                }
            }
        }

        onNextEvent(false);
    }

    @Override
    public void onLayoutChanged(int width, int height) {
        // Read by the next attachToWindow call; the current window position is not changed here.
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Pairs a queued message with the listener to install when it becomes current.
     */
    final class Action {
        AssistBall.Message message;
        AssistBall.OnAssistPopEventListener listener;

        Action(AssistBall.Message message, AssistBall.OnAssistPopEventListener l) {
            this.message = message;
            this.listener = l;
        }
    }

    private class MyCountDownTimer extends CountDownTimer {
        private boolean isStop = true;

        MyCountDownTimer() {
            // Five-second total with one-second ticks; onTick does nothing, so only onFinish
            // matters.
            super(1000 * SHOW_TIME, 1000);
        }

        void begin() {
            isStop = false;
            start();
        }

        void end() {
            isStop = true;
            cancel();
        }

        boolean isStop() {
            return isStop;
        }

        @Override
        public void onFinish() {
            // Marked stopped before onNextEvent so that a restart from there (end, then begin)
            // leaves the flag correct.
            isStop = true;
            // Pop next message if existed, otherwise remove pop view.
            onNextEvent(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
