/*
 * Collects a phone number and an SMS code, verifies them with the server and hands the result to
 * the listener passed to VerifyDialog. Tapping get-code first posts the number through
 * SMSVerifyHandler.verify. On success the number's length is checked and SMSCaptchaDialog is
 * shown; once that captcha passes, a 60-second countdown replaces the get-code button. Confirm
 * checks both fields locally and calls verifySMS, whose success reports a RetValue and closes the
 * dialog. The dismiss listener stops the timer, closes the captcha dialog and hides the progress
 * dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SMSVerifyDialog extends VerifyDialog
        implements
        View.OnClickListener,
        SMSCaptchaDialog.OnEventListener,
        SMSVerifyHandler.OnEventView {
    /**
     * Countdown length in seconds; the timer runs MAX_DOWN_COUNT * 1000 ms in 1000 ms ticks, so
     * the label shows the whole seconds left, counting down from about 60.
     */
    private static final int MAX_DOWN_COUNT = 60;
    /**
     * A LengthFilter caps the code at 6 digits, but confirm only requires it to be non-empty.
     */
    private static final int SMS_CODE_LENGTH = 6;
    /**
     * The phone number must be exactly 11 characters: a filter caps the input, and the watchers,
     * the get-code path and confirm all check for equality.
     */
    private static final int PHONE_NUMBER_LENGTH = 11;
    private final CountDownTimer mDownTimer =
            new CountDownTimer(MAX_DOWN_COUNT * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    final String text =
                            Res.getString(
                                    R.string.m4399_ope_verify_sms_down_timer_text,
                                    millisUntilFinished / 1000);
                    // Integer division drops the remainder, e.g. 42500 ms left shows as 42.
                    mDownTimerView.setText(text);
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the label is hidden and the button returns so a new
                    // code can be requested.
                    mDownTimerView.setVisibility(View.GONE);
                    mGetCodeView.setVisibility(View.VISIBLE);
                }
            };
    private EditText mPhoneNumberEdit, mSMSCodeEdit;
    private Button mGetCodeView;
    private Button mConfirmBtn;
    private TextView mDownTimerView;
    private final ProgressDialog mProgressDialog;
    private final SMSCaptchaDialog mCapthaDialog;
    private SMSVerifyHandler mProcessor;
    /**
     * Confirm is enabled only when the phone field holds exactly 11 characters and the code field
     * is not empty; mSMSCodeWatcher applies the same rule from the other field. For example, 10
     * digits plus a code leaves it disabled.
     */
    private final TextWatcher mPhoneNumberWatcher =
            new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    mConfirmBtn.setEnabled(
                            s.toString().length() == PHONE_NUMBER_LENGTH
                                    && !mSMSCodeEdit.getText()
                                    .toString()
                                    .isEmpty());
                }
            };
    private final TextWatcher mSMSCodeWatcher =
            new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    mConfirmBtn.setEnabled(
                            !s.toString().isEmpty()
                                    && mPhoneNumberEdit.getText()
                                    .toString()
                                    .length()
                                    == PHONE_NUMBER_LENGTH);
                }
            };
    private final String mUid;

    public SMSVerifyDialog(Activity activity,
                           String uid,
                           AlListener<RetValue> listener) {
        super(activity, new Builder().layout(R.layout.m4399_ope_verify_sms_fragment), listener);
        // onVerifyFailure uses the owner activity both to build its dialog and to finish that
        // activity.
        setOwnerActivity(activity);
        mProgressDialog = new ProgressDialog(activity, R.string.m4399_ope_loading);
        // Built once with the same uid and reused for every get-code round.
        mCapthaDialog = new SMSCaptchaDialog(activity, uid);
        mUid = uid;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        mPhoneNumberEdit = findViewById(R.id.m4399_sms_verify_phone_number);
        mPhoneNumberEdit.setImeActionLabel(Res.getString(R.string.m4399_action_confirm),
                EditorInfo.IME_ACTION_DONE);

        mSMSCodeEdit = findViewById(R.id.m4399_sms_verify_sms_code);
        mGetCodeView = findViewById(R.id.m4399_sms_verify_code_btn);
        mConfirmBtn = findViewById(R.id.m4399_ope_sms_verify_confirm_btn);
        mDownTimerView = findViewById(R.id.m4399_sms_verify_down_timer_text);
        mProcessor = new SMSVerifyHandler(this);

        // The tip text is fetched asynchronously, and whatever result.data() holds is set into the
        // tips view without checking the result code.
        VerifyTips.requestTips(
                "sdk_captcha_sms",
                new AlListener<String>() {
                    @Override
                    public void onFinished(AlResult<String> result) {
                        setText(R.id.m4399_ope_verify_sms_tips, result.data());
                    }
                });
        InputFilter[] filters1 = {new InputFilter.LengthFilter(PHONE_NUMBER_LENGTH)};
        mPhoneNumberEdit.setFilters(filters1);
        mPhoneNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneNumberEdit.addTextChangedListener(mPhoneNumberWatcher);

        InputFilter[] filters2 = {new InputFilter.LengthFilter(SMS_CODE_LENGTH)};
        mSMSCodeEdit.setFilters(filters2);
        mSMSCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSMSCodeEdit.addTextChangedListener(mSMSCodeWatcher);
        mSMSCodeEdit.setImeActionLabel(Res.getString(R.string.m4399_action_done),
                EditorInfo.IME_ACTION_DONE);

        mGetCodeView.setOnClickListener(this);
        mCapthaDialog.setEventListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Dismissing stops the countdown, closes the captcha dialog, detaches both watchers and
        // hides the progress dialog, so the timer and watchers stop updating views once the dialog
        // is gone.
        setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDownTimer.cancel();
                        mCapthaDialog.dismiss();
                        mSMSCodeEdit.removeTextChangedListener(mSMSCodeWatcher);
                        mPhoneNumberEdit.removeTextChangedListener(mPhoneNumberWatcher);
                        onLoadingDismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.m4399_sms_verify_code_btn) {
            // The server check comes first; the local length check and the captcha dialog only
            // follow from onVerifySuccess.
            mProcessor.verify(mPhoneNumberEdit.getText().toString(), mUid);
        } else if (id == R.id.m4399_ope_sms_verify_confirm_btn) {
            onHandleConfirmClick();
        }
    }

    /**
     * Reached only from onVerifySuccess. The captcha dialog reads the phone number only when its
     * confirm is tapped, so setting it after show still takes effect.
     */
    private void onHandleCodeGetterClick() {
        final String phoneNumber = mPhoneNumberEdit.getText().toString();
        // check phone
        if (phoneNumber.length() != PHONE_NUMBER_LENGTH) {
            ActivityExt.toast(R.string.m4399_ope_verify_sms_phone_number_err_text);
            return;
        }
        mCapthaDialog.show();
        mCapthaDialog.setPhoneNumber(phoneNumber);
    }

    private void onHandleConfirmClick() {
        final String smsCode = mSMSCodeEdit.getText().toString();
        final String phoneNumber = mPhoneNumberEdit.getText().toString();
        // check phone
        if (phoneNumber.length() != PHONE_NUMBER_LENGTH) {
            ActivityExt.toast(R.string.m4399_ope_verify_sms_phone_number_err_text);
            return;
        }
        // check sms code
        if (smsCode.isEmpty()) {
            ActivityExt.toast(R.string.m4399_ope_verify_sms_code_err_text);
            return;
        }
        // verifySMS shows the progress dialog itself through onLoading.
        mProcessor.verifySMS(smsCode, phoneNumber);
    }

    @Override
    public void onVerifyFailure(JSONObject config) {
        if (config != null) {
            final JSONArray array = config.optJSONArray("buttons");
            String name = array != null ? array.optJSONObject(0).optString("name", "") : "";

            // A confirm dialog whose only button closes it and finishes the owner activity; a null
            // config shows nothing.
            final Dialog d = new ConfirmDialog(
                    getOwnerActivity(),
                    new AbsDialog.Builder().positiveButton(
                            name,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getOwnerActivity().finish();
                                }
                            }),
                    config.optString("content"));

            d.show();
        }
    }

    @Override
    public void onVerifySuccess() {
        onHandleCodeGetterClick();
    }

    @Override
    public void onSMSVerifySuccess(RetValue ret) {
        // The progress dialog is hidden here, and the handler calls onLoadingDismiss right after,
        // which then finds nothing showing.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Shows the server message stored under "message" by the handler.
        ActivityExt.toast(ret.get("message"));
        // The result goes to the listener before dismiss, and dismiss then runs the
        // dismiss-listener cleanup.
        mListener.onFinished(new AlResult<>(AlResult.OK, ret));
        dismiss();
    }

    @Override
    public void onSMSVerifyFailure(String errMsg) {
        // A failure leaves the dialog open for another attempt; the handler's onLoadingDismiss
        // hides the progress dialog.
        ActivityExt.toast(errMsg);
    }

    /**
     * Nothing to undo: the countdown has not started, so the get-code button is still visible.
     */
    @Override
    public void onVerifyDialogCancel() {
    }

    @Override
    public void onVerifyDialogConfirm() {
        mDownTimerView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's layout space while the timer text takes its place.
        mGetCodeView.setVisibility(View.INVISIBLE);
        // Cancelling before start resets a countdown that is still running back to its full
        // length.
        mDownTimer.cancel();
        mDownTimer.start();
    }

    @Override
    public void onLoading() {
        // Shown only when not already showing, so repeated onLoading calls do not stack dialogs.
        if (null != mProgressDialog && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onLoadingDismiss() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
