/*
 * Runs a click captcha inside a dialog. User events from ClickVerifyLayout become network calls on
 * ClickVerifyHandler, and the handler's results are routed back into the layout. onViewCreated
 * must run first, because it creates the layout and handler references that every callback uses,
 * and it starts the first load. A wrong answer shows the failure bar and reloads after 800 ms. A
 * correct one passes the RetValue to the caller's listener and dismisses the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Click verify dialog.
 */
class ClickVerifyDialog extends VerifyDialog
        implements ClickVerifyLayout.OnVerifyListener, ClickVerifyHandler.OnEventView {
    private final String mResApi;
    private ClickVerifyHandler mHandler;
    private ClickVerifyLayout mCaptchaLayout;
    private final Handler mDelay = new Handler();

    /**
     * Set by onRefresh and consumed by the next successful load, which then starts the
     * three-second countdown before the refresh icon comes back.
     */
    private boolean refreshByUser = false;

    public ClickVerifyDialog(Activity activity, String api, AlListener<RetValue> listener) {
        super(activity,
                new AbsDialog.Builder().layout(R.layout.m4399_ope_verify_click_fragment),
                listener);
        mResApi = api;
    }


    /**
     * Deferred reload after a rejected answer. The delay leaves the failure text on screen for a
     * moment before loadingView clears it.
     */
    private final Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mCaptchaLayout.loadingView();
            mHandler.requestUiModel(mResApi);
        }
    };

    @Override
    public void onLoadingFailure(String message) {
        mCaptchaLayout.stopRefreshAnimation();
        mCaptchaLayout.showRefreshView();

        ActivityExt.toast(message);
    }

    @Override
    public void onLoadingSuccess(Bitmap bitmap, String txt) {
        mCaptchaLayout.stopRefreshAnimation();
        mCaptchaLayout.refreshView(bitmap, txt);

        if (refreshByUser) {
            refreshByUser = false;
            mCaptchaLayout.showCountDownTimer();
        }
    }

    @Override
    public void onRefresh(boolean startedByUser) {
        mCaptchaLayout.startRefreshAnimation();
        mCaptchaLayout.loadingView();
        mHandler.requestUiModel(mResApi);

        refreshByUser = true;
    }

    @Override
    public void onValidate(List<Pair<Integer, Integer>> positions) {
        mCaptchaLayout.startRefreshAnimation();
        mHandler.validate(positions);
    }

    @Override
    public void onVerifyFailure(String message) {
        // An empty message or the network-error text is only toasted, and the current picture
        // stays for another try. Any other message counts as a wrong answer and schedules a fresh
        // picture.
        if (TextUtils.isEmpty(message) ||
                message.equals(Res.getString(R.string.m4399_ope_verify_network_err_text))) {
            ActivityExt.toast(message);
            mCaptchaLayout.stopRefreshAnimation();
        } else {
            mCaptchaLayout.loadFailView();
            // Removing any pending run first means a burst of failures still schedules only one
            // reload.
            mDelay.removeCallbacks(mDelayRunnable);
            mDelay.postDelayed(mDelayRunnable, 800);
        }
    }

    @Override
    public void onVerifySuccess(RetValue rvs) {
        mCaptchaLayout.success();
        mCaptchaLayout.stopRefreshAnimation();
        ActivityExt.toast(R.string.m4399_ope_verify_success);

        // The caller receives the result before the dialog closes.
        mListener.onFinished(new AlResult<>(AlResult.OK, rvs));
        dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        mCaptchaLayout = findViewById(R.id.m4399_click_captcha_layout);
        mCaptchaLayout.setListener(this);

        mHandler = new ClickVerifyHandler(this);
        mCaptchaLayout.startRefreshAnimation();
        mCaptchaLayout.loadingView();
        mHandler.requestUiModel(mResApi);
    }
}
