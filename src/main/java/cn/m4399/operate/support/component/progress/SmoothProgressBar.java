/*
 * ProgressBar that moves forward with an ObjectAnimator instead of jumping. changeProgress
 * animates to the new value and, on request, hides the bar after it reaches the maximum.
 * useRandomProgress feeds it a random value just below the maximum.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Random;

/**
 * A progress bar which could change the progress smoothly.
 */
public class SmoothProgressBar extends ProgressBar {
    /**
     * Animation time in milliseconds for each unit of progress.
     */
    private static final int Speed = 10;

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clamps to the range 0..high, so -5 gives 0 and 120 with high 100 gives 100.
     */
    private static int constrain(int amount, int high) {
        return amount < 0 ? 0 : (Math.min(amount, high));
    }

    public synchronized void changeProgress(final int newProgress, boolean isCompletingNotTickle) {
        if (isIndeterminate()) {
            return;
        }

        final int curProgress = getProgress();
        // The clamped value is used only to test for forward movement; the animation and
        // setProgress still receive the raw newProgress.
        int newProgressClamped = constrain(newProgress, getMax());
        if (newProgressClamped > curProgress) {
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", curProgress, newProgress);
            // For example, moving from 20 to 50 takes 30 * 10 = 300 ms.
            animator.setDuration(Math.abs(newProgress - curProgress) * (long) Speed);
            if (isCompletingNotTickle) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Compared with the raw value, so a target above the maximum never hides
                        // the bar.
                        if (newProgress == getMax()) {
                            setVisibility(GONE);
                        }
                    }
                });
            }

            animator.setInterpolator(getInterpolator());
            animator.start();

            super.setProgress(newProgress);
        }
    }

    public void useRandomProgress(int range) {
        // nextInt needs a positive range. With max 100 and range 10, the target lies in 90..99, so
        // it never reaches the maximum.
        int addRand = new Random().nextInt(range);
        int newProgress = getMax() + addRand - range;
        changeProgress(newProgress, false);
    }
}
