/*
 * Draws a small floating recording badge and turns taps on it into numbered results for a
 * listener. In timer mode, a background scheduler ticks once a second, formats the elapsed time
 * and redraws the badge, which shows the time and a run or stop logo. In cut mode, the badge shows
 * a spinning logo driven by an ObjectAnimator. After a save tap it plays three animations in a
 * row: progress ring, sliding fill, then expanding label. The animators write state through the
 * reflective setters, and onDraw reads that state back. create() must run before any drawing,
 * because it fills the shared Conf that onMeasure and onDraw read.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录屏悬浮窗：录制时显示计时；保存时依次绘制旋转、进度条、缩放和展开动画。
 */
@SuppressLint("ViewConstructor") class SuspensionView extends View {
    /**
     * Holds the sizes and drawing objects for the badge. create() builds it, and the same instance
     * is handed to SusScrollerView, so both views read the same sizes.
     */
    static class Conf {
        final Conf.Dimen DIMEN = new Conf.Dimen();
        final Conf.Res RES = new Conf.Res();

        static class Dimen {
            /**
             * leftRect holds the left logo, rightRect holds the right logo, and rightRectF bounds
             * the progress ring and the sliding fill.
             */
            Rect leftRect, rightRect;
            RectF rightRectF;
            float textSize, sp;
            int radius, height, width, deviation, logoWidth, halfLogoWidth;
        }

        static class Res {
            Drawable[] logoDw;
            /**
             * Reused by each text draw, so onDraw allocates no new font metrics.
             */
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix matrix = new Matrix();
            /**
             * Formatted elapsed time, written on the scheduler thread and drawn on the UI thread.
             */
            String time;
            Bitmap bitmap;
            AnimatorSet animatorSet = new AnimatorSet();
        }
    }

    private final boolean mCut;
    private final Paint mPaint;
    private ObjectAnimator mRotate;
    /**
     * angle is the latest rotation value and is always stored. mAngle is the last value that
     * triggered a redraw, and setRotate uses it to throttle redraws. expand and scale hold the
     * current values of the save animations.
     */
    private float mAngle, expand, scale, angle;
    private int progress;
    private ScheduledExecutorService scheduler;
    private int mTime = 0;
    /**
     * mStop picks the stopped layout. mSaving blocks further clicks from the save tap until
     * rotate() is called again.
     */
    private boolean mStop = false, mSaving = false;
    private Conf mConf;

    SuspensionView(Context context, Conf conf, boolean cut) {
        super(context);

        mCut = cut;
        mConf = conf;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * In cut mode, the saving frames replace the spinning logo while mStop is true. setExpand
     * clears mStop at the end of the sequence, which brings the spinner back.
     */
    private void doneAnim(Canvas canvas) {
        if (mStop) {
            progressAnim(canvas);
            scaleAnim(canvas);
            expandAnim(canvas);
        } else {
            rotateAnim(canvas);
        }
    }

    private void expandAnim(Canvas canvas) {
        // 0 means the expand step has not started and -1 is its end value, so the label is drawn
        // only while it runs.
        if (expand != 0.0f && expand != -1.0f) {
            // Once the expand step runs, scale still holds its final value, so it is set to 0 and
            // scaleAnim stops drawing the fill under the label.
            if (scale == mConf.DIMEN.leftRect.bottom) {
                scale = 0.0f;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(getResources().getColor(R.color.m4399_color_primary));
                // Grows the badge outward by expand on every side. With expand equal to deviation,
                // the left and top edges reach 0 and the right edge reaches width plus deviation.
                canvas.drawRoundRect(mConf.DIMEN.deviation - expand, mConf.DIMEN.deviation - expand, mConf.DIMEN.width + expand, mConf.DIMEN.height + expand,
                        mConf.DIMEN.radius, mConf.DIMEN.radius, mPaint);
            }

            mPaint.setColor(Color.WHITE);
            // The label text grows along with the background.
            mPaint.setTextSize(mConf.DIMEN.textSize + expand);
            mPaint.getFontMetrics(mConf.RES.fontMetrics);
            // Half of descent plus ascent is negative. Subtracting it moves the baseline down, so
            // the text sits centred on the badge's middle line.
            float ascentDes = (mConf.RES.fontMetrics.descent + mConf.RES.fontMetrics.ascent) / 2f;
            String save = Res.getString(R.string.m4399_record_suspension_dialog_anim_save);
            canvas.drawText(save, ((mConf.DIMEN.width + mConf.DIMEN.deviation) >> 1), ((mConf.DIMEN.height + mConf.DIMEN.deviation) >> 1) - ascentDes, mPaint);

        }
    }

    private void playAnim() {
        // The steps run one after another, each for one second. progress runs to 101, which is not
        // drawn, so the ring vanishes when it ends. scale slides the fill out to leftRect.bottom.
        // expand rises to deviation and then drops to -1, and setExpand treats -1 as the end of
        // the sequence.
        mConf.RES.animatorSet.playSequentially(ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000),
                ObjectAnimator.ofFloat(this, "scale", 0.0f, mConf.DIMEN.leftRect.bottom).setDuration(1000),
                ObjectAnimator.ofFloat(this, "expand", 0.0f, mConf.DIMEN.deviation, -1).setDuration(1000));
        mConf.RES.animatorSet.start();
    }

    private void progressAnim(Canvas canvas) {
        // Both 0 and 101 mean there is no ring to draw.
        if (progress != 0 && progress != 101) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(Res.dip2px(2f));
            mPaint.setColor(getResources().getColor(R.color.m4399_color_primary));
            int radius = (int) ((mConf.DIMEN.rightRectF.right - mConf.DIMEN.rightRectF.left) / 2f);
            canvas.drawCircle(mConf.DIMEN.rightRectF.left + radius, (mConf.DIMEN.height + mConf.DIMEN.deviation) >> 1, radius, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(getResources().getColor(R.color.m4399_ope_color_ffffff));
            // The arc starts at 90 degrees, the bottom of the circle, and sweeps clockwise. For
            // example, progress 25 sweeps 90 degrees.
            canvas.drawArc(mConf.DIMEN.rightRectF, 90, progress * 360f / 100, false, mPaint);
            // Multiplying by 100 and dividing by 100 leaves the integer unchanged, so progress 42
            // shows "42%".
            String percent = progress * 100 / 100 + "%";
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.setTextSize(9 * mConf.DIMEN.sp);
            mPaint.getFontMetrics(mConf.RES.fontMetrics);
            float ascentDes = (mConf.RES.fontMetrics.descent + mConf.RES.fontMetrics.ascent) / 2f;
            canvas.drawText(percent, mConf.DIMEN.rightRectF.left + radius, mConf.DIMEN.rightRectF.top + radius - ascentDes, mPaint);
        }
    }

    private void rotateAnim(Canvas canvas) {
        // Rotates about the bitmap's centre, then moves the result to the top-left of rightRect.
        mConf.RES.matrix.setRotate(angle, mConf.DIMEN.halfLogoWidth, mConf.DIMEN.halfLogoWidth);
        mConf.RES.matrix.postTranslate(mConf.DIMEN.rightRect.left, mConf.DIMEN.rightRect.top);
        canvas.drawBitmap(mConf.RES.bitmap, mConf.RES.matrix, null);
    }

    private void scaleAnim(Canvas canvas) {
        if (scale != 0.0f) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(getResources().getColor(R.color.m4399_color_primary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The left edge moves left by scale. With scale at 32dp, it goes from 36dp to 4dp
                // and covers the whole badge.
                canvas.drawRoundRect(mConf.DIMEN.rightRectF.left - scale, mConf.DIMEN.rightRectF.top, mConf.DIMEN.rightRectF.right,
                        mConf.DIMEN.rightRectF.bottom, mConf.DIMEN.radius, mConf.DIMEN.radius, mPaint);
            }
        }
    }

    private void stopTiming() {
        mStop = true;
        // A new layout makes onMeasure shrink the badge from 74dp to 68dp wide.
        requestLayout();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        JSONObject params = new JSONObject();
        try {
            // mTime counts seconds, and the report sends milliseconds, so 30 ticks is reported as
            // 30000.
            params.put("duration", mTime * 1000L);
            EventReport.reportOnce(76, String.valueOf(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result codes: 1 for a tap on the left half in the stopped or cut layout, 2 for the file name
     * when cut mode starts saving, 3 for the elapsed time when recording stops, and 4 with an
     * empty string otherwise.
     */
    public void click(final int touchX, AlListener<Void> result) {
        if (mSaving) {
            return;
        }
        ApiRecordImpl record = ApiRecordImpl.singleton();
        // When timer mode is still recording, any tap counts as the action side. In every other
        // case, only the right half of the width does.
        if (!mStop && !mCut || touchX >= mConf.DIMEN.width / 2) {
            if (mCut) {
                // A repeat tap after the stop does nothing, because mStop is already set.
                if (!mStop && record.status() == 4) {
                    result.onFinished(new AlResult<>(2, true,
                            record.storage.nameVideoFile(false)));
                    mStop = true;
                    // mSaving blocks taps during the three-second save animation, until rotate()
                    // clears it.
                    mSaving = true;
                    playAnim();
                }
            } else if (record.status() == 4) {
                stopTiming();
                result.onFinished(new AlResult<>(3, true,
                        mConf.RES.time));
            } else {
                result.onFinished(new AlResult<>(4, true,
                        ""));
            }
        } else {
            result.onFinished(new AlResult<>(1, true,
                    String.valueOf(mCut)));
            if (mCut) {
                mRotate.cancel();
            }
        }
    }

    /**
     * Sizes are in dip and converted to pixels. The run logo's bounds are set per frame in onDraw,
     * and the other two logos get fixed bounds here.
     */
    public SusScrollerView create() {
        final Context activity = OperateProvider.get().gameActivity();
        mConf = new Conf();
        // Pixel size of 1sp, used to scale all text.
        mConf.DIMEN.sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, activity.getResources().getDisplayMetrics());
        mConf.DIMEN.textSize = 12 * mConf.DIMEN.sp;
        mPaint.setTextSize(mConf.DIMEN.textSize);
        mConf.DIMEN.width = Res.dip2px(74f);
        mConf.DIMEN.height = Res.dip2px(36f);
        mConf.DIMEN.radius = Res.dip2px(24f);
        mConf.DIMEN.logoWidth = Res.dip2px(28f);
        mConf.DIMEN.deviation = Res.dip2px(4f);
        mConf.DIMEN.leftRect = new Rect(Res.dip2px(10f), Res.dip2px(8f), Res.dip2px(34f), Res.dip2px(32f));
        mConf.DIMEN.rightRect = new Rect(Res.dip2px(40f), Res.dip2px(8f), Res.dip2px(64f), Res.dip2px(32f));
        mConf.DIMEN.rightRectF = new RectF(new Rect(Res.dip2px(36f), Res.dip2px(4f), Res.dip2px(68f), Res.dip2px(36f)));

        Drawable[] logoDw = {
                Res.getDrawable(R.drawable.m4399_record_sus_edit_run),
                Res.getDrawable(R.drawable.m4399_record_sus_edit_stop),
                Res.getDrawable(R.drawable.m4399_record_sus_menu_more)};
        mConf.RES.logoDw = logoDw;
        logoDw[1].setBounds(mConf.DIMEN.rightRect);
        logoDw[2].setBounds(mConf.DIMEN.leftRect);
        mConf.RES.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m4399_record_sus_edit);
        // rotateAnim uses this as the pivot, so the bitmap is assumed to be square.
        mConf.DIMEN.halfLogoWidth = mConf.RES.bitmap.getWidth() / 2;

        return new SusScrollerView(activity, mConf, mCut);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.m4399_ope_record_rect_bg));

        // This drawRoundRect overload with float edges only exists from Lollipop, so older devices
        // get no background shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.drawRoundRect(mConf.DIMEN.deviation, mConf.DIMEN.deviation,
                    mConf.DIMEN.width, mConf.DIMEN.height, mConf.DIMEN.radius, mConf.DIMEN.radius, mPaint);

        int flag;
        // Cut mode always shows the left logo and the saving or spinning frames. Timer mode shows
        // either the stop logo or the time plus the run logo.
        if (mCut) {
            mConf.RES.logoDw[2].draw(canvas);
            doneAnim(canvas);
        } else {
            if (mStop) {
                mConf.RES.logoDw[2].draw(canvas);
                flag = 1;
            } else {
                flag = 0;
                mPaint.getFontMetrics(mConf.RES.fontMetrics);
                mPaint.setColor(Color.WHITE);
                mPaint.setTextSize(mConf.DIMEN.textSize);
                float ascentDes = (mConf.RES.fontMetrics.descent + mConf.RES.fontMetrics.ascent) / 2f;
                // While the counter is at 1, another frame is requested at once.
                if (mTime == 1) {
                    invalidate();
                }
                canvas.drawText(mConf.RES.time, Res.dip2px(26f),
                        ((mConf.DIMEN.height + mConf.DIMEN.deviation) >> 1) - ascentDes, mPaint);
                // Places the run logo at the right end and centres it vertically within the
                // badge's height.
                mConf.RES.logoDw[flag].setBounds(mConf.DIMEN.width - mConf.DIMEN.logoWidth,
                        (mConf.DIMEN.height - mConf.DIMEN.logoWidth) / 2 + mConf.DIMEN.deviation,
                        mConf.DIMEN.width - mConf.DIMEN.deviation,
                        (mConf.DIMEN.height + mConf.DIMEN.logoWidth) / 2
                );
            }
            mConf.RES.logoDw[flag].draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stopped and cut layouts are narrower. The measured size adds deviation, so the
        // rounded rect, which starts at deviation, still fits.
        mConf.DIMEN.width = mStop || mCut ? Res.dip2px(68f) : Res.dip2px(74f);
        setMeasuredDimension(mConf.DIMEN.width + mConf.DIMEN.deviation, mConf.DIMEN.height + mConf.DIMEN.deviation);
    }

    /**
     * Clears the stopped state and the counter, widens the badge back, and starts a new scheduler.
     */
    public void refreshTiming() {
        mStop = false;
        mTime = 0;
        requestLayout();
        timing();
    }

    /**
     * Called by reflection via the "rotate" property. One turn takes two seconds at constant speed
     * and repeats until cancelled, either by a left-half tap or by the end of the save sequence.
     */
    public void rotate() {
        mSaving = false;
        mRotate = ObjectAnimator.ofFloat(this, "rotate", 0.0f, 360.0f).setDuration(2000);
        mRotate.setInterpolator(new LinearInterpolator());
        mRotate.setRepeatCount(ValueAnimator.INFINITE);
        mRotate.setRepeatMode(ValueAnimator.RESTART);
        mRotate.start();
    }

    @SuppressWarnings("unused")
    public void setExpand(float expand) {
        this.expand = expand;
        // -1 is the final value of the expand step, so reaching it ends the saving frames and
        // stops the spinner.
        if (expand == -1.0f) {
            mStop = false;
            mRotate.cancel();
        }
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setProgress(int value) {
        progress = value;
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setRotate(float angle) {
        this.angle = angle;
        // Redraws only at the start, after a wrap-around, or when the angle has moved more than 20
        // degrees past the last drawn angle. For example, with mAngle at 100, 115 is skipped and
        // 121 is drawn.
        boolean flag = angle == 0.0f || mAngle <= 0.0f || mAngle >= 335f || mAngle + 20f < angle;
        if (flag) {
            mAngle = angle;
            invalidate();
        }
    }

    @SuppressWarnings("unused")
    public void setScale(float angle) {
        scale = angle;
        invalidate();
    }

    public void timing() {
        // Only one scheduler runs at a time, so a restart never doubles the tick rate.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // The text is formatted before the increment, so the first tick at delay 0
                        // shows zero seconds.
                        mConf.RES.time = ApiRecordImpl.singleton().storage.duration(mTime * 1000L);
                        if (!mStop) {
                            postInvalidate();
                        }
                        if (mTime == 900) {
                            // 录屏满 15 分钟：通知悬浮窗切换并停止计时
                            ApiRecordImpl.singleton().postDelay(new Runnable() {
                                @Override
                                public void run() {
                                    SusController.singleton().onAssistViewClick(5, "");
                                    stopTiming();
                                }
                            }, 0);
                        }
                        mTime++;
                    }
                },
                0, 1, TimeUnit.SECONDS);
    }
}
