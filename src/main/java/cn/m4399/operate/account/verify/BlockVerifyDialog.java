/*
 * Dialog that runs the block captcha. On view creation it starts the loading animation and asks
 * BlockVerifyHandler for a puzzle. It reacts to the handler's callbacks by updating
 * BlockVerifyLayout, and to the layout's callbacks by refreshing or validating. A successful
 * validation hands the RetValue to the listener as OK and closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class BlockVerifyDialog extends VerifyDialog implements BlockVerifyLayout.OnVerifyListener,
        BlockVerifyHandler.OnEventView {
    private final String mApi;

    private BlockVerifyHandler mProcessor;
    private BlockVerifyLayout mCaptchaLayout;
    /**
     * Set by a user-requested refresh and cleared by the next successful load, so only that load
     * shows the countdown timer.
     */
    private boolean refreshByUser = false;

    public BlockVerifyDialog(Activity activity, String api, AlListener<RetValue> listener) {
        super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_verify_block_fragment), listener);

        mApi = api;
    }

    @Override
    public void onLoadingFailure(String msg) {
        mCaptchaLayout.stopRefreshAnimation();
        mCaptchaLayout.showRefreshView();

        ActivityExt.toast(msg);
    }

    @Override
    public void onLoadingSuccess(BlockModel model) {
        mCaptchaLayout.stopRefreshAnimation();
        mCaptchaLayout.refreshView(model);

        if (refreshByUser) {
            refreshByUser = false;
            mCaptchaLayout.showCountDownTimer();
        }
    }

    @Override
    public void onRefresh(boolean userSelect) {
        mCaptchaLayout.startRefreshAnimation();
        mCaptchaLayout.loadingView();

        mProcessor.requestUiModel(mApi);

        if (userSelect) refreshByUser = true;
    }

    @Override
    public void onValidate(int progress) {
        mCaptchaLayout.startRefreshAnimation();
        mProcessor.validate(progress);
    }

    @Override
    public void onVerifyFailure(String msg) {
        // A network error toasts, stops the animation and calls loadFailView(false). Any other
        // failure calls only loadFailView(true).
        if (msg.equals(Res.getString(R.string.m4399_ope_verify_network_err_text))) {
            ActivityExt.toast(msg);
            mCaptchaLayout.stopRefreshAnimation();
            mCaptchaLayout.loadFailView(false);
        } else {
            mCaptchaLayout.loadFailView(true);
        }
    }

    @Override
    public void onVerifySuccess(RetValue data) {
        mCaptchaLayout.success();
        mCaptchaLayout.stopRefreshAnimation();

        ActivityExt.toast(R.string.m4399_ope_verify_success);

        // The listener receives the OK result before the dialog is dismissed.
        mListener.onFinished(new AlResult<>(AlResult.OK, data));
        dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        // The layout listener and the processor must exist before the first request, because the
        // callbacks use both.
        mCaptchaLayout = (BlockVerifyLayout) findViewById(R.id.m4399_block_captcha_layout);
        mCaptchaLayout.setListener(this);
        mProcessor = new BlockVerifyHandler(this);

        mCaptchaLayout.startRefreshAnimation();
        mCaptchaLayout.loadingView();

        mProcessor.requestUiModel(mApi);
    }
}
