/*
 * Draws an assist-ball pop-up bubble: a white rounded card with a triangular pointer, an optional
 * title, wrapped content lines, an optional inline link, a close icon and a "next" label, and
 * turns ACTION_DOWN touches on those areas into events. Layout data flows one way: the static
 * measureTitle and measureLines fill the message's line array and heights, onMeasure sizes the
 * view from them through realHeight, and onDraw paints from top to bottom. The vertical position
 * is kept in mCursor, and the hit rectangles are recorded during drawing, so touches only hit
 * after at least one draw. The static link text is set in the constructor, and measureLinkLines
 * depends on it.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlText;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
class AssistPopBaseView extends View {
    /**
     * Space reserved outside the card for the pointer, plus where along that edge the pointer tip
     * sits.
     */
    static final class Padding {
        /**
         * Fractions of the view's width and height; drawBg multiplies them by getWidth() and
         * getHeight() to place the tip.
         */
        float pctX, pctY;
        int left, top, right, bottom;
        int type;

        void xy(float x, float y) {
            pctX = x;
            pctY = y;
        }

        /**
         * Calculate padding according to arrow's location.
         *
         * @param type Arrow's type. 1:left; 2:right; 3:top; 4:bottom.
         * @param num  Padding size on the arrow's side.
         */
        void set(int type, int num) {
            // Any type other than 1, 3 or 4 falls into the last branch and reserves space on the
            // right, so only one side ever gets padding.
            this.type = type;
            top = bottom = right = left = 0;
            // Arrow type indicates arrow is located left, right, top or bottom.
            if (type == 1) {
                left = num;
            } else if (type == 3) {
                top = num;
            } else if (type == 4) {
                bottom = num;
            } else {
                right = num;
            }
        }
    }

    static final class Conf {
        static final class Res {
            Drawable closeDw;
        }

        static final class Color {
            int title;
            int content;
            int next;
        }

        /**
         * All values are pixels, computed once by Builder.init from the display metrics.
         */
        static final class Dimen {
            // title
            int titleTs;
            int titleMargin;

            // content
            int contentTs;
            int contentMargin;
            int maxLineSize;

            // next
            int nextMargin;

            // size
            int width;
            int minHeight;

            // other
            int closeMargin;
            int frameMargin;
            int arrowWidth;
            int arrowSize;
            int clickableEdge;
        }

        final Res RES = new Res();
        final Color COLOR = new Color();
        final Dimen DIMEN = new Dimen();
    }

    /**
     * Each Builder owns a fresh Conf, so two builders never share dimensions or colours.
     */
    static final class Builder {
        private final Context ctx;
        private final Conf conf;

        private Builder(Context ctx) {
            this.ctx = ctx;
            this.conf = new Conf();
            init();
        }

        private void init() {
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP and unit 2 is COMPLEX_UNIT_SP, so dp1 and sp1
            // are the pixel sizes of one dp and one sp.
            final float dp1 = TypedValue.applyDimension(1, 1,
                    ctx.getResources().getDisplayMetrics());
            final float sp1 = TypedValue.applyDimension(2, 1,
                    ctx.getResources().getDisplayMetrics());
            final Conf.Dimen dimen = conf.DIMEN;
            dimen.frameMargin = (int) (dp1 * 16);

            dimen.titleMargin = (int) (sp1 * 10);
            dimen.contentMargin = (int) (dp1 * 8);
            dimen.closeMargin = dimen.contentMargin;
            dimen.nextMargin = (int) (dp1 * 22);

            dimen.titleTs = (int) (sp1 * 14);
            dimen.contentTs = (int) (sp1 * 12);

            dimen.arrowWidth = dimen.contentMargin;
            // The pointer's base is √2 times its depth; for example, a depth of 16 px gives a base
            // of 22 px.
            dimen.arrowSize = (int) (dimen.arrowWidth * 1.4142135f);

            dimen.minHeight = (int) (dp1 * 85);

            dimen.width = (int) (dp1 * 200);

            // This is the wrap width for content; at a density of 2 it is 400 − 64 − 16 = 320 px.
            dimen.maxLineSize = dimen.width - 2 * dimen.frameMargin - dimen.contentMargin;

            dimen.clickableEdge = (int) (dp1 * 10);

            conf.COLOR.title = android.graphics.Color.parseColor("#ff9515");
            conf.COLOR.content = android.graphics.Color.BLACK;
            conf.COLOR.next = android.graphics.Color.BLACK;

            conf.RES.closeDw = cn.m4399.operate.support.Res.getDrawable(R.drawable.m4399_ope_ball_pop_delete);
        }

        Conf config() {
            return conf;
        }
    }

    static Builder creator(Context ctx) {
        return new Builder(ctx);
    }

    private final RectF mBgRect = new RectF();
    private final Path mArrowPath = new Path();
    private final Rect mCloseRect = new Rect();
    private final Rect mLinkRect = new Rect();
    private final Rect mNextRect = new Rect();
    final Conf mConf;
    final Paint mPaint;
    final Padding mPadding;

    AssistBall.Message mMessage;
    private AssistBall.OnAssistPopEventListener mListener;

    /**
     * Baseline y of the next text row, reset in every onDraw and advanced by the draw steps in
     * order.
     */
    private int mCursor;

    /**
     * These are static and are overwritten by every constructor, so all instances share the most
     * recently loaded strings.
     */
    private static String NEXT_TEXT;
    private static String LINE_TEXT;

    AssistPopBaseView(Context context, Conf conf) {
        super(context);

        this.mConf = conf;
        this.mPadding = new Padding();
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        NEXT_TEXT = cn.m4399.operate.support.Res.getString(R.string.m4399_ope_fab_next);
        LINE_TEXT = cn.m4399.operate.support.Res.getString(R.string.m4399_ope_fab_click_look);
    }

    void setNextStyle() {
        mPaint.setColor(mConf.COLOR.next);
        mPaint.setAlpha(66);
        mPaint.setTextSize(mConf.DIMEN.contentTs);
    }

    void setContentStyle() {
        mPaint.setColor(mConf.COLOR.content);
        mPaint.setAlpha(128);
        mPaint.setTextSize(mConf.DIMEN.contentTs);
    }

    void setTitleStyle() {
        mPaint.setTextSize(mConf.DIMEN.titleTs);
        mPaint.setColor(mConf.COLOR.title);
        mPaint.setAlpha(255);
    }

    private void setLinkStyle() {
        mPaint.setTextSize(mConf.DIMEN.contentTs);
        mPaint.setColor(mConf.COLOR.title);
        mPaint.setAlpha(255);
    }

    private void setBgStyle() {
        mPaint.setColor(android.graphics.Color.WHITE);
        mPaint.setAlpha(255);
    }

    void setListener(AssistBall.OnAssistPopEventListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMessage == null) {
            return;
        }

        drawBg(canvas);

        // The title and content steps must run in this order because each one advances mCursor
        // from where the previous step left it.
        mCursor = mPadding.top + mConf.DIMEN.frameMargin;
        drawTitle(canvas);
        drawContent(canvas);

        drawClose(canvas);
        drawNext(canvas);
    }

    private void drawTitle(Canvas canvas) {
        if (!AlText.nonEmpty(mMessage.title)) {
            return;
        }

        setTitleStyle();
        // The cursor moves down by one text size before drawing, because drawText takes a baseline
        // and not a top edge.
        mCursor += mConf.DIMEN.titleTs;

        canvas.drawText(mMessage.title,
                mPadding.left + mConf.DIMEN.frameMargin, mCursor, mPaint);

        mCursor += mConf.DIMEN.titleMargin;
    }

    private void drawContent(Canvas canvas) {
        if (!AlText.nonEmpty(mMessage.title)) {
            // With no title, the starting offset is stretched by half; for example, a top of 0
            // with a 32 px frame margin starts the content at 48.
            mCursor *= 1.5;
        }
        setContentStyle();
        final String[] lines = mMessage.contentLines;
        // This loop draws every line except the last; the last line is handled separately so the
        // link can be placed after it.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i];
            mCursor += mConf.DIMEN.contentTs;
            canvas.drawText(line, mPadding.left + mConf.DIMEN.frameMargin, mCursor, mPaint);
            mCursor += mConf.DIMEN.contentMargin;
        }

        if (lines.length == 0) {
            return;
        }

        String lastLine = lines[lines.length - 1];
        mCursor += mConf.DIMEN.contentTs;
        if (mMessage.enableContentClick) {
            // Strip the link text appended to the last line; it is drawn separately.
            lastLine = lastLine.substring(0, lastLine.length() - 4);
            // The width is measured while the content style is still set, which gives the x
            // position where the link text starts.
            final float width = mPaint.measureText(lastLine);
            setLinkStyle();
            canvas.drawText(LINE_TEXT,
                    mPadding.left + mConf.DIMEN.frameMargin + width, mCursor, mPaint);
            int left = (int) (mPadding.left + mConf.DIMEN.frameMargin + width);
            int right = (int) (left + mPaint.measureText(LINE_TEXT));
            // The link's hit box spans from one text size above the baseline to clickableEdge
            // below it, and is widened by clickableEdge on both sides.
            mLinkRect.set(left - mConf.DIMEN.clickableEdge,
                    mCursor - mConf.DIMEN.contentTs,
                    right + mConf.DIMEN.clickableEdge, mCursor + mConf.DIMEN.clickableEdge);
        }
        // The content style is restored because setLinkStyle changed the paint's colour.
        setContentStyle();
        canvas.drawText(lastLine, mPadding.left + mConf.DIMEN.frameMargin, mCursor, mPaint);

        mCursor += mConf.DIMEN.contentMargin;
    }

    private void drawClose(Canvas canvas) {
        // The icon is a square of side closeMargin, inset by closeMargin from the card's top and
        // right edges, and the pointer padding is respected.
        final int left = getWidth() - mConf.DIMEN.closeMargin * 2 - mPadding.right;
        final int top = mPadding.top + mConf.DIMEN.closeMargin;
        final int right = getWidth() - mConf.DIMEN.closeMargin - mPadding.right;
        final int bottom = mPadding.top + mConf.DIMEN.closeMargin * 2;
        final Drawable dw = mConf.RES.closeDw;
        dw.setBounds(left, top, right, bottom);
        mCloseRect.set(left - mConf.DIMEN.clickableEdge, top - mConf.DIMEN.clickableEdge,
                right + mConf.DIMEN.clickableEdge, bottom + mConf.DIMEN.clickableEdge);
        dw.draw(canvas);
    }

    private void drawNext(Canvas canvas) {
        if (notDrawNext()) {
            return;
        }

        // The formatted label is drawn, but its x position is measured from the unformatted
        // NEXT_TEXT pattern.
        String nextText = String.format(NEXT_TEXT, getNextCount());
        setNextStyle();

        int left = (int) (getWidth() - mPadding.right - mConf.DIMEN.nextMargin
                - mPaint.measureText(NEXT_TEXT));
        int baseline = mCursor + mConf.DIMEN.contentTs;
        // When the view has exactly the minimum height, the label is pinned to one frame margin
        // above the bottom instead of following the content.
        if (getHeight() == mConf.DIMEN.minHeight) {
            baseline = getHeight() - mConf.DIMEN.frameMargin;
        }
        canvas.drawText(nextText, left, baseline, mPaint);
        int right = (int) (mPaint.measureText(nextText) + left);
        // The hit box runs from the cursor down to clickableEdge past the baseline.
        mNextRect.set(left - mConf.DIMEN.clickableEdge,
                mCursor,
                right + mConf.DIMEN.clickableEdge, baseline + mConf.DIMEN.clickableEdge);
    }

    private void drawBg(Canvas canvas) {
        setBgStyle();
        // bg
        mBgRect.set(mPadding.left, mPadding.top,
                getWidth() - mPadding.right, getHeight() - mPadding.bottom);
        // The corner radius reuses arrowWidth.
        canvas.drawRoundRect(mBgRect, mConf.DIMEN.arrowWidth, mConf.DIMEN.arrowWidth, mPaint);

        // arrow, calculated from bg
        float cx = mPadding.pctX * this.getWidth();
        float cy = mPadding.pctY * this.getHeight();
        float v2x;
        float v2y;
        float v3x;
        float v3y;
        // The tip sits on the view's outer edge inside the padding strip, and the base lies
        // arrowWidth inward, so it touches the card. Any type that is not 1, 2 or 3 points the
        // arrow downward.
        if (mPadding.type == 2) {
            cx = this.getWidth();
            v2x = cx - mConf.DIMEN.arrowWidth;
            v2y = cy - (mConf.DIMEN.arrowSize >> 1);
            v3x = v2x;
            v3y = cy + (mConf.DIMEN.arrowSize >> 1);
        } else if (mPadding.type == 1) {
            cx = 0;
            v2x = cx + mConf.DIMEN.arrowWidth;
            v2y = cy - (mConf.DIMEN.arrowSize >> 1);
            v3x = v2x;
            v3y = cy + (mConf.DIMEN.arrowSize >> 1);
        } else if (mPadding.type == 3) {
            cy = 0;
            v2x = cx - (mConf.DIMEN.arrowSize >> 1);
            v2y = cy + mConf.DIMEN.arrowWidth;
            v3x = cx + (mConf.DIMEN.arrowSize >> 1);
            v3y = v2y;
        } else {
            cy = this.getHeight();
            v2x = cx - (mConf.DIMEN.arrowSize >> 1);
            v2y = cy - mConf.DIMEN.arrowWidth;
            v3x = cx + (mConf.DIMEN.arrowSize >> 1);
            v3y = v2y;
        }
        mArrowPath.reset();
        mArrowPath.moveTo(cx, cy);
        mArrowPath.lineTo(v2x, v2y);
        mArrowPath.lineTo(v3x, v3y);
        mArrowPath.close();
        // The paint still carries setBgStyle's white, so the pointer matches the card.
        canvas.drawPath(mArrowPath, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec's mode is reused for both dimensions. With no message, the view measures
        // as 0 by 0.
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        if (mMessage == null) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, specMode),
                    MeasureSpec.makeMeasureSpec(0, specMode));
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(mConf.DIMEN.width, specMode),
                    MeasureSpec.makeMeasureSpec(realHeight(), specMode));
        }
    }

    int realHeight() {
        if (mMessage == null) {
            return 0;
        }

        // For example, at a density of 2 with a title (48 px) and one content line (24 px) and no
        // next label, the height is 72 + 64 = 136, which is below 170, so the title branch raises
        // it to 170.
        int h = (int) (getTextHeight() + 2 * mConf.DIMEN.frameMargin);
        // Without a title only one more margin is added; with a title the
        // minimum height is used.
        if (h < mConf.DIMEN.minHeight) {
            if (!AlText.nonEmpty(mMessage.title)) {
                h += mConf.DIMEN.frameMargin;
            } else {
                h = mConf.DIMEN.minHeight;
            }
        }

        // Arrow should also be counted if it show in top or bottom.
        return mPadding.type == 3 || mPadding.type == 4 ? h + mConf.DIMEN.arrowWidth : h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMessage == null) {
            return false;
        }

        // Only ACTION_DOWN is tested, in the order close, link, next, so the close box wins where
        // the hit boxes overlap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            if (checkRect(mCloseRect, x, y)) {
                onCloseEvent(true);
            } else if (mMessage.enableContentClick && checkRect(mLinkRect, x, y)) {
                onLinkEvent();
            } else if (hasNext() && checkRect(mNextRect, x, y)) {
                onNextEvent(true);
            }
        }

        // The gesture is consumed whenever a message is shown, even when no region was hit.
        return true;
    }

    private boolean checkRect(Rect r, float x, float y) {
        // The edges are exclusive, and an untouched Rect is all zeros, so it matches nothing.
        return x > r.left && x < r.right && y > r.top && y < r.bottom;
    }

    /**
     * The base class draws the label and reports no next item; these package-private hooks can be
     * overridden.
     */
    boolean notDrawNext() {
        return false;
    }

    boolean hasNext() {
        return false;
    }

    void onNextEvent(boolean byUser) {
    }

    void onCloseEvent(boolean byUser) {
    }

    private void onLinkEvent() {
        // Nothing happens if no listener has been set.
        if (mListener != null) {
            mListener.onPopContentClick();
        }
    }

    int getNextCount() {
        return 0;
    }

    private float getTextHeight() {
        float height;

        // When the next label is drawn, the height of one extra content row (textUnit) is reserved
        // for it.
        if (this.notDrawNext()) {
            height = this.mMessage.contentHeight + this.mMessage.titleHeight;
        } else {
            height =
                    this.mMessage.contentHeight + this.mMessage.titleHeight + this.mMessage.textUnit;
        }

        return height;
    }

    static void measureTitle(final AssistBall.Message msg, final Conf.Dimen style) {
        // A title costs its text size plus its margin; an empty title costs nothing.
        msg.titleHeight = AlText.nonEmpty(msg.title) ? style.titleTs + style.titleMargin : 0;
    }

    static void measureLines(final AssistBall.Message msg, final Paint paint, final Conf.Dimen style) {
        final String[] lines;
        if (msg.enableContentClick) {
            lines = measureLinkLines(msg, paint, style.maxLineSize);
        } else {
            lines = measureNoneLinkLines(msg, paint, style.maxLineSize);
        }
        // For example, 3 lines at a text size of 24 with a margin of 16 give 72 + 32 = 104 px.
        int count = lines.length;
        msg.contentLines = lines;
        msg.textUnit = style.contentTs + style.contentMargin;
        msg.contentHeight = count * style.contentTs + (count - 1) * style.contentMargin;
    }

    private static String[] measureNoneLinkLines(AssistBall.Message message, Paint paint, int maxWidth) {
        final ArrayList<String> lines = new ArrayList<>();

        // Greedily take the longest substring from start that fits in maxWidth.
        int start = 0;
        int end = message.content.length();
        // Lines are broken at any character, not at words. Starting from the full rest of the
        // text, end shrinks until the text from start to end fits. If even one character at start
        // is too wide, end reaches start and the loop ends without the remainder. Empty content
        // gives no lines.
        for (; start < end; end--) {
            if (paint.measureText(message.content, start, end) <= maxWidth) {
                lines.add(message.content.substring(start, end));
                // The value is one past the length because the loop's end-- runs next, so the
                // search restarts at the full length.
                int restart = message.content.length() + 1;
                start = end;
                end = restart;
            }
        }

        String[] result = new String[lines.size()];
        for (int k = 0; k < lines.size(); k++) {
            result[k] = lines.get(k);
        }
        lines.clear();

        return result;
    }

    private static String[] measureLinkLines(AssistBall.Message message, Paint paint, int maxWidth) {
        final String[] raw = measureNoneLinkLines(message, paint, maxWidth);
        // With no lines, the link text is not added.
        if (raw.length == 0) {
            return raw;
        }
        final String lastLine = raw[raw.length - 1];
        // The link text joins the last line only if the result is strictly narrower than maxWidth;
        // otherwise it becomes its own line, and drawContent still strips four characters from
        // that line.
        if (paint.measureText(new StringBuilder(lastLine).append(LINE_TEXT).toString()) < maxWidth) {
            raw[raw.length - 1] = new StringBuilder(lastLine).append(LINE_TEXT).toString();
        } else {
            final String[] temp = new String[raw.length + 1];
            System.arraycopy(raw, 0, temp, 0, raw.length);
            temp[raw.length] = LINE_TEXT;
            return temp;
        }

        return raw;
    }
}
