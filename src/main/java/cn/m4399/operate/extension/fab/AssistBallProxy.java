/*
 * Wires the float ball, the gravity-center drop area and the pop-message view to one activity, and
 * reacts to their touch and lifecycle events. The constructor builds the views only for a valid
 * activity, so methods without a null check need them to exist. attacheToWindow must run first: it
 * registers lifecycle callbacks, makes this object the ball's listener and creates the
 * SensorCheck. Dragging hides the pop and shows the drop area, dropping on it opens
 * AssistHideDialog, and stopping re-attaches the pop beside the ball. Browse time between a click
 * and the next detach is measured in mTime and mDuration and reported through EventReport.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;

import org.json.JSONObject;

class AssistBallProxy implements IProxy, AssistLifeCycleManger.OnLifeCycleCallbacks, AssistScrollerView.OnEventListener {

    private AssistLifeCycleManger mLifeCycle;
    private AssistBall.OnAssistBallEventListener mBallListener;
    private AssistScrollerView mBall;
    private AssistGCView mGC;
    private AssistPopView mPop;
    private SensorCheck mSensor;
    /**
     * Set only by start(); the ending branch of onBrowseDuration reports nothing unless this is
     * true.
     */
    private boolean mStart;
    private long mTime;
    /**
     * Time carried over across orientation changes, added into the reported duration and reset to
     * 0 after each report.
     */
    private long mDuration;
    /**
     * Set by pageTouch() and cleared when an orientation change folds the elapsed time into
     * mDuration.
     */
    private boolean mTouch;
    /**
     * Goes false only when a drop opens the hide dialog, and returns to true 500 ms after any
     * release, so a click right after the drop is ignored.
     */
    private boolean mClickable = true;


    AssistBallProxy(AssistBall.Builder builder) {
        Activity act = builder.activity;

        if (AlChecker.isActivityValid(act)) {
            // Manager of the life cycle of the activity.
            mLifeCycle = new AssistLifeCycleManger(act);
            // The float ball.
            mBall = AssistBallView.creator(act)
                    .setLogoStyle(builder.logoStyle)
                    .setBallPosition(builder.position)
                    .create();
            // The view of gravity center.
            mGC = new AssistGCView(act);
            // The pop-message view.
            mPop = new AssistPopView(act);
        }
    }

    @Override
    public void addMessage(AssistBall.Message msg) {
        // Same as the two-argument form with no content-click listener.
        addMessage(msg, null);
    }

    @Override
    public void addMessage(AssistBall.Message msg, AssistBall.OnAssistPopEventListener listener) {
        // A message sent while the ball is not attached is dropped, not queued.
        if (!isAttached()) {
            return;
        }
        // Add message to PopView.
        mPop.addMessage(msg, listener);
        // Make it show.
        onAssistViewScrollOver();
    }

    @Override
    public void attacheToWindow() {
        // The early return keeps repeated calls from registering callbacks twice or creating a
        // second SensorCheck.
        if (mBall.isAttached()) {
            return;
        }

        // Restore the ball position before attaching.
        mBall.restore();
        mLifeCycle.register(this);
        mBall.setListener(this);
        mBall.attachToWindow();

        mSensor = new SensorCheck();
        // The sensor is bound to the game activity from OperateProvider, not the builder's
        // activity.
        mSensor.init(OperateProvider.get().gameActivity());
    }

    @Override
    public void clearMessage() {
        mPop.clearMessage();
    }

    void consumeTouch(boolean consume) {
        if (mBall != null) {
            mBall.consumeTouch(consume);
        }
    }

    @Override
    public void detachFromWindow() {
        // Ends the browse timer first so the duration is reported before the views are torn down.
        onBrowseDuration(false, false);
        if (mBall != null) {
            mBall.detachFromWindow(false);

            // The position is saved only if the ball still reports attached after
            // detachFromWindow(false).
            if (mBall.isAttached()) {
                mBall.save(false);
            }
            mBall.onScrollOver();

            mGC.detachFromWindow();
            mPop.detachFromWindow();
            mLifeCycle.unregister();
        }
        if(mSensor != null){
            mSensor.unRegister();
        }

        // Event 130 is reported even when no ball was created.
        EventReport.reportOnce(130);
    }

    Pair<Integer, Integer> getPosition() {
        return new Pair<>(mBall.lx(), mBall.ly());
    }

    boolean getShowSphere() {
        return AssistHideDialog.getShowSphere();
    }

    void handleEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so a click is recognised on touch-down, not on release.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            Pair<Integer, Integer> position = getPosition();
            Integer layoutX = position.first;
            Integer layoutY = position.second;

            int ballX = layoutX == null ? 0 : layoutX;
            int ballY = layoutY == null ? 0 : layoutY;
            // A ball at (0, 0) is treated as having no position and the touch is ignored.
            if (ballX == 0 && ballY == 0) {
                return;
            }

            int ballSize = mBall.getSize();
            AlLog.i("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);

            String Model = Device.Model;
            int ip5AbsoluteX = 0;
            if (!OperateCenter.getInstance().getConfig().compatNotch()) {
                // For these device models, when notch compatibility is off, the right edge of the
                // hit box is widened by |ballX| and a negative ballY is made positive.
                if (Model.equals("SM-G9730") || Model.equals("ANE-TL00") || Model.equals("V2199A") || Model.contains("YAL-AL") || Model.equals("V2196A")) {
                    ip5AbsoluteX = Math.abs(ballX);

                    int ip5AbsoluteY = Math.abs(ballY);
                    ballY = ip5AbsoluteY;
                }
            }

            AlLog.i("assist click x: %s, y: %s", x, y);

            // The hit box reaches a third of the ball size to the left and above. Example: ballX
            // 100, ballY 200, size 180 gives padding 60, so a hit needs 40 < x < 280 and 140 < y <
            // 380.
            int confusionPadding = ballSize / 3;
            if (x > ballX - confusionPadding && x < ballX + ballSize + ip5AbsoluteX && y > ballY - confusionPadding
                    && y < ballY + ballSize) {
                OperateProvider.get().getBallController().onBallClick();
            }
        }
    }

    /**
     * With needCache true the position is saved and the sensor registered; refresh() passes false
     * so neither happens.
     */
    void hide(boolean needCache) {
        if (mBall != null) {
            mBall.setVisibility(View.GONE);
            if (needCache) {
                mBall.save(true);
            }
            mBall.detachFromWindow(true);
            if (needCache) {
                mSensor.register();
            }
        }
        if (mPop != null) {
            mPop.setVisibility(View.GONE);
        }
        if (mGC != null) {
            mGC.hide();
        }
    }

    @Override
    public boolean isAttached() {
        return mBall.isAttached();
    }

    boolean isHit() {
        // True only when the ball was dropped on the drop area and is now hidden.
        return mGC != null && mGC.isHit() && mBall.getVisibility() == View.GONE;
    }

    boolean isShow() {
        return isAttached() && mBall.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        detachFromWindow();
    }

    @Override
    public void onActivityStart(Activity activity) {
        if (!isAttached()) {
            // The sensor is registered only while the ball is off the window.
            mSensor.register();
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        if (mSensor != null) {
            mSensor.unRegister();
        }
    }

    @Override
    public void onAssistViewActionMove(int rawX, int rawY) {
        // Dismiss the PopView while the ball moves itself.
        mPop.detachFromWindow();

        // Show the gravity center-area when we drag it for moving.
        mGC.attachToWindow();
        // Check if the ball is at the center-area.
        mGC.checkHit(rawX, rawY);
    }

    @Override
    public void onAssistViewActionUp(Context context, boolean isOpenDialog) {
        // hide the gravity center-area.
        mGC.hide();
        // Popup a warn dialog if the ball is dropped on the center-area.
        if (mGC.isHit() && !isOpenDialog) {
            mClickable = false;
            // The dialog opens only if it is not already open.
            AssistHideDialog.showDialog(context);
        }
        EventReport.reportOnce(1);
        // Runs on the main looper whether or not the dialog was shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mClickable = true;
            }
        }, 500);
    }

    @Override
    public void onAssistViewAttachedEdge() {
        OperateProvider.get().getBallController().showClockPopIfFirst(false);
        // Save the position of the float ball.
        mBall.save(false);
    }

    @Override
    public void onAssistViewClick() {
        // Ignored without a listener or within the 500 ms after a drop; the browse timer starts
        // before the listener runs.
        if (null != mBallListener && mClickable) {
            onBrowseDuration(true, false);
            mBallListener.onAssistClick();
        }
    }

    @Override
    public void onAssistViewLongClick() {
        // Do nothing.
    }

    @Override
    public void onAssistViewScrollOver() {
        // Attach the PopView while the ball stops moving.
        int x = mBall.lx();
        int y = mBall.ly();
        int width = mBall.getSize();

        mPop.attachToWindow(x, y, width);
    }

    @Override
    public void onBrowseDuration(boolean isStart, boolean isOrientationChange) {
        // A start only records the time; mStart must also be set by start() for an end to be
        // reported.
        if (isStart) {
            mTime = System.currentTimeMillis();
        } else {
            if (mStart) {
                long mLastTime = System.currentTimeMillis();
                // After a touched page turns, the elapsed time is banked and the timer restarted,
                // with no report.
                if (isOrientationChange && mTouch) {
                    mDuration += mLastTime - mTime;
                    mTime = System.currentTimeMillis();
                    mTouch = false;
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        // Example: mTime 1000, mDuration 0 and now 4000 report "3000".
                        object.put("duration", String.valueOf(mDuration + mLastTime - mTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventReport.reportOnce(73, object.toString());
                    // Event 72 is added when the page was never touched and no time was banked.
                    if (!mTouch && mDuration <= 0) {
                        EventReport.reportOnce(72);
                    }
                    mDuration = 0;
                    mStart = false;
                }
            }
        }
    }

    @Override
    public void onLayoutChanged(int orientation, int offset) {
        // Forwards the same orientation and offset to the pop, the ball and the drop area in that
        // order.
        mPop.onLayoutChanged(orientation, offset);
        mBall.onLayoutChanged(orientation, offset);
        mGC.onLayoutChanged(orientation, offset);
    }

    public void pageTouch(){
        mTouch = true;
    }

    /**
     * Refresh the float-ball and related views.
     */
    void refresh() {
        if (mBall != null) {
            // Saves, detaches without a second save or sensor register, restores that position,
            // then shows again.
            mBall.save(true);
            hide(false);
            mBall.restore();
            show();
        }
    }

    @Override
    public void setBallEventListener(AssistBall.OnAssistBallEventListener listener) {
        mBallListener = listener;
    }

    @Override
    public void setRedDot(boolean show) {
        if (!isAttached()) {
            return;
        }
        mBall.setRedDot(show);
    }

    /**
     * 设置小球是否展示
     */
    void setShowSphere(boolean isShow) {
        AssistHideDialog.setShowSphere(isShow);
        if (mSensor != null) {
            // Showing the ball stops the sensor; hiding leaves its registration unchanged.
            if (isShow) {
                mSensor.unRegister();
            }
        }
    }

    void show() {
        if (mBall != null) {
            mBall.setVisibility(View.VISIBLE);
            mBall.attachToWindow();
            // The ball is attached, then moved to an edge, then the sensor stops.
            mBall.moveToEdge();

            if (mSensor != null) {
                mSensor.unRegister();
            }
        }
        if (mPop != null) {
            mPop.setVisibility(View.VISIBLE);
        }
    }

    void start(){
        mStart = true;
    }
}
