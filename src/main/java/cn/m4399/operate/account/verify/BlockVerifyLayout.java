/*
 * Runs a slide-puzzle captcha. A seek bar moves a block inside BlockContainer, and releasing the
 * bar reports the block's offset to an OnVerifyListener. The owner calls loadingView while a
 * puzzle is fetched, refreshView once the images arrive, and then loadFailView or success after
 * validation. A refresh icon asks the listener for a new puzzle. After showCountDownTimer, that
 * icon stays hidden for three seconds behind a countdown label.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * Verify layout.
 */
public class BlockVerifyLayout extends RelativeLayout
        implements View.OnClickListener, BlockSeekBar.OnSeekBarChangeListener {
    private final View mLoadingView;
    private final BlockSeekBar mSeekBar;
    private final LoadingView mRefreshView;
    private final BlockContainer mCaptchaView;
    private final TextView mRefreshCountDownView;

    private final int mInitOffset;

    private OnVerifyListener mListener;

    /**
     * Counts down three seconds in one-second ticks on the label, then puts the refresh icon back.
     * showRefreshView and detaching from the window cancel it, so a pending onFinish cannot flip
     * the views later.
     */
    private final CountDownTimer mDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time is truncated to whole seconds, so a tick with 2990 ms left shows 2.
            String time = String.valueOf(millisUntilFinished / 1000);

            mRefreshCountDownView.setText(time);
        }

        @Override
        public void onFinish() {
            mRefreshCountDownView.setVisibility(GONE);
            mRefreshView.setVisibility(VISIBLE);
        }
    };

    public void showCountDownTimer() {
        mRefreshCountDownView.setVisibility(VISIBLE);
        mRefreshView.setVisibility(GONE);
        mDownTimer.start();
    }

    public void showRefreshView() {
        mDownTimer.cancel();
        mRefreshCountDownView.setVisibility(GONE);
        mRefreshView.setVisibility(VISIBLE);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.m4399_ope_verify_block_layout, this);

        mSeekBar = root.findViewById(R.id.m4399_seek_captcha_bar);
        mCaptchaView = root.findViewById(R.id.m4399_seek_captcha_view);
        mLoadingView = root.findViewById(R.id.m4399_seek_captcha_loading_view);
        mRefreshView = root.findViewById(R.id.m4399_seek_captcha_refresh_progress);
        mRefreshCountDownView = root.findViewById(R.id.m4399_seek_captcha_refresh_countdown);

        mRefreshView.setOnClickListener(this);

        VerifyTips.requestTips("sdk_captcha_captcha", new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                ((TextView) root.findViewById(R.id.m4399_seek_captcha_title)).setText(result.data());
            }
        });

        // The block starts at a twelfth of the container width. For example, a 600 px container
        // gives an offset of 50 and a bar maximum of 550. The bar's starting progress is that
        // offset less 19 dp, and every later reset returns to this same mInitOffset.
        int offset = mCaptchaView.getW() / 12;
        mCaptchaView.initOffset(offset);
        mInitOffset = offset - Res.dip2px(19.0f);
        mSeekBar.setMax(mCaptchaView.getW() - offset);
        mSeekBar.setProgress(mInitOffset);

        mSeekBar.setListener(this);
    }

    /**
     * @param userClicked Whether the seek bar is reset with an animation.
     */
    public void loadFailView(boolean userClicked) {
        // userClicked only picks an animated or an instant reset of the bar. In both cases the
        // container animates back and then asks the listener for a refresh flagged as not started
        // by the user.
        if (userClicked) {
            mSeekBar.resetWithAnimator(mInitOffset);
        } else {
            mSeekBar.reset(mInitOffset);
        }
        mCaptchaView.resetWithAnimator(new BlockContainer.OnLoadingListener() {
            @Override
            public void onFinish() {
                if (mListener != null) {
                    mListener.onRefresh(false);
                }
            }
        });
    }

    public void loadingView() {
        mLoadingView.setVisibility(VISIBLE);
        mCaptchaView.setVisibility(INVISIBLE);
        // Progress goes to 0 rather than mInitOffset, and touch stays off until refreshView turns
        // it back on, so no slide can be validated while a puzzle loads.
        mSeekBar.reset(0);
        mSeekBar.setTouchable(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.m4399_seek_captcha_refresh_progress && mListener != null) {
            // Refresh when the loading view is clicked.
            mListener.onRefresh(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    // Slide the rocker, and move the slider.
    @Override
    public void onProgressChanged(int offset) {
        mCaptchaView.updateOffset(offset);
    }

    @Override
    public void onStartTouch() {
    }

    // Finish sliding, pass the offset scaled to a 544 wide image for validation.
    @Override
    public void onStopTouch() {
        // Example: 150 px in a 600 px container sends 150 * 544 / 600 = 136. Integer division
        // truncates any fraction.
        int offsetPx = mCaptchaView.getOffset();
        int actual = offsetPx * 544 / mCaptchaView.getW();
        if (mListener != null) {
            mListener.onValidate(actual);
        }
    }

    public void refreshView(BlockModel model) {
        mLoadingView.setVisibility(INVISIBLE);
        mCaptchaView.setVisibility(VISIBLE);

        // The source image is scaled to the container height and passed through createCircleImage
        // with a 6 dp border. The block is only scaled, so both share one height before setBlocks.
        int border = Res.dip2px(6);
        model.source = BitmapTransformer.scaleImage(model.source, mCaptchaView.getH());
        model.source = BitmapTransformer.createCircleImage(model.source, border);
        model.block = BitmapTransformer.scaleImage(model.block, mCaptchaView.getH());

        mCaptchaView.setBlocks(model);

        // Undoes loadingView: the bar goes back to its start offset and accepts touch again.
        mSeekBar.setProgress(mInitOffset);
        mSeekBar.setTouchable(true);
    }

    public void setListener(OnVerifyListener listener) {
        mListener = listener;
    }

    public void startRefreshAnimation() {
        mRefreshView.start();
    }

    public void stopRefreshAnimation() {
        mRefreshView.stop();
    }

    public void success() {
        mSeekBar.success();
    }

    /**
     * onRefresh gets true from the refresh icon and false after loadFailView's reset. onValidate
     * gets the offset already rescaled to the 544-wide frame.
     */
    public interface OnVerifyListener {
        void onRefresh(boolean startedByUser);

        void onValidate(int offset);
    }
}
