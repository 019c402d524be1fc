/*
 * Shrinks a TextView's measured height by the blank gap under the last visible line when max lines
 * hides later lines. onMeasure lets TextView measure first, then calculateExtraSpace compares the
 * bounds of the last shown line with those of the real last line. It uses two Rects that init
 * allocates once, so measuring allocates none.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that trims the blank space left below the last shown line when the
 * text is cut off by max lines.
 *
 * <p>
 * app:includeFontPadding="false"
 * app:lineSpacingExtra="0.0sp"
 * android:includeFontPadding="false"
 */
public class CalculateBottomTextView extends TextView {
    private Rect mLastLineShowRect;
    private Rect mLastLineActualIndexRect;

    public CalculateBottomTextView(Context context) {
        super(context);
        init();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns the pixels to cut, or 0 when there are no lines, when maxLines is 0, or when the
     * measured height does not match a layout cut off at the shown line.
     */
    private int calculateExtraSpace() {
        if (getLineCount() > 0) {
            int lastLineIndex = getLineCount() - 1;
            int lineIndex;
            // The shown line is the lower of the real last line and maxLines - 1; for example, 5
            // lines with maxLines 3 gives index 2.
            if (lastLineIndex >= getMaxLines()) {
                lineIndex = getMaxLines() - 1;
            } else {
                lineIndex = lastLineIndex;
            }
            if (lineIndex >= 0) {
                Layout layout = getLayout();
                // getLineBounds returns the baseline of the line, which the subtraction below
                // needs.
                int descentBottom = getLineBounds(lineIndex, mLastLineShowRect);
                getLineBounds(lastLineIndex, mLastLineActualIndexRect);
                int measuredHeight = getMeasuredHeight();
                int layoutHeight = layout.getHeight();
                int actualIndexBottom = mLastLineActualIndexRect.bottom;
                int showBottom = mLastLineShowRect.bottom;
                if (measuredHeight == layoutHeight - (actualIndexBottom - showBottom)) {
                    // Example: shown-line bottom 100, baseline 80 and descent 8 give 100 - 88 = 12
                    // pixels below the glyphs to remove.
                    return showBottom - (descentBottom + layout.getPaint().getFontMetricsInt().descent);
                }
            }
        }
        return 0;
    }

    private void init() {
        // 缓存矩形
        mLastLineShowRect = new Rect();
        mLastLineActualIndexRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int extraSpace = calculateExtraSpace();
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - extraSpace);
    }
}
