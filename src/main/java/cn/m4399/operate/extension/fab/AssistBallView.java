/*
 * Draws the float-ball logo as a square View sized from Conf, tilting and sliding it partly past
 * one edge when a percentage is set and overlaying a red dot on request. Builder converts dp and
 * sp to pixels, chooses the normal and hidden drawable pair by style, and create() passes the Conf
 * to AssistScrollerView. rotate, setHide, alpha and setRedDot change drawing state and call
 * invalidate only when the value actually changes.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class AssistBallView extends View {

    /**
     * onDraw moves the canvas only when mPct is above this value.
     */
    static final float NONE_PCT = 0.0f;

    static final int LEFT = 1;

    static final int RIGHT = 2;

    /**
     * BOTTOM falls into the last branch of onDraw, which handles any orientation other than TOP,
     * LEFT and RIGHT.
     */
    static final int TOP = 3;

    static final int BOTTOM = 4;

    private final Paint mPaint;
    /**
     * Fraction of the radius by which the logo is pushed outward.
     */
    private float mPct;
    private int mAngle;
    private boolean isHide;
    private boolean needTranslation;
    private boolean hasRedDot;
    /**
     * Alpha of the ball drawable.
     */
    private int mBgAlpha = 255;

    /**
     * The edge the ball is docked to; LEFT by default.
     */
    int mOrientation = LEFT;
    final Conf mConf;


    static Builder creator(Context ctx) {
        return new Builder(ctx);
    }

    static class Conf {
        final Dimen DIMEN = new Dimen();
        final Res RES = new Res();

        class Dimen {
            int size;
            int initPosition;
            int text;
            int redRadius;
        }

        class Res {
            Drawable[] logosDw;
        }
    }

    static class Builder {
        private final Context ctx;

        private final Conf conf;

        private Builder(Context ctx) {
            this.ctx = ctx;
            conf = new Conf();
            init();
        }

        private void init() {
            // Pixel sizes of one dp and one sp. Example: at density 2 the ball is 120 px, the red
            // dot radius 8 px and, with font scale 2, the text 18 px.
            final float one = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, ctx.getResources().getDisplayMetrics());
            final float pt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, ctx.getResources().getDisplayMetrics());

            // Set dimen
            conf.DIMEN.size = (int) (one * 60);
            conf.DIMEN.text = (int) (pt * 9);
            conf.DIMEN.redRadius = (int) (one * 4);
            // -1 stays until setBallPosition is called.
            conf.DIMEN.initPosition = -1;
            //设置小球图片
            Drawable []drawables = new Drawable[2];
            drawables[0] = Res.getDrawable(R.drawable.m4399_ope_pop_logo_one_normal);
            drawables[1] = Res.getDrawable(R.drawable.m4399_ope_pop_logo_one_normal);
            conf.RES.logosDw = drawables;
        }

        public AssistScrollerView create() {
            return new AssistScrollerView(ctx, conf);
        }

        Builder setBallPosition(int position) {
            conf.DIMEN.initPosition = position;
            return this;
        }

        Builder setLogoStyle(int styleType) {
            Drawable normal = null;
            Drawable hide = null;
            Drawable[] drawables = null;
            // Styles 1 to 3 replace the pair with a normal and a hidden logo; any other style
            // keeps the current pair.
            if (styleType == 1) {
                normal = Res.getDrawable(R.drawable.m4399_ope_pop_logo_two_normal);
                hide = Res.getDrawable(R.drawable.m4399_ope_pop_logo_two_hide);
                drawables = new Drawable[] {normal, hide};
            } else if (styleType == 2) {
                normal = Res.getDrawable(R.drawable.m4399_ope_pop_logo_three_normal);
                hide = Res.getDrawable(R.drawable.m4399_ope_pop_logo_two_hide);
                drawables = new Drawable[] {normal, hide};
            } else if (styleType == 3) {
                normal = Res.getDrawable(R.drawable.m4399_ope_pop_logo_four_normal);
                hide = Res.getDrawable(R.drawable.m4399_ope_pop_logo_one_hide);
                drawables = new Drawable[] {normal, hide};
            } else {
                drawables = conf.RES.logosDw;
            }
            conf.RES.logosDw = drawables;
            return this;
        }
    }

    /**
     * Half of √2, about 0.7071, the cosine of 45°, used to put the red dot on the upper-left
     * diagonal.
     */
    private static final float ROOT2 = (float) Math.sqrt(2.0) / 2;


    /**
     * @param ctx  {@link Context}
     * @param conf 配置
     */
    AssistBallView(Context ctx, Conf conf) {
        super(ctx);
        mConf = conf;

        mPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Font size of the text
        mPaint.setTextSize(mConf.DIMEN.text);
    }

    void alpha(int alpha) {
        if (mBgAlpha != alpha) {
            mBgAlpha = alpha;
            invalidate();
        }
    }

    public int getSize() {
        return mConf.DIMEN.size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int size = mConf.DIMEN.size;
        final int r = size / 2;

        if (mPct > NONE_PCT) {
            if (mOrientation == TOP) {
                // Each edge rotates about a point shifted r·mPct outward, then slides r·mPct
                // outward. Example: size 120, pct 0.5 on LEFT rotates about (30, 60) and shifts by
                // -30 px.
                canvas.rotate(mAngle, r, r * (1 - mPct));
                canvas.translate(0, -r * mPct);
            } else if (mOrientation == LEFT) {
                canvas.rotate(mAngle, r * (1 - mPct), r);
                canvas.translate(-r * mPct, 0);
            } else if (mOrientation == RIGHT) {
                canvas.rotate(mAngle, r * (1 + mPct), r);
                canvas.translate(r * mPct, 0);
            } else {
                // The bottom edge only slides down and does not rotate.
                canvas.translate(0, r * mPct);
            }
        }

        // Index 1 is the hidden logo, so logosDw needs two entries.
        final Drawable dw = mConf.RES.logosDw[isHide ? 1 : 0];
        dw.setBounds(0, 0, size, size);
        dw.setAlpha(mBgAlpha);

        dw.draw(canvas);
        if(hasRedDot){
            int redRadius = mConf.DIMEN.redRadius;
            mPaint.setColor(Color.RED);
            // The dot centre sits r - redRadius from the middle along the 45° line, so the dot
            // touches the circle's edge from inside. Example: r 60 and redRadius 8 give 23.2 px
            // for both x and y.
            int decCircleR = r - redRadius;
            float circleX = r - decCircleR * ROOT2;
            float circleY = circleX;

            if (needTranslation) {
                if (mOrientation == LEFT) {
                    circleX = (decCircleR * 2 * mPct + (redRadius - r)) * ROOT2 + r;
                } else if(mOrientation == TOP){
                    circleY = (decCircleR * 2 * mPct + (redRadius - r)) * ROOT2 + r;
                }
            }

            canvas.drawCircle(circleX, circleY, redRadius, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the view is always size by size.
        int w = mConf.DIMEN.size;
        setMeasuredDimension(w, w);
    }

    void rotate(int angle, float pct) {
        // An unchanged pct returns early, so a new angle alone is not applied.
        if (pct == mPct) return;

        needTranslation = false;
        mPct = pct;

        if (angle != mAngle) {
            this.mAngle = angle;
        }

        // A negative pct is stored but does not trigger a redraw.
        if (pct >= NONE_PCT) {
            invalidate();
        }
    }

    void setHide(boolean hide) {
        if (hide != isHide) {
            this.isHide = hide;
            invalidate();
        }
    }

    void setRedDot(boolean show) {
        if (hasRedDot != show) {
            hasRedDot = show;
            invalidate();
        }
    }
}
