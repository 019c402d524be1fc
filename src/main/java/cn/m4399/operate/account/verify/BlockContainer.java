/*
 * Image view that shows the captcha background and draws the sliding piece over it at a horizontal
 * offset. setBlocks installs a BlockModel, updateOffset moves the piece while the user drags, and
 * resetWithAnimator slides it back to 0 over 300 ms before notifying a listener. The animator and
 * the drag both write mOffset. onDraw reads mBlocks, so setBlocks must run before the first draw.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlockContainer extends ImageView {
    private BlockModel mBlocks;
    private int mOffset;
    private final int mWidth;
    private final int mHeight;

    private int mInitOffset;
    private final ValueAnimator mAnimator = ValueAnimator.ofInt();

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the declared layout width and height in pixels. The default of -1 applies when an
        // attribute is absent, so getW and getH can return -1.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height});
        mWidth = ta.getDimensionPixelSize(0, -1);
        mHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mOffset = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.setDuration(300);
    }

    public int getH() {
        return mHeight;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getW() {
        return mWidth;
    }

    public void initOffset(int initOffset) {
        mInitOffset = initOffset;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks from changing and invalidating a detached view.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBlocks.block, mOffset, 0, null);
    }

    /**
     * Removes end listeners from an earlier reset before cancelling, so the end callback that
     * cancel triggers reaches no stale listener. The update listener added in the constructor
     * survives, because removeAllListeners does not touch update listeners.
     */
    public void resetWithAnimator(final OnLoadingListener listener) {
        mAnimator.removeAllListeners();
        mAnimator.cancel();
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });
        mAnimator.setIntValues(mOffset, 0);
        mAnimator.start();
    }

    public void setBlocks(BlockModel blocks) {
        // Recycles the previous pair's bitmaps, so a model must not be drawn or reused after a
        // newer one replaces it.
        if (null != mBlocks) {
            mBlocks.block.recycle();
            mBlocks.source.recycle();
        }

        setImageBitmap(blocks.source);
        mBlocks = blocks;
        mOffset = 0;
        invalidate();
    }

    /**
     * Clamps x between mInitOffset and the width minus a twelfth, then makes it relative to
     * mInitOffset. For example, with width 360 and mInitOffset 20, x 400 becomes 330 (offset 310),
     * and x 5 becomes 20 (offset 0).
     */
    public void updateOffset(int x) {
        if (x < mInitOffset) {
            x = mInitOffset;
        } else if (x > mWidth - mWidth / 12) {
            x = mWidth - mWidth / 12;
        }
        mOffset = x - mInitOffset;
        invalidate();
    }

    public interface OnLoadingListener {
        void onFinish();
    }
}
