/*
 * Shows a floating ball in its own window above the game activity and keeps it on screen as it is
 * dragged, snapped to an edge and resized with the screen. Touch events go to an
 * AssistScrollerProcessor, which calls back through EventSource to move the view and to report
 * clicks, long presses, drags and edge states; those reports are passed on to the OnEventListener.
 * The position lives in two forms: mLx/mLy may run up to half the ball past a screen edge, while
 * the window layout params are clamped fully on screen. save() stores the position as a fraction
 * of the screen size and restore() reads it back, or falls back to a default chosen by
 * initPosition.
 */
package cn.m4399.operate.extension.fab;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.List;

@SuppressLint("ViewConstructor")
class AssistScrollerView extends AssistBallView implements AssistLifeCycleManger.OnScreenChangedObserver, EventSource {
    private final AssistScrollerProcessor mProcessor = new AssistScrollerProcessor(this);
    private final WindowManager.LayoutParams mLayoutParams;
    /**
     * Logical top-left corner of the ball, which may sit up to half the ball's size past any edge;
     * the processor reads it through lx()/ly().
     */
    private int mLx, mLy;
    /**
     * Layout position last sent to the window manager, used by moveBy to skip updates that would
     * change nothing.
     */
    private int mLastLx, mLastLy;
    private int screenWidth;
    private int screenHeight;
    private OnEventListener mListener;
    private boolean isAttached;
    private final WindowManager mWindowManager;

    /**
     * A value of -1 means no position is saved, as written by the default or by save(true);
     * otherwise the fraction is scaled back to pixels, e.g. pctX 0.5 on a 1080-pixel width gives
     * lx 540.
     */
    void restore() {
        float pctX = SdkPreference.instance(getClass().getName()).getFloat("pctX", -1F);
        float pctY = SdkPreference.instance(getClass().getName()).getFloat("pctY", -1F);

        int lx = (int) (screenWidth * pctX);
        int ly = (int) (screenHeight * pctY);

        if (pctX == -1 && pctY == -1) {
            // initPosition 0 puts the ball at the left middle, 1 at the bottom centre, 2 at the
            // right middle and 3 at the top centre; any other value puts it near the top-left
            // corner.
            if (mConf.DIMEN.initPosition == 0) {
                if (OperateUtils.isLandscape()) {
                    setLayoutXY(0, (screenHeight - getSize()) / 2);
                } else {
                    setLayoutXY(0, (screenHeight - getSize()) / 2 + NotchScreenCompat.notchWidth());
                }
            } else if (mConf.DIMEN.initPosition == 1) {
                setLayoutXY((screenWidth - getSize()) / 2, screenHeight - getSize());
            } else if (mConf.DIMEN.initPosition == 2) {
                setLayoutXY(screenWidth - getSize(), (screenHeight - getSize()) / 2);
            } else if (mConf.DIMEN.initPosition == 3) {
                if (OperateUtils.isLandscape()) {
                    setLayoutXY((screenWidth - getSize()) / 2 + NotchScreenCompat.notchWidth(), 0);
                } else {
                    setLayoutXY((screenWidth - getSize()) / 2, 0);
                }
            } else {
                if (OperateUtils.isLandscape()) {
                    // E.g. screenHeight 1080 and size 150 give y = 930 / 7 = 132, plus 6 dp.
                    setLayoutXY(0, (screenHeight - getSize()) / 7 + Res.dip2px(6.0f));
                } else {
                    setLayoutXY((screenWidth - getSize()) / 7, 0);
                }
            }
        } else {
            setLayoutXY(lx, ly);
        }
    }

    AssistScrollerView(Context context, Conf conf) {
        super(context, conf);
        mLayoutParams = LayoutParamUtils.createLayoutParams(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = LayoutParamUtils.getContentSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    /**
     * Only updates the params and mLx/mLy; the window changes only when a caller such as moveBy or
     * addView passes mLayoutParams on. E.g. width 1080, size 120, lx -100: lp.x becomes 0 and mLx
     * becomes -60.
     */
    private void setLayoutXY(int lx, int ly) {
        WindowManager.LayoutParams lp = this.mLayoutParams;

        mLx = lp.x = lx;
        mLy = lp.y = ly;

        int viewSize = getSize();
        int halfViewSize = viewSize / 2;

        if (lx < 0) {
            lp.x = 0;
        } else if (lx > screenWidth - viewSize) {
            lp.x = screenWidth - viewSize;
        }

        if (ly < 0) {
            lp.y = 0;
        } else if (ly > screenHeight - viewSize) {
            lp.y = screenHeight - viewSize;
        }

        // [NOTE] 根据可见性记录实际显示像素的顶点坐标到mLx/mLy。
        if (lx < -halfViewSize) {
            mLx = -halfViewSize;
        } else if (lx > screenWidth - halfViewSize) {
            mLx = screenWidth - halfViewSize;
        }

        if (ly < -halfViewSize) {
            mLy = -halfViewSize;
        } else if (ly > screenHeight - halfViewSize) {
            mLy = screenHeight - halfViewSize;
        }
    }

    @Override
    public int H() {
        return screenHeight;
    }

    @Override
    public int W() {
        return screenWidth;
    }

    void attachToWindow() {
        // Adds the view at most once, and only while the game activity is valid; the snap to an
        // edge below runs in either case.
        if (!this.isAttached && AlChecker.isActivityValid(OperateProvider.get().gameActivity())) {
            this.isAttached = true;
            mWindowManager.addView(this, mLayoutParams);
        }

        mProcessor.moveToEdge();
    }

    void consumeTouch(boolean consume) {
        mProcessor.consumeTouch(consume);
    }

    void detachFromWindow(boolean reserveListener) {
        if (!this.isAttached) {
            return;
        } else {
            // With reserveListener true the listener stays set, so events still reach it after the
            // view is attached again.
            mProcessor.release();
            this.isAttached = false;
            if (!reserveListener)
                mListener = null;
        }

        // A failure to remove the view is printed and not thrown.
        try {
            mWindowManager.removeViewImmediate(this);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    boolean isAttached() {
        return this.isAttached;
    }

    @Override
    public int lx() {
        return mLx;
    }

    @Override
    public int ly() {
        return mLy;
    }

    @Override
    public void moveBy(int dx, int dy) {
        // Ignores moves while detached, so the processor cannot change the position of a view that
        // is not shown.
        if (!this.isAttached) {
            return;
        }

        // mLx/mLy stop at half the ball past an edge, so dragging further out does not build up a
        // hidden offset.
        setLayoutXY(mLx += dx, mLy += dy);

        // The angle and orientation come from the logical position and are applied before the
        // early return, so the ball still turns while its window is held at the edge.
        mProcessor.handleAngle(mLx, mLy);
        mOrientation = mProcessor.orientation;
        rotate(mProcessor.angle, mProcessor.pct);

        // Skip the update when the clamped position did not change.
        if (mLastLx == mLayoutParams.x && mLastLy == mLayoutParams.y) {
            return;
        }
        mLastLx = mLayoutParams.x;
        mLastLy = mLayoutParams.y;

        try {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    void moveToEdge() {
        mProcessor.moveToEdge();
    }

    @Override
    public void onActionMove(int x, int y) {
        if (mListener != null) {
            mListener.onAssistViewActionMove(x, y);
        }
    }

    @Override
    public void onActionUp(Context context, boolean moved) {
        if (mListener != null) {
            mListener.onAssistViewActionUp(context, moved);
        }
    }

    @Override
    public void onAttachedEdge() {
        if (mListener != null) {
            mListener.onAssistViewAttachedEdge();
        }
    }

    @Override
    public void onClick() {
        if (mListener != null) {
            mListener.onAssistViewClick();
        }
    }

    @Override
    public void onEdgeState(int state) {
        alpha(state);
    }

    @Override
    public void onHideChanged(boolean hide) {
        setHide(hide);
    }

    @Override
    public void onLayoutChanged(int width, int height) {
        // Skips the change when the view is neither attached nor has a listener, or when the size
        // has not changed.
        if ((!this.isAttached && mListener == null) || width == screenWidth && height == screenHeight) {
            return;
        }

        // The new size is taken only when the top activity of the running task is the game
        // activity; if no task is returned, the change is dropped.
        ActivityManager am = (ActivityManager) OperateProvider.get().gameActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() > 0) {
            ComponentName cn = runningTasks.get(0).topActivity;
            if (cn == null ||
                    !cn.getClassName().equals(OperateProvider.get().gameActivity().getClass().getName())) {
                return;
            }
        } else {
            return;
        }

        screenWidth = width;
        screenHeight = height;

        mProcessor.moveToEdge();

        // Snaps again 100 ms later on the calling thread's looper, so a layout that is still
        // settling after this callback also ends at an edge.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mProcessor.moveToEdge();
            }
        }, 100);
    }

    @Override
    public void onLongPress() {
        if (mListener != null) {
            mListener.onAssistViewLongClick();
        }
    }

    @Override
    public void onScrollOver() {
        if (mListener != null) {
            mListener.onAssistViewScrollOver();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return mProcessor.handleTouchEvent(event);
    }

    @SuppressLint("ApplySharedPref")
    void save(boolean permanentlyRecall) {
        WindowManager.LayoutParams lp = mLayoutParams;
        // Stores the clamped on-screen position, not mLx/mLy, as fractions of the screen size;
        // e.g. lp.x 540 on a 1080-pixel width saves 0.5.
        float pctX = lp.x / (float) (screenWidth);
        float pctY = lp.y / (float) (screenHeight);
        // save(true) writes -1 for both values, so the next restore() uses the initPosition
        // default; apply() writes in the background.
        SdkPreference.instance(getClass().getName()).putFloat("pctX", permanentlyRecall ? -1 : pctX).apply();
        SdkPreference.instance(getClass().getName()).putFloat("pctY", permanentlyRecall ? -1 : pctY).apply();
    }

    void setListener(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Gets the events forwarded by the view; while no listener is set they are dropped.
     */
    public interface OnEventListener {
        /**
         * 处理触屏事件
         */
        void onAssistViewActionMove(int dx, int dy);

        /**
         * 处理手指抬起事件
         */
        void onAssistViewActionUp(Context context, boolean triggered);

        /**
         * 触发点击事件
         */
        void onAssistViewClick();

        /**
         * 触发长按事件
         */
        void onAssistViewLongClick();

        void onAssistViewScrollOver();

        void onAssistViewAttachedEdge();
    }
}
