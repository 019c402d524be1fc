/*
 * Makes the network calls for the phone-number form: a check of the phone number before the
 * captcha step, and the validation of the SMS code. Both encode the number with
 * ApiProvider.specialBase64Encode and report only through the OnEventView passed in. verifySMS
 * brackets its request with onLoading and onLoadingDismiss. verify shows no loading state and
 * handles a network error itself with a toast.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class SMSVerifyHandler {
    private static final String API_VALIDATE_SMS =
            "https://api.operate.example/openapiv2/oauth-doPhoneValidate.html";
    /**
     * Marks results of this SMS flow with type "1" in the RetValue; SmVerifyDialog uses "2".
     */
    private static final String VERIFY_TYPE = "1";
    private final OnEventView mView;

    SMSVerifyHandler(OnEventView view) {
        mView = view;
    }

    void verifySMS(String smsCode, String phoneNumber) {
        mView.onLoading();
        // This body comes from devBody without a uid, unlike verify, which uses devBodyUseUid.
        ChainedMap<String, String> body =
                OperateProvider.get().devBody()
                        .chain("phone",
                                ApiProvider.specialBase64Encode("YOUR_PHONE_ENCODE_KEY", phoneNumber))
                        .chain("sms_code", smsCode);
        Request.post()
                .api(API_VALIDATE_SMS)
                .body(body)
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                if (result.code() == 200) {
                                    // The listener gets the plain phone number, the code, the type
                                    // and the server message, not the encoded number sent in the
                                    // body.
                                    RetValue ret =
                                            new RetValue()
                                                    .chain("phone", phoneNumber)
                                                    .chain("sms_code", smsCode)
                                                    .chain("type", VERIFY_TYPE)
                                                    .chain(
                                                            "message",
                                                            result.message());
                                    mView.onSMSVerifySuccess(ret);
                                } else {
                                    mView.onSMSVerifyFailure(result.message());
                                }
                                // Runs after either branch, so the loading state ends whatever the
                                // outcome.
                                mView.onLoadingDismiss();
                            }
                        });
    }

    void verify(String phoneNumber, String uid) {
        Request.post()
                .api("https://api.operate.example/openapiv2/oauth-captcha.html")
                .body(
                        OperateProvider.get()
                                .devBodyUseUid(uid)
                                .chain(
                                        "phone",
                                        ApiProvider.specialBase64Encode(
                                                "YOUR_PHONE_ENCODE_KEY",
                                                phoneNumber)))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                // Three outcomes: 200 moves on to the captcha step, a network
                                // error only shows a toast, and any other code passes the reply's
                                // "config" object to the view.
                                if (result.code() == 200) {
                                    mView.onVerifySuccess();
                                } else if (result.isNetworkError()) {
                                    ActivityExt.toast(
                                            R.string.m4399_network_error_no_connection);
                                } else {
                                    // optJSONObject returns null when the reply has no config, and
                                    // the dialog then shows nothing.
                                    mView.onVerifyFailure(
                                            result.data().json().optJSONObject("config"));
                                }
                            }
                        });
    }

    public interface OnEventView {
        void onVerifyFailure(JSONObject config);

        void onVerifySuccess();

        void onSMSVerifySuccess(RetValue ret);

        void onSMSVerifyFailure(String errMsg);

        void onLoading();

        void onLoadingDismiss();
    }
}
