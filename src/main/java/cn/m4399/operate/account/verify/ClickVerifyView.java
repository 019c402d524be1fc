/*
 * An ImageView that records up to four taps and draws a numbered green dot at each. On the fourth
 * tap it hands all four positions, rescaled to a 544x306 frame, to its OnPositionListener. Further
 * taps are ignored until reset clears the marks and the numbering.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {

    /**
     * One tap mark: its position in view pixels and the number drawn inside it.
     */
    static class Info {
        int x;
        int y;
        int text;

        Info(int x, int y, int text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

    private final List<Info> mClickTrace = new ArrayList<>();
    private final Paint mPaint = new Paint();
    final float UNIT_DIP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1, getResources().getDisplayMetrics());
    final float UNIT_SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            1, getResources().getDisplayMetrics());
    /**
     * Next number to draw. It starts at 1, rises by one per accepted tap, and reset puts it back
     * to 1.
     */
    int mCount = 1;

    private OnPositionListener mListener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextSize(14 * UNIT_SP);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A white 10 dp disc under an 8.5 dp green disc leaves a white ring. Shifting the baseline by
     * the mean of ascent and descent centres the digit vertically on y.
     */
    private void drawCircle(Canvas canvas, int x, int y, int text) {
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 10 * UNIT_DIP, mPaint);
        mPaint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(x, y, 8.5f * UNIT_DIP, mPaint);
        mPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float textY = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(String.valueOf(text), x, textY, mPaint);
    }

    public void addInfo(int x, int y, int text) {
        mClickTrace.add(new Info(x, y, text));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Info in: mClickTrace) {
            drawCircle(canvas, in.x, in.y, in.text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // After four taps, further down events are still consumed but ignored, so the list
            // never exceeds four and onCollectFinish fires once per picture.
            if (mClickTrace.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int)event.getY());
            addInfo((int)event.getX(), (int)event.getY(), mCount++);
            if (mClickTrace.size() == 4 && mListener != null) {
                List<Pair<Integer, Integer>> positions = new ArrayList<>();
                for (Info info: mClickTrace) {
                    // Multiplication comes before division to keep precision. For example, a tap
                    // at (300,100) in a 600x200 view becomes (272,153).
                    int x = info.x * 544 / getWidth(), y = info.y * 306 / getHeight();
                    positions.add(new Pair<>(x, y));
                }

                mListener.onCollectFinish(positions);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Handling ACTION_UP with performClick keeps the view reporting clicks, which it would
            // otherwise lose because it consumes every touch event.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void reset() {
        mClickTrace.clear();
        mCount = 1;
        invalidate();
    }

    public void setListener(OnPositionListener listener) {
        mListener = listener;
    }

    public interface OnPositionListener {
        void onCollectFinish(List<Pair<Integer, Integer>> Positions);
    }
}
