/*
 * Shows a floating view added straight to the window manager and serves as the EventSource for
 * SusScrollerProcessor. It keeps its own position and pushes changes through layout params with
 * updateViewLayout, skipping the call when the params are unchanged. Touch events notify the
 * listener and then go to the processor. Taps go through click, and the result code and message
 * reach OnEventListener. attachToWindow adds the view once and snaps it to an edge, while
 * detachFromWindow stops the animation and removes it.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.extension.fab.LayoutParamUtils;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

@SuppressLint("ViewConstructor")
class SusScrollerView extends SuspensionView implements EventSource {

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final SusScrollerProcessor mProcessor;

    private boolean isAttached;
    private int mLx, mLy, mLastLx, mLastLy;
    private int screenWidth, screenHeight;
    private SusScrollerView.OnEventListener mListener;

    SusScrollerView(Context context, Conf conf, boolean isLandScape) {
        super(context, conf, isLandScape);

        mProcessor = new SusScrollerProcessor(this);
        mLayoutParams = RecorderFake.createLayoutParams();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // No window service available.
        if (mWindowManager == null) {
            return;
        }

        Pair contentSize = LayoutParamUtils.getContentSize(context);
        screenWidth = (Integer) contentSize.first;
        screenHeight = (Integer) contentSize.second;

        if (isLandScape) {
            rotate();
        } else {
            timing();
        }
    }

    private void setLayoutXY(int x, int y) {
        // update layout.
        mLayoutParams.x = this.mLx = x;
        // The params take the raw values, but mLy is clamped to [0, screenHeight minus height];
        // e.g. y -20 puts -20 in the params and 0 in mLy.
        mLayoutParams.y = this.mLy = y;
        // maximum offset, top-left corner.
        if (y < 0) {
            this.mLy = 0;
        } else if (y > screenHeight - getHeight()) {
            // maximum offset, bottom-left corner.
            this.mLy = screenHeight - getHeight();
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

    /**
     * Attaches to window.
     */
    void attachToWindow() {
        // The view is added only once, but every call snaps it to an edge.
        if (!isAttached) {
            isAttached = true;
            mWindowManager.addView(this, mLayoutParams);
        }
        mProcessor.moveToEdge();
    }

    /**
     * Detaches from window.
     */
    void detachFromWindow() {
        if (isAttached) {
            // The processor is released first so queued scroll frames stop before removal.
            mProcessor.release();
            isAttached = false;
            try {
                // Failures are printed and swallowed; isAttached is already false, so a later
                // attach adds the view again.
                mWindowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true while attached to window.
     */
    boolean isAttached() {
        return isAttached;
    }

    @Override
    public int lx() {
        return this.mLx;
    }

    @Override
    public int ly() {
        return this.mLy;
    }

    @Override
    public void moveBy(int dx, int dy) {
        // Moves are ignored while detached, including snap frames.
        if (!isAttached) return;

        // The compound assignments update mLx and mLy first, then pass the new values on.
        setLayoutXY(mLx += dx, mLy += dy);
        // Skips the window update when the params position equals the last one pushed.
        if (mLastLx == mLayoutParams.x && mLastLy == mLayoutParams.y) {
            return;
        }
        mLastLx = mLayoutParams.x;
        mLastLy = mLayoutParams.y;
        try {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every touch event before the processor handles it.
        if (mListener != null) {
            mListener.onTouchEvent();
        }
        return mProcessor.handleTouchEvent(event);
    }

    @Override
    public void onClick(int x) {
        // The click outcome is forwarded as the result code and message.
        click(x, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (mListener != null) {
                    mListener.onAssistViewClick(result.code(), result.message());
                }
            }
        });
    }

    void setListener(SusScrollerView.OnEventListener listener) {
        this.mListener = listener;
    }


    public interface OnEventListener {
        void onAssistViewClick(final int code, final String message);

        void onTouchEvent();
    }
}
