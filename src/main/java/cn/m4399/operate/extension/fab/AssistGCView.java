/*
 * Draws a translucent rounded bar with a label and an icon in its own window near the bottom of
 * the content area, and tracks whether a given point lies over it. The constructor fills Conf
 * through init() and builds non-touchable window layout params sized from the content area.
 * attachToWindow() adds the view, or shows it again after hide(); detachFromWindow() removes it.
 * Callers pass positions to checkHit(), which flips isHit and redraws, and onDraw() picks the
 * text, colour and icon from that flag. onLayoutChanged() stores a new size and moves an attached
 * bar in place.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class AssistGCView extends View {
    /**
     * One paint is shared by all drawing, and onDraw() sets its colour and alpha again on each
     * pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF recf = new RectF();
    private final Conf conf = new Conf();
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * W and H hold the content size: they are read from the content area in the constructor and
     * replaced by onLayoutChanged().
     */
    private int W, H;
    /**
     * init stays true from construction until the first hide(); visible is changed only by
     * attachToWindow() and hide(); isAttached records whether the view is in the window manager.
     */
    private boolean init = false, visible, isHit, isAttached;

    AssistGCView(Context context) {
        super(context);
        // Conf must be filled before the text size is set below and before any draw, so init()
        // runs first.
        init();
        init = true;
        layoutParams = LayoutParamUtils.createLayoutParams(context);
        // Touches pass through this window to whatever lies below, so hits are found only through
        // checkHit().
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> pair = LayoutParamUtils.getContentSize(context);
        W = pair.first;
        H = pair.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(conf.DIMEN.textSize);
    }

    private void attachToWindow(boolean modify) {
        if (isAttached && !modify) {
            return;
        }
        // The bar sits paddingBottom above the bottom edge, e.g. H 1920 at density 3 gives 1920 -
        // 180 - 69 = 1671.
        layoutParams.x = 0;
        layoutParams.y = H - conf.DIMEN.height - conf.DIMEN.paddingBottom;
        // An unattached view is added to the window manager; an attached one is only repositioned.
        if (!isAttached) {
            try {
                isAttached = true;
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void init() {
        // These are pixels per dp and per sp, so every size below scales with the screen.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        conf.COLOR.normal = Color.WHITE;
        conf.COLOR.hit = Res.getColor(R.color.m4399_color_primary);

        // At density 3 this gives a 180 px tall, 840 px wide bar, 69 px bottom padding and a 90 px
        // halfSize.
        conf.DIMEN.height = (int) (60 * density);
        conf.DIMEN.width = (int) (280 * density);
        conf.DIMEN.paddingBottom = (int) (23 * density);
        conf.DIMEN.textSize = (int) (14 * scale);
        conf.DIMEN.halfSize = (int) (30 * density);

        conf.RES.normalTx = Res.getString(R.string.m4399_ope_fab_close_area_content);
        conf.RES.hitTx = Res.getString(R.string.m4399_ope_fab_close_area_content_in);
        conf.RES.normalDelDw = Res.getDrawable(R.drawable.m4399_ope_ball_rubbish);
        conf.RES.hitDelDw = Res.getDrawable(R.drawable.m4399_ope_ball_rubbish_in);
    }

    void attachToWindow() {
        // An attached but hidden view has its visibility and alpha restored; otherwise the view is
        // added, unless it is already attached. A view hidden before it is attached is added with
        // alpha 0 and GONE, and the next call then shows it.
        if (isAttached && !visible) {
            visible = true;
            setVisibility(VISIBLE);
            layoutParams.alpha = 1f;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            attachToWindow(false);
        }
    }

    void checkHit(int x, int y) {
        // The point is shifted by halfSize on both axes before the test.
        x += conf.DIMEN.halfSize;
        y += conf.DIMEN.halfSize;

        // Bounds are exclusive, e.g. with W 1080 and bar width 840 the shifted x must lie strictly
        // between 120 and 960.
        boolean inside = x > (W - conf.DIMEN.width) / 2 && x < (W + conf.DIMEN.width) / 2
                && y > H - getHeight() - conf.DIMEN.paddingBottom && y < H - conf.DIMEN.paddingBottom;
        // The view is redrawn only when the hit state flips, not on every move.
        if (inside != isHit) {
            isHit = inside;
            invalidate();
        }
    }

    void detachFromWindow() {
        if (isAttached) {
            isAttached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void hide() {
        // The init flag lets the first hide() after construction run, even though visible starts
        // false.
        if (visible || init) {
            init = false;
            visible = false;

            setVisibility(GONE);
            layoutParams.alpha = 0f; // Hide view without detaching it from window.
            try {
                // An unattached view keeps the new alpha in its layout params and takes it when it
                // is later added.
                if (isAttached) {
                    windowManager.updateViewLayout(this, layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean isHit() {
        return isHit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Res.getColor(R.color.m4399_ope_color_fab_gc_black));
        paint.setAlpha(179);
        // The corner radius is an eighth of the bar height, e.g. 180 >> 3 = 22 px.
        float radius = conf.DIMEN.height >> 3;
        // The bar is centred horizontally and fills the full view height, which onMeasure sets to
        // the bar height.
        recf.set((getWidth() - conf.DIMEN.width) / 2.0f, 0, (getWidth() + conf.DIMEN.width) / 2.0f, getHeight());
        canvas.drawRoundRect(recf, radius, radius, paint);

        // TXT
        paint.setAlpha(255);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int y = getHeight() >> 1;
        int size = conf.DIMEN.textSize;
        // Since ascent is negative, this centres the text on y, e.g. ascent -39, descent 10, y 90
        // gives baseline 90 + 14 = 104.
        int baseline = (int) (y - (fontMetrics.descent + fontMetrics.ascent) / 2);

        Drawable dw = isHit ? conf.RES.hitDelDw : conf.RES.normalDelDw;
        String txt = isHit ? conf.RES.hitTx : conf.RES.normalTx;
        int color = isHit ? conf.COLOR.hit : conf.COLOR.normal;

        paint.setColor(color);
        // + binds tighter than >>, so x is (textSize + width) / 2, half the text size right of
        // centre; e.g. width 1080 and text size 42 give 561.
        canvas.drawText(txt, size + getWidth() >> 1, baseline, paint);
        int txtWidth = (int) paint.measureText(txt);
        int startX = getWidth() / 2 - txtWidth / 2;
        // The icon is 20 dp square, vertically centred on y, with its right edge at the point
        // where centred text would start.
        dw.setBounds(startX - Res.dip2px(20), y - Res.dip2px(10), startX, y + Res.dip2px(10));
        dw.draw(canvas);
    }

    /**
     * An attached bar is moved to the new position in place and stays attached, so the next
     * attachToWindow() does not add it again.
     */
    void onLayoutChanged(int width, int height) {
        // checkHit, onMeasure and the y position in attachToWindow all read W and H, so they use
        // the new size from here on.
        W = width;
        H = height;

        if (isAttached) {
            attachToWindow(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Width is forced to the content width and height to the bar height, both with the mode of
        // the width spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(W, mode), MeasureSpec.makeMeasureSpec(
                conf.DIMEN.height, mode));
    }

    /**
     * Holds the colours, sizes, strings and drawables that init() fills once and onDraw() and
     * checkHit() read.
     */
    private static class Conf {
        final Color COLOR = new Color();
        final Dimen DIMEN = new Dimen();
        final Res RES = new Res();

        private class Res {
            String normalTx, hitTx;
            Drawable normalDelDw, hitDelDw;
        }

        private class Dimen {
            int height, width, paddingBottom, textSize, halfSize;
        }

        private class Color {
            int normal, hit;
        }
    }
}
