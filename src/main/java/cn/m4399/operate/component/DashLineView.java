/*
 * Draws a single dashed line across the view, configured entirely from the view's tag string.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.Res;

public class DashLineView extends View {
    private final boolean mIsHorizontal;
    private final Paint mPaint;
    private final Path mPath;
    private static final String ORIENTATION_H = "h";

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tag must hold four comma-separated fields, with all whitespace removed first:
        // orientation (h, in any case, for horizontal; anything else is vertical), a color for
        // Color.parseColor, and dash and gap lengths in dp. Example: "h, #CCCCCC, 4, 2" gives a
        // horizontal line of 4 dp dashes with 2 dp gaps.
        String[] property = ((String) getTag()).replaceAll("\\s*", "").split(",");
        mIsHorizontal = ORIENTATION_H.equalsIgnoreCase(property[0]);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(parseColor(property[1]));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[]{Res.dip2px(Integer.parseInt(property[2])),
                Res.dip2px(Integer.parseInt(property[3]))}, 0));
        mPath = new Path();
    }

    /**
     * An unparseable color is logged and falls back to transparent, so the line is invisible but
     * inflation goes on.
     */
    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        mPath.reset();
        // The stroke is as thick as the view's cross dimension. The horizontal path runs at a
        // quarter of the height (y = 2 for a height of 8); the vertical one runs along the right
        // edge, x = w.
        if (mIsHorizontal) {
            mPaint.setStrokeWidth(h);
            mPath.moveTo(0, h >> 2);
            mPath.lineTo(w, h >> 2);
        } else {
            mPaint.setStrokeWidth(w);
            mPath.moveTo(w, 0);
            mPath.lineTo(w, h);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
