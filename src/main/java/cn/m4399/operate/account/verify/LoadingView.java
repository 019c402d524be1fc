/*
 * Spins its drawable around the view centre as a loading indicator, driven by a very long linear
 * ValueAnimator. start disables the view and begins the spin. stop re-enables it but lets the spin
 * continue until the angle nears 0, so the icon comes to rest upright.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
	private final ValueAnimator mAnimator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
	private int mAngle = 0;
	private static final float mSpeed = 5.f;
	private boolean mStopped = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(this);
        mAnimator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator va) {
        // The animated value times 5 is wrapped into 0–359 degrees. Once stop has been called, the
        // first angle within 10 degrees of upright is snapped to 0 and the animator is cancelled.
        int angle = (int) (mSpeed * ((int) va.getAnimatedValue()) % 360);
        mAngle = angle;
        if (mStopped && (angle < 10 || angle > 350)) {
            mAngle = 0;
            va.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mAngle, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }

	public void start() {
		// A disabled view does not fire its click listener, so the refresh icon cannot request
		// another load while this one spins.
		setEnabled(false);
		mStopped = false;
		// The isRunning check keeps a second start from restarting the animation at angle 0
		// mid-spin.
		if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
	}

	public void stop() {
        setEnabled(true);
        mStopped = true;
	}
}
