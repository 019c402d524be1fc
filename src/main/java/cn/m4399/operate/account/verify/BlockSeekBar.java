/*
 * Slider the user drags to position the puzzle piece. A press starts a drag only if it lands on
 * the thumb; moves then set mProgress in pixels and report mProgress*mRatio to the listener, and
 * setProgress converts the other way. mState picks colours and thumb image in onDraw: FAIL during
 * the reset animation, SUCCESS after success(), otherwise the normal look. All drawing is shifted
 * right by OFFSET, and touch hit-testing subtracts the same shift.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

public class BlockSeekBar extends View {
    /**
     * Horizontal shift of 3 dp, applied both to drawing and to touch coordinates.
     */
    private final int OFFSET;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private final int mHeight;
    private int mWidth;
    private int mProgress = 0;

    private final Bitmap mThumb;
    private final Bitmap mThumbSuccess;
    private final Bitmap mThumbFail;

    private final int mProgressColor;
    private final int mProgressFailColor;
    private final int mIndeterminateColor;
    private final int mIndeterminateRadius;
    private final int mStrokeWidth;
    private final int mStrokeColor;
    private final int mStrokeFailColor;
    private final int mRecRadius;

    private OnSeekBarChangeListener mListener;
    private boolean mTouchable = true;

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int FAIL = 2;
    private static final int SUCCESS = 3;

    private int mState = NONE;

    private final ValueAnimator mAnimator = ValueAnimator.ofInt();
    /**
     * Factor from pixel progress to the caller's scale. It stays 1 until setMax runs.
     */
    private float mRatio = 1;
    private final String mText;
    private final int mTextColor;
    private final int mThumbRadius;
    /**
     * True only from a press that hit the thumb until the next release; moves without it are
     * ignored.
     */
    private boolean shouldMove = false;
    /**
     * Pixel progress from the first setProgress call. The filled track starts here, and the hint
     * text shows only while progress equals it.
     */
    private int mInitOffset;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        OFFSET = (int) (3 * density);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height});
        mWidth = ta.getDimensionPixelSize(0, -1);
        mHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        mProgressColor = Color.parseColor("#DFF6ED");
        mProgressFailColor = Color.parseColor("#FFDEDA");
        mIndeterminateColor = Color.parseColor("#F5F5F5");
        mTextColor = Color.parseColor("#42000000");
        mStrokeColor = Color.parseColor("#27c089");
        mStrokeFailColor = Color.parseColor("#FF5B45");

        mIndeterminateRadius = (int) (9 * density);

        mText = context.getString(R.string.m4399_ope_verify_seek_tip);
        mStrokeWidth = Res.dip2px(1);
        mRecRadius = Res.dip2px(4);
        Drawable thumbStart = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_start);
        Drawable thumbSuccess = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_success);
        Drawable thumbFail = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_fail);

        // The thumb is a square whose side equals the view height. For example, a height of 40 px
        // gives radius 20 and 40x40 thumb bitmaps.
        mThumbRadius = mHeight / 2;

        mThumb = drawableToBitmap(thumbStart, mThumbRadius * 2, mThumbRadius * 2);

        // A missing success or fail drawable falls back to the normal thumb, so onDraw always has
        // a bitmap for every state.
        if (thumbSuccess == null) {
            mThumbSuccess = mThumb;
        } else {
            mThumbSuccess = drawableToBitmap(thumbSuccess, mThumbRadius * 2, mThumbRadius * 2);
        }

        if (thumbFail == null) {
            mThumbFail = mThumb;
        } else {
            mThumbFail = drawableToBitmap(thumbFail, mThumbRadius * 2, mThumbRadius * 2);
        }

        float densityDpi = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        mPaint.setStrokeWidth(mIndeterminateRadius * 4);
        mPaint.setTextSize(densityDpi * 12);
        mPaint.setTextAlign(Paint.Align.CENTER);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Each frame sets FAIL so the track keeps fail colours while the thumb slides back. The
        // end listener below returns the state to NONE.
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mState = FAIL;
                mProgress = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mState = NONE;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mState = FAIL;
            }
        });
        mAnimator.setDuration(300);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are drawn bottom to top: progress fill, its stroke, the grey remainder, the hint
        // text, and the thumb.
        int centerY = getHeight() >> 1;
        canvas.save();
        canvas.translate(OFFSET, 0);

        // Draw bg
        mPaint.setColor(mState == FAIL ? mProgressFailColor : mProgressColor);
        mPaint.setStyle(Paint.Style.FILL);
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // The fill spans mInitOffset to mProgress + 2*mInitOffset. For example, with
            // mInitOffset 10 and progress 50 it covers x 10 to 70.
            canvas.drawRoundRect(mInitOffset, 0, mProgress + mInitOffset * 2, getHeight(), mRecRadius, mRecRadius, mPaint);
        } else {
            canvas.drawRect(mInitOffset, 0, mProgress + mInitOffset * 2, getHeight(), mPaint);
        }

        // Draw stroke
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mState == FAIL ? mStrokeFailColor : mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // The stroke is inset vertically by its own width so the top and bottom lines stay
            // inside the view.
            canvas.drawRoundRect(mInitOffset, mStrokeWidth,
                    mProgress + mInitOffset * 2,
                    getHeight() - mStrokeWidth,
                    mRecRadius,
                    mRecRadius,
                    mPaint);
        } else {
            canvas.drawRect(mInitOffset, 0, mProgress + mInitOffset * 2, getHeight(), mPaint);
        }

        // Draw indeterminate
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mIndeterminateColor);
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // The grey remainder starts at the thumb's left edge and stops mIndeterminateRadius
            // short of the width.
            canvas.drawRoundRect(mInitOffset + mProgress, 0, mWidth - mIndeterminateRadius, getHeight(),
                    mRecRadius, mRecRadius, mPaint);
        } else {
            canvas.drawRect(mInitOffset + mProgress, 0, mWidth - mIndeterminateRadius, getHeight(), mPaint);
        }

        // Draw text
        if (mProgress == mInitOffset) {
            mPaint.setColor(mTextColor);
            Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            float top = fontMetrics.top;//为基线到字体上边框的距离
            float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
            // Centres the glyph box vertically: centre minus half of (top + bottom). For example,
            // height 40, top -11 and bottom 3 give 20 + 5.5 - 1.5 = 24.
            int baseLineY = (int) ((getHeight() >> 1) - top / 2 - bottom / 2);
            canvas.drawText(mText, mWidth / 2, baseLineY, mPaint);
        }

        // Draw thumb
        Bitmap thumb = mThumb;
        if (mState == FAIL) {
            thumb = mThumbFail;
        } else if (mState == SUCCESS) {
            thumb = mThumbSuccess;
        }
        canvas.drawBitmap(thumb, mProgress, centerY - mThumbRadius, null);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled lets the event go to parent views.
        if (!mTouchable) return false;

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int width = getWidth();
        final int centerY = getHeight() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb occupies x from mProgress+OFFSET to that plus its diameter, vertically
                // centred. The bounds are strict, so touches exactly on an edge miss.
                if (x > mProgress + OFFSET
                        && x < mProgress + OFFSET + mThumbRadius * 2
                        && y > centerY - mThumbRadius
                        && y < centerY + mThumbRadius) {
                    shouldMove = true;
                    mState = MOVE;
                    if (null != mListener) {
                        mListener.onStartTouch();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!shouldMove) {
                    return true;
                }
                // Moves within a radius plus OFFSET of either edge are ignored, so the thumb keeps
                // its last position there.
                if (x < mThumbRadius + OFFSET
                        || (x > width - mThumbRadius - OFFSET)) {
                    return true;
                }
                // Puts the thumb's centre under the finger. For example, x 120, radius 20 and
                // OFFSET 9 give mProgress 91.
                mProgress = x - mThumbRadius - OFFSET;
                if (null != mListener) {
                    // The reported value is scaled by mRatio and truncated toward zero.
                    mListener.onProgressChanged((int) (mProgress * mRatio));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (shouldMove && null != mListener) {
                    mListener.onStopTouch();
                }
                shouldMove = false;
                // Reporting the release as a click lets accessibility services see the gesture.
                performClick();
                break;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Jumps without animation. Cancelling a running reset also fires its end callback, which sets
     * mState back to NONE.
     */
    public void reset(int progress) {
        mAnimator.cancel();
        setProgress(progress);
    }

    public void resetWithAnimator(int progress) {
        mAnimator.cancel();
        // Animates from the current pixel progress to the given value taken as pixels.
        // setProgress, by contrast, divides its argument by mRatio.
        mAnimator.setIntValues(mProgress, progress);
        mAnimator.start();
    }

    public void setListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int total) {
        // Travel is width minus height, because the thumb's diameter equals the height. For
        // example, total 300 over 360 - 40 = 320 px gives a ratio of 0.9375.
        mRatio = total / (float) (mWidth - mHeight);
    }

    public void setProgress(int progress) {
        // For example, progress 30 with ratio 0.9375 gives 32 px, truncated.
        mProgress = (int) (progress / mRatio);
        // The first progress set becomes the initial offset
        if (0 == mInitOffset) {
            // If the first value is 0, mInitOffset stays 0 and the next call sets it again.
            mInitOffset = mProgress;
        }
        invalidate();
    }

    public void setTouchable(boolean enable) {
        mTouchable = enable;
    }

    public void success() {
        // The success thumb stays until a new press sets MOVE or a reset animation sets FAIL and
        // then NONE.
        mState = SUCCESS;
        invalidate();
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(int progress);

        void onStartTouch();

        void onStopTouch();
    }

}
