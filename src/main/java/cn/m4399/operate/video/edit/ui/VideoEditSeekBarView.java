/*
 * A video trim bar: a horizontally scrolling strip of snapshot frames, a resizable slider view
 * whose left margin and width place the start and end handles, and a current-position button.
 * Positions are kept as pixel offsets from the snapshot's left edge (the "D" values) and converted
 * to milliseconds by scaling against the snapshot width, mDurationMs and mSkipMs. Dragging a
 * handle reshapes the slider through MoveDetective deltas, and releasing it scrolls the strip so
 * the current position lands on that handle. Scrolling reports the current time to
 * OnChangedListener, kept between the handles. setRange stores a new range and defers the full
 * reset to the next onLayout, when widths are known.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;

import java.util.Locale;

public class VideoEditSeekBarView extends LinearLayout {

    /**
     * Length in ms of one viewport-wide page of snapshots; calcPageMs never returns less than
     * this.
     */
    private static final float DEFAULT_PAGE_MS = 10 * 1000;
    /**
     * Cap on how many pages the strip may span; longer videos get longer pages instead of a wider
     * strip.
     */
    private static final float MAX_PAGE_NUMBER = 10;

    private VideoEditHorizontalScrollView mHsvLayout;
    private FrameLayout mFlLayout;
    private RelativeLayout mRlLayout;
    private TextView mTvTimeText;

    private VideoEditSeekBarSnapshotView mSbsvSnapshot;
    private View mVSlider;
    private FrameLayout mFlSliderStart;
    private FrameLayout mFlSliderEnd;
    private Button mBtnSliderCurrent;

    /**
     * Length of the editable range in ms; every pixel/ms conversion divides by it, so setRange
     * must set it before conversions run.
     */
    private int mDurationMs;
    /**
     * Start time of the range in ms; calcMs adds it and calcD subtracts it, so pixel offsets are
     * relative to this time.
     */
    private int mSkipMs;
    /**
     * Shortest allowed selection; restrictSliderWidth turns it into a minimum slider width.
     */
    private int mMinRangeMs;
    /**
     * Set when setRange changes the range and cleared by the next onLayout, which runs reset only
     * after the new sizes are laid out.
     */
    private boolean mResetFlag = false;

    private OnChangedListener mOnChangedListener;

    /**
     * fromUser is true for scrolls and handle releases and false for currentSeekTo.
     */
    public interface OnChangedListener {
        void onCurrentChanged(int currentMs, boolean fromUser);
    }

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Turns raw touch events into per-move deltas: ACTION_DOWN only records the position, each
     * ACTION_MOVE reports the change since the previous event, and other actions leave the stored
     * position as it was; every event is consumed.
     */
    private abstract static class MoveDetective implements OnTouchListener {

        private float mRawX;
        private float mRawY;

        protected abstract void onMove(float deltaX, float deltaY);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates stay stable while the dragged handle itself moves, unlike
            // coordinates relative to that view.
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // sync rawX and rawY
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = rawX - mRawX;
                    float deltaY = rawY - mRawY;
                    if (deltaX != 0 || deltaY != 0) onMove(deltaX, deltaY);
                    break;
                default:
                    // other actions keep the last position
                    return true;
            }
            mRawX = rawX;
            mRawY = rawY;
            return true;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attached to this view, so the lookups below search the inflated children.
        inflater.inflate(R.layout.m4399_ope_video_edit_view, this, true);

        mHsvLayout = findViewById(R.id.m4399_ope_id_hsv_layout);
        mFlLayout = findViewById(R.id.m4399_ope_id_fl_layout);
        mRlLayout = findViewById(R.id.m4333_ope_id_rl_layout);
        mTvTimeText = findViewById(R.id.m4399_ope_id_tv_time_text);
        mSbsvSnapshot = findViewById(R.id.m4399_ope_id_sbsv_snapshot);
        mVSlider = findViewById(R.id.m4399_ope_id_v_slider);
        mFlSliderStart = findViewById(R.id.m4399_ope_id_fl_slider_start);
        mFlSliderEnd = findViewById(R.id.m4399_ope_id_fl_slider_end);
        mBtnSliderCurrent = findViewById(R.id.m4399_ope_id_btn_slider_current);

        // Start handle: drags reshape the slider from its left edge; on release the current
        // position is snapped to the new start.
        mFlSliderStart.setOnTouchListener(new MoveDetective() {

            @Override
            protected void onMove(float deltaX, float deltaY) {
                if (deltaX != 0) moveSliderStart((int) deltaX);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the scroll view from taking over the gesture, so horizontal drags move the
                // handle instead of scrolling the strip.
                mHsvLayout.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            moveCurrent(getStartD() - getCurrentD(), true);
                        }
                    };
                    // Posted so the snap runs after the current touch dispatch, once the slider's
                    // new layout params have been applied.
                    post(runnable);
                }
                return super.onTouch(v, event);
            }

        });

        // End handle: mirrors the start handle but resizes from the right and snaps the current
        // position to the end on release.
        mFlSliderEnd.setOnTouchListener(new MoveDetective() {

            @Override
            protected void onMove(float deltaX, float deltaY) {
                if (deltaX != 0) moveSliderEnd((int) deltaX);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHsvLayout.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            moveCurrent(getEndD() - getCurrentD(), true);
                        }
                    };
                    post(runnable);
                }
                return super.onTouch(v, event);
            }
        });

        mHsvLayout.setOnScrollChangeListener(new VideoEditHorizontalScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX,
                    int oldScrollY) {

                int currentD = getCurrentD();
                int startD = getStartD();
                int endD = getEndD();

                // Where the current position would sit relative to the snapshot after this scroll
                // step.
                int newPositionDeltaX = scrollX - oldScrollX + currentD;

                // keep the current position between the start and end sliders
                int deltaX = 0;
                // Example: start at 40px, current at 50px, a scroll of -20 gives 30 < 40, so
                // deltaX = -10 and the strip is scrolled back by 10px to park the position on the
                // start handle.
                if (newPositionDeltaX < startD) deltaX = startD - currentD;
                else if (newPositionDeltaX > endD) deltaX = endD - currentD;

                if (deltaX != 0) {
                    int newScrollX = scrollX + deltaX;
                    mHsvLayout.smoothScrollTo(newScrollX, scrollY);
                    mHsvLayout.smoothScrollTo(newScrollX, scrollY);
                } else {
                    // Out-of-range steps are corrected without notifying the listener.
                    onCurrentChanged(true);
                }
            }
        });
    }

    /**
     * Offset of the start handle's inner edge: slider left margin plus start handle width, minus
     * the snapshot's own left margin.
     */
    private int getStartD() {
        RelativeLayout.LayoutParams vSliderLayoutParams = (RelativeLayout.LayoutParams) mVSlider
                .getLayoutParams();
        RelativeLayout.LayoutParams sbsvSnapshotLayoutParams = (RelativeLayout.LayoutParams) mSbsvSnapshot
                .getLayoutParams();
        return vSliderLayoutParams.leftMargin + mFlSliderStart.getWidth()
                - sbsvSnapshotLayoutParams.leftMargin;
    }

    /**
     * Offset of the end handle's inner edge; uses the slider's measured width, so it reflects a
     * pending setLayoutParams only after the next layout.
     */
    private int getEndD() {
        RelativeLayout.LayoutParams vSliderLayoutParams = (RelativeLayout.LayoutParams) mVSlider
                .getLayoutParams();
        RelativeLayout.LayoutParams sbsvSnapshotLayoutParams = (RelativeLayout.LayoutParams) mSbsvSnapshot
                .getLayoutParams();
        return vSliderLayoutParams.leftMargin + mVSlider.getWidth() - mFlSliderEnd.getWidth()
                - sbsvSnapshotLayoutParams.leftMargin;
    }

    /**
     * Measured from on-screen positions, so the result follows the scroll view's current scroll
     * offset.
     */
    private int getCurrentD() {
        int[] sbsvSnapshotLocation = new int[2];
        mSbsvSnapshot.getLocationOnScreen(sbsvSnapshotLocation);
        int[] btnSliderCurrentLocation = new int[2];
        mBtnSliderCurrent.getLocationOnScreen(btnSliderCurrentLocation);
        return btnSliderCurrentLocation[0] - sbsvSnapshotLocation[0];
    }

    /**
     * Collapses the slider to its minimum width at zero margin; reset then moves the handles to
     * their real places.
     */
    private void resetSlider() {
        RelativeLayout.LayoutParams vSliderLayoutParams = (RelativeLayout.LayoutParams) mVSlider
                .getLayoutParams();
        vSliderLayoutParams.leftMargin = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            vSliderLayoutParams.setMarginStart(0);
        vSliderLayoutParams.width = restrictSliderWidth(0);
        mVSlider.setLayoutParams(vSliderLayoutParams);
    }

    /**
     * Rounds to whole seconds first: 59,600 ms gives "01:00", 3,725,000 ms gives "1:02:05".
     */
    private String formatTime(int ms) {
        int second = Math.round(ms / 1000.0F);
        int minute = second / 60;
        int hour = minute / 60;
        minute = minute % 60;
        second = second % 60;
        if (hour > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.CHINA, "%02d:%02d", minute, second);
        }
    }

    /**
     * Linear over the snapshot width and truncated: width 1000px, duration 60,000 ms, skip 5,000
     * ms and deltaX 250 give 5,000 + 15,000 = 20,000 ms.
     */
    private int calcMs(int deltaX) {
        return mSkipMs + (int) (((float) deltaX / mSbsvSnapshot.getWidth()) * mDurationMs);
    }

    /**
     * Inverse scaling without the skip: in the same example 15,000 ms gives 250px.
     */
    private int calcW(int ms) {
        return (int) (((float) ms / mDurationMs) * mSbsvSnapshot.getWidth());
    }

    /**
     * Absolute time to offset: 20,000 ms gives calcW(15,000) = 250px.
     */
    private int calcD(int ms) {
        return calcW(ms - mSkipMs);
    }

    public int calcStartMs() {
        return calcMs(getStartD());
    }

    public int calcEndMs() {
        return calcMs(getEndD());
    }

    public int calcCurrentMs() {
        return calcMs(getCurrentD());
    }

    /**
     * Example: handles of 30px each and a 6,000 ms minimum over 1000px per 60,000 ms clamp the
     * width to between 160 and 1060px.
     */
    private int restrictSliderWidth(int value) {
        int frameLayoutWidth = mFlSliderStart.getWidth() + mFlSliderEnd.getWidth();
        int minWidth = frameLayoutWidth + calcW(mMinRangeMs);
        int maxWidth = frameLayoutWidth + mSbsvSnapshot.getWidth();
        return Math.min(Math.max(value, minWidth), maxWidth);
    }

    /**
     * Keeps the start handle's inner edge from passing left of the snapshot, so getStartD stays at
     * least zero.
     */
    private int restrictSliderStartLeftMargin(int leftMargin) {
        RelativeLayout.LayoutParams sbsvSnapshotLayoutParams = (RelativeLayout.LayoutParams) mSbsvSnapshot
                .getLayoutParams();
        int minLeftMargin = sbsvSnapshotLayoutParams.leftMargin - mFlSliderStart.getWidth();
        return Math.max(leftMargin, minLeftMargin);
    }

    /**
     * Keeps the slider's right edge fixed: width 500, margin 100 and deltaX 40 give width 460 and
     * margin 140, right edge still 600.
     */
    private void moveSliderStart(int deltaX) {
        int sliderWidth = mVSlider.getWidth();
        RelativeLayout.LayoutParams vSliderLayoutParams = (RelativeLayout.LayoutParams) mVSlider
                .getLayoutParams();
        int newSliderWidth = restrictSliderWidth(sliderWidth - deltaX);
        int newLeftMargin = restrictSliderStartLeftMargin(
                sliderWidth + vSliderLayoutParams.leftMargin - newSliderWidth);
        // Recomputed from the clamped margin so the right edge stays put even when the margin
        // clamp wins over the width clamp.
        vSliderLayoutParams.width = sliderWidth + vSliderLayoutParams.leftMargin - newLeftMargin;
        vSliderLayoutParams.leftMargin = newLeftMargin;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            vSliderLayoutParams.setMarginStart(newLeftMargin);
        mVSlider.setLayoutParams(vSliderLayoutParams);
        updateTimeText();
    }

    /**
     * Moves only the right edge; maxWidth keeps the end handle's inner edge from passing the
     * snapshot's right edge.
     */
    private void moveSliderEnd(int deltaX) {
        RelativeLayout.LayoutParams vSliderLayoutParams = (RelativeLayout.LayoutParams) mVSlider
                .getLayoutParams();
        RelativeLayout.LayoutParams sbsvSnapshotLayoutParams = (RelativeLayout.LayoutParams) mSbsvSnapshot
                .getLayoutParams();
        int maxWidth = sbsvSnapshotLayoutParams.leftMargin + mSbsvSnapshot.getWidth()
                + mFlSliderEnd.getWidth() - vSliderLayoutParams.leftMargin;
        vSliderLayoutParams.width = Math.min(restrictSliderWidth(mVSlider.getWidth() + deltaX),
                maxWidth);
        mVSlider.setLayoutParams(vSliderLayoutParams);
        updateTimeText();
    }

    private void onCurrentChanged(boolean fromUser) {
        int ms = calcCurrentMs();
        updateTimeText();
        if (mOnChangedListener != null) mOnChangedListener.onCurrentChanged(ms, fromUser);
    }

    /**
     * Shifts the strip by deltaX pixels, then reports the resulting current time with the given
     * fromUser flag.
     */
    private void moveCurrent(int deltaX, boolean fromUser) {
        mHsvLayout.requestDisallowOnScrollChange(true);
        mHsvLayout.scrollBy(deltaX, 0);
        onCurrentChanged(fromUser);
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        int startMs = calcStartMs();
        int totalTimeMs = calcEndMs() - startMs;
        // The current time is shown relative to the selection start, clamped to between zero and
        // the selection length.
        int currentMs = Math.min(Math.max(calcCurrentMs() - startMs, 0), totalTimeMs);
        mTvTimeText.setText(formatTime(currentMs) + "/" + formatTime(totalTimeMs));
    }

    private void updateRlLayoutWidth(int durationMs) {
        FrameLayout.LayoutParams rlLayoutParams = (FrameLayout.LayoutParams) mRlLayout.getLayoutParams();
        rlLayoutParams.width = calcRlLayoutWidth(durationMs);
        mRlLayout.setLayoutParams(rlLayoutParams);
    }

    /**
     * Example: viewport 1080px with 40px handles leaves 1000px; 45,000 ms is 4.5 pages of 10,000
     * ms, so the width is 4500 + 80 = 4580px.
     */
    private int calcRlLayoutWidth(int durationMs) {
        int startSliderWidth = mFlSliderStart.getWidth();
        int endSliderWidth = mFlSliderEnd.getWidth();
        int validWidth = mHsvLayout.getWidth() - startSliderWidth - endSliderWidth;
        float pageMs = calcPageMs(durationMs);
        float pageNumber = (float) durationMs / pageMs;
        int calcWidth = (int) (pageNumber * validWidth);
        return calcWidth + startSliderWidth + endSliderWidth;
    }

    private float calcPageMs(int durationMs) {
        // Example: 200,000 ms would be 20 pages, capped to 10 pages of 20,000 ms; 4,000 ms gives
        // one page of 10,000 ms, so the strip covers 0.4 of the viewport.
        float pageNumber = Math.min(Math.max(1, (float) durationMs / DEFAULT_PAGE_MS), MAX_PAGE_NUMBER);
        return Math.max((float) durationMs / pageNumber, DEFAULT_PAGE_MS);
    }


    /**
     * Start is moved first because endSeekTo bounds its target by calcStartMs; current follows so
     * it lands on the new start.
     */
    private void reset() {
        startSeekTo(mSkipMs);
        endSeekTo(mSkipMs + mDurationMs);
        currentSeekTo(mSkipMs);
        mSbsvSnapshot.update();
        updateTimeText();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Half-width padding on both sides lets scrolling bring either end of the strip to the
        // view's horizontal center.
        mFlLayout.setPadding(width / 2, 0, width / 2, 0);
        super.onLayout(changed, l, t, r, b);

        if (mResetFlag) {
            reset();
            mResetFlag = false;
        } else updateTimeText();

    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        mOnChangedListener = onChangedListener;
    }

    public OnChangedListener getOnChangedListener() {
        return mOnChangedListener;
    }

    public void setPath(String path) {
        mSbsvSnapshot.setPath(path);
    }

    /**
     * minRangeMs is always stored, but the slider, strip width and snapshots are rebuilt only when
     * the skip or duration differs.
     */
    public void setRange(int skipMs, int durationMs, int minRangeMs) {
        mMinRangeMs = minRangeMs;
        boolean changed = skipMs != mSkipMs || durationMs != mDurationMs;
        if (changed) {
            mSkipMs = skipMs;
            mDurationMs = durationMs;
            resetSlider();
            updateRlLayoutWidth(durationMs);
            mResetFlag = true;
            mSbsvSnapshot.setRange(skipMs, durationMs);
        }
    }

    /**
     * Ignored outside the range start to the current end position; otherwise moves the start
     * handle by the pixel difference.
     */
    public void startSeekTo(int ms) {
        int endMs = calcEndMs();
        if (ms >= mSkipMs && ms <= endMs)
            moveSliderStart(calcD(ms) - getStartD());
    }

    public void currentSeekTo(int ms) {
        // Bounded by the full range rather than the selection between the handles.
        if (ms >= mSkipMs && ms <= mSkipMs + mDurationMs)
            moveCurrent(calcD(ms) - getCurrentD(), false);
    }

    public void endSeekTo(int ms) {
        int startMs = calcStartMs();
        // Bounded below by the current start position, so the end cannot be placed before the
        // start.
        if (ms >= startMs && ms <= mSkipMs + mDurationMs)
            moveSliderEnd(calcD(ms) - getEndD());
    }

    public boolean isStartChanged() {
        // True once the start handle no longer converts to the range's first millisecond.
        return calcStartMs() != mSkipMs;
    }

    public boolean isEndChanged() {
        return calcEndMs() != mSkipMs + mDurationMs;
    }
}
