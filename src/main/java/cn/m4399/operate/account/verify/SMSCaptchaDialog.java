/*
 * Shows an image captcha that must be solved before an SMS code is sent to a phone number. Each
 * show clears the input and asks SMSCaptchaHandler for a new image, and the handler answers
 * through the OnEventView callbacks, which switch the image area between its loading, error and
 * image states. Confirm sends the typed code, the number given to setPhoneNumber and the uid to
 * the handler. Success notifies the OnEventListener and closes the dialog. A wrong code clears the
 * field and loads a fresh image.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class SMSCaptchaDialog extends AbsDialog
        implements View.OnClickListener, SMSCaptchaHandler.OnEventView {
    private static final String NULL = "";
    private final String mUid;
    private EditText mPicCodeEdit;
    private ImageView mPicCodeView;
    private Button mConfirmBtn;
    private View mConfirmLoadingView;
    private TextView mImgLoadingView;
    private SMSCaptchaHandler mProcessor;
    private OnEventListener mListener;
    /**
     * Set by the owner after construction and passed unchanged to verify on confirm, so it is
     * still null if setPhoneNumber was never called.
     */
    private String mPhoneNumber;

    public SMSCaptchaDialog(Activity activity, String uid) {
        super(activity, new Builder().theme(R.style.m4399_Theme_Dialog_Base)
                .layout(R.layout.m4399_ope_verify_sms_dialog));
        mUid = uid;
    }

    @Override
    protected void applyParams() {
    }

    @Override
    protected void onViewCreated() {
        mPicCodeEdit = findViewById(R.id.m4399_ope_sms_verify_dialog_editor);
        mPicCodeEdit.setImeActionLabel(Res.getString(R.string.m4399_action_confirm),
                EditorInfo.IME_ACTION_DONE);
        mPicCodeView = findViewById(R.id.m4399_ope_sms_verify_pic_view);
        mImgLoadingView = findViewById(R.id.m4399_ope_sms_verify_loading_view);
        mConfirmBtn = findViewById(R.id.m4399_ope_sms_verify_dialog_confirm_btn);
        mConfirmLoadingView = findViewById(R.id.m4399_ope_sms_verify_dialog_confirm_loading);
        // The handler keeps the captcha id from the last image it loaded, and verify sends that id
        // with the typed code, so a code can only match after a successful refreshImage.
        mProcessor = new SMSCaptchaHandler(this);

        setAction(R.id.m4399_ope_sms_verify_dialog_cancel_btn, this);
        mConfirmBtn.setOnClickListener(this);
        mPicCodeView.setOnClickListener(this);
        // The loading text is clickable too, but showImgLoadingView disables it while a request
        // runs, so tapping it only retries from the error state.
        mImgLoadingView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.m4399_ope_sms_verify_dialog_confirm_btn) {
            // Swaps the button for a spinner so the same code is not submitted twice; each of the
            // three verify outcomes calls hideConfirmLoading to bring it back.
            showConfirmLoading();
            mProcessor.verify(mPicCodeEdit.getText().toString(), mPhoneNumber, mUid);
        } else if (id == R.id.m4399_ope_sms_verify_dialog_cancel_btn) {
            // Cancel closes the dialog first and only then tells the listener.
            dismiss();
            if (null != mListener) {
                mListener.onVerifyDialogCancel();
            }
        } else if (id == R.id.m4399_ope_sms_verify_pic_view
                || id == R.id.m4399_ope_sms_verify_loading_view) {
            refreshImage();
        }
    }

    @Override
    public void onLoadingImageFailure(String message) {
        showImgErrorView();
    }

    @Override
    public void onLoadingImageSuccess(Bitmap bitmap) {
        showImgView();
        mPicCodeView.setImageBitmap(bitmap);
    }

    @Override
    public void onPhoneNumberError(String errMsg) {
        ActivityExt.toast(errMsg);
        hideConfirmLoading();
        // A rejected phone number closes the captcha dialog instead of reloading the image,
        // leaving the number to be corrected in the owner's form.
        dismiss();
    }

    @Override
    public void onVerifyCodeFailure(String errMsg) {
        hideConfirmLoading();
        // A failed attempt gets a fresh image and an empty field; an empty server message skips
        // the toast, while a null message would throw at isEmpty.
        refreshImage();
        mPicCodeEdit.setText(NULL);
        if (!errMsg.isEmpty()) {
            ActivityExt.toast(errMsg);
        }
    }

    @Override
    public void onVerifyCodeSuccess() {
        hideConfirmLoading();
        if (null != mListener) {
            // The listener hears of the success before the dialog is dismissed.
            mListener.onVerifyDialogConfirm();
        }
        dismiss();
    }

    /**
     * Starts the image request, then shows the loading state; the handler's callback later
     * replaces it with the image or with the error text.
     */
    private void refreshImage() {
        mProcessor.refreshImage(mUid);
        showImgLoadingView();
    }

    private void showConfirmLoading() {
        mConfirmLoadingView.setVisibility(View.VISIBLE);
        mConfirmBtn.setVisibility(View.GONE);
    }

    private void hideConfirmLoading() {
        mConfirmLoadingView.setVisibility(View.GONE);
        mConfirmBtn.setVisibility(View.VISIBLE);
    }

    private void showImgLoadingView() {
        mPicCodeView.setVisibility(View.GONE);
        mImgLoadingView.setVisibility(View.VISIBLE);
        // Disabled so taps during a load cannot start a second request.
        mImgLoadingView.setEnabled(false);
        mImgLoadingView.setText(Res.getString(R.string.m4399_ope_loading));
    }

    private void showImgErrorView() {
        mPicCodeView.setVisibility(View.GONE);
        mImgLoadingView.setVisibility(View.VISIBLE);
        // Enabled here so tapping the error text calls refreshImage and retries.
        mImgLoadingView.setEnabled(true);
        mImgLoadingView.setText(R.string.m4399_ope_verify_loading_fail_text);
    }

    private void showImgView() {
        mPicCodeView.setVisibility(View.VISIBLE);
        mImgLoadingView.setVisibility(View.GONE);
    }

    public void setEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * Each showing starts with an empty field and a newly requested image, so a captcha from an
     * earlier showing is not reused.
     */
    @Override
    public void show() {
        super.show();
        mPicCodeEdit.setText(NULL);
        refreshImage();
    }

    /**
     * Implemented by the owner: cancel fires after the cancel button has dismissed the dialog, and
     * confirm fires once the server accepts the captcha code.
     */
    public interface OnEventListener {
        void onVerifyDialogCancel();

        void onVerifyDialogConfirm();
    }
}
