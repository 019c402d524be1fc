/*
 * Draws an indeterminate circular spinner. draw derives each frame from the time since start(),
 * with no animator involved. A size code picks the side, radius and stroke from parallel tables
 * scaled by screen density. The colour scheme advances once per cycle, and stop() freezes the arc
 * at its time-zero shape. The arc is centred in whatever bounds the view gives.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * A spinning arc that grows and shrinks while it turns, taking the next colour of the scheme at
 * each cycle. It animates by invalidating itself from draw, so it stops drawing frames once its
 * view no longer shows it.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {
    /**
     * Length of one grow-and-shrink cycle in milliseconds; the colour changes at each multiple of
     * it.
     */
    private static final long CYCLE_MILLIS = 1332;
    /**
     * Sweep bounds, in degrees.
     */
    private static final float MIN_SWEEP = 20;
    private static final float MAX_SWEEP = 270;

    /**
     * Per size code (CircleProgressController LARGE, DEFAULT, SMALL): the drawable's side, the
     * arc's radius and its stroke width, in dp.
     */
    private static final float[] SIDE_DP = {56, 40, 24};
    /**
     * Parallel to SIDE_DP and STROKE_DP: the same index reads all three tables, so they must keep
     * the same length.
     */
    private static final float[] RADIUS_DP = {12.5f, 8.75f, 6f};
    private static final float[] STROKE_DP = {3f, 2.5f, 2f};

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();

    private int[] mColors = {Color.BLACK};
    private int mAlpha = 255;
    private int mSide;
    private float mRadius;
    private boolean mRunning;
    private long mStartTime;

    public MaterialProgressDrawable(ImageView parent) {
        // Density converts the dp tables to pixels; the ImageView is only read here.
        mDensity = parent.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        updateSizes(CircleProgressController.DEFAULT);
    }

    /**
     * An unknown size code gives the DEFAULT size.
     */
    public void updateSizes(int sizeCode) {
        int i = sizeCode >= 0 && sizeCode < SIDE_DP.length ? sizeCode : CircleProgressController.DEFAULT;
        // Rounded to the nearest pixel: 24 dp at density 1.33 gives 31.92 + 0.5 = 32.42, truncated
        // to 32.
        mSide = (int) (SIDE_DP[i] * mDensity + 0.5f);
        mRadius = RADIUS_DP[i] * mDensity;
        mPaint.setStrokeWidth(STROKE_DP[i] * mDensity);
        invalidateSelf();
    }

    public void setColorSchemeColors(int... colors) {
        mColors = colors;
        invalidateSelf();
    }

    @Override
    public void start() {
        mRunning = true;
        // draw subtracts this time base, so calling start again restarts the cycle and the colour
        // sequence.
        mStartTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        // A stopped drawable uses elapsed 0, so it draws the first colour at the minimum sweep,
        // starting at the top.
        long elapsed = mRunning ? SystemClock.uptimeMillis() - mStartTime : 0;
        // For example, elapsed 3000 gives cycle 2, with 336 ms left over, so the fraction is 336 /
        // 1332 ≈ 0.25.
        int cycle = (int) (elapsed / CYCLE_MILLIS);
        float fraction = (elapsed % CYCLE_MILLIS) / (float) CYCLE_MILLIS;

        // The sweep grows during the first half of a cycle and shrinks during the second, while
        // the arc turns twice round.
        float wave = fraction < 0.5f ? fraction * 2 : (1 - fraction) * 2;
        // Continuing the example: wave ≈ 0.50, so the sweep is 20 + 250 × 0.50 ≈ 146 degrees.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * wave;
        // Canvas angles run clockwise from three o'clock, so -90 starts at the top. In the example
        // the start is 0.2523 × 720 − 90 ≈ 92 degrees.
        float startAngle = fraction * 720 - 90;

        Rect bounds = getBounds();
        // A square of side 2 × radius around the exact centre of the bounds; the stroke is centred
        // on this square.
        mArcBounds.set(bounds.exactCenterX() - mRadius, bounds.exactCenterY() - mRadius,
                bounds.exactCenterX() + mRadius, bounds.exactCenterY() + mRadius);
        // The colour index wraps: cycle 2 with three colours uses the third, and cycle 3 uses the
        // first again.
        mPaint.setColor(mColors[cycle % mColors.length]);
        // setColor resets the paint alpha to the colour's own, so the scaling must come after it.
        // For example, a colour alpha of 200 with mAlpha 128 gives 200 × 128 / 255 = 100.
        mPaint.setAlpha(Color.alpha(mPaint.getColor()) * mAlpha / 255);
        canvas.drawArc(mArcBounds, startAngle, sweep, false, mPaint);

        if (mRunning) {
            // Asks for the next frame; it reaches the view only while this drawable has a callback
            // set.
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height are both mSide, so the drawable is square.
        return mSide;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSide;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the arc is painted and the rest is see-through, hence TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }
}
