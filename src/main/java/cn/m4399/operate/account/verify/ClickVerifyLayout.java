/*
 * Shows the click captcha. It combines a picture view that collects taps, a text bar for the
 * prompt or the result, a loading placeholder, and a refresh icon with an optional countdown. The
 * dialog drives it through loadingView, refreshView, loadFailView and success. The layout passes
 * finished tap lists from ClickVerifyView and refresh-icon clicks to its OnVerifyListener. The
 * constructor ends in the loading state, so the picture stays hidden until refreshView is called.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener, ClickVerifyView.OnPositionListener {
    private OnVerifyListener mListener;

    private final View mLoadingView;
    private final ClickVerifyView mCaptchaView;
    private final LoadingView mRefreshView;
    private final TextView mRefreshCountDownView;
    /**
     * Three-second, one-second-tick countdown on the label, after which the refresh icon returns.
     * It is cancelled by showRefreshView and on detach.
     */
    private final CountDownTimer mDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String time = String.valueOf(millisUntilFinished / 1000);
            mRefreshCountDownView.setText(time);
        }

        @Override
        public void onFinish() {
            mRefreshCountDownView.setVisibility(GONE);
            mRefreshView.setVisibility(VISIBLE);
        }
    };

    private final TextView mTextBar;

    public void showCountDownTimer() {
        mRefreshCountDownView.setVisibility(VISIBLE);
        mRefreshView.setVisibility(GONE);
        mDownTimer.start();
    }

    /**
     * Used after a failed load so the user can retry at once. Cancelling the timer stops a later
     * onFinish from toggling the views again.
     */
    public void showRefreshView() {
        mDownTimer.cancel();
        mRefreshCountDownView.setVisibility(GONE);
        mRefreshView.setVisibility(VISIBLE);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.m4399_ope_verify_click_layout, this);
        mLoadingView = root.findViewById(R.id.m4399_click_captcha_loading_view);
        mRefreshView = root.findViewById(R.id.m4399_seek_captcha_refresh_progress);
        mCaptchaView = root.findViewById(R.id.m4399_click_captcha_view);
        mRefreshCountDownView = root.findViewById(R.id.m4399_seek_captcha_refresh_countdown);
        mTextBar = root.findViewById(R.id.m4399_click_captcha_bar);
        mCaptchaView.setListener(this);
        mRefreshView.setOnClickListener(this);
        // The title arrives asynchronously from VerifyTips under the key "sdk_captcha_captcha" and
        // is set whenever the callback runs.
        VerifyTips.requestTips("sdk_captcha_captcha", new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                ((TextView) root.findViewById(R.id.m4399_seek_captcha_title)).setText(result.data());
            }
        });
        loadingView();
    }

    /**
     * Only restyles the text bar. The picture and its tap marks stay until the delayed reload
     * calls loadingView.
     */
    public void loadFailView() {
        mTextBar.setText(R.string.m4399_ope_verify_failed);
        mTextBar.setTextColor(Color.WHITE);
        mTextBar.setBackgroundResource(R.drawable.m4399_ope_click_catpcha_text_bar_fail_bg);
    }

    public void loadingView() {
        mLoadingView.setVisibility(VISIBLE);
        mCaptchaView.setVisibility(INVISIBLE);
        // Clears the prompt and returns the bar to gray while the picture is hidden.
        mTextBar.setText(NULL);
        mTextBar.setBackgroundResource(R.drawable.m4399_ope_shape_r4_gray);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.m4399_seek_captcha_refresh_progress && mListener != null) {
            // Refresh when the loading view is clicked.
            mListener.onRefresh(true);
        }
    }

    /**
     * ClickVerifyView calls this once four taps are collected, with points already scaled to
     * 544x306.
     */
    @Override
    public void onCollectFinish(List<Pair<Integer, Integer>> positions) {
        if (mListener != null) {
            mListener.onValidate(positions);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Text colour and background are reset here because success and loadFailView switch them to
     * white on a coloured bar.
     */
    public void refreshView(Bitmap img, String text) {
        mLoadingView.setVisibility(INVISIBLE);
        mCaptchaView.setVisibility(VISIBLE);
        mTextBar.setText(text);
        mTextBar.setTextColor(getResources().getColor(R.color.m4399_ope_color_a3000000));
        mTextBar.setBackgroundResource(R.drawable.m4399_ope_shape_r4_gray);

        // The image is scaled to the view height and passed through createCircleImage with a 5 dp
        // border. reset then clears the old tap marks, so numbering restarts at 1 on the new
        // picture.
        int border = Res.dip2px(5);
        img = BitmapTransformer.scaleImage(img, mCaptchaView.getHeight());
        img = BitmapTransformer.createCircleImage(img, border);
        mCaptchaView.setImageBitmap(img);
        mCaptchaView.reset();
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
        mTextBar.setText(R.string.m4399_ope_verify_success_text);
        mTextBar.setTextColor(Color.WHITE);
        mTextBar.setBackgroundResource(R.drawable.m4399_ope_shape_r4_green);
    }

    private static final String NULL = "";

    /**
     * Within this layout, onRefresh is raised only by the refresh icon, always with true.
     */
    public interface OnVerifyListener {
        void onRefresh(boolean startedByUser);

        void onValidate(List<Pair<Integer, Integer>> positions);
    }
}
