/*
 * Makes the two network calls behind the image captcha: fetching a captcha image, and sending the
 * typed code with the phone number. Both post through Request with a body built by OperateProvider
 * for the given uid, and both report results only through the OnEventView given at construction.
 * refreshImage stores the captcha id returned with the image, and verify sends that id next to the
 * code, so verify depends on an earlier successful image load.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class SMSCaptchaHandler {
    private static final String API_GET_SMS_CODE = "https://api.operate.example/openapiv2/oauth-smPhoneSms.html";
    private final OnEventView mView;
    /**
     * Captcha id from the latest successful image load; it stays null until the first one and is
     * overwritten by every later one.
     */
    private String mCaptchaId;

    SMSCaptchaHandler(OnEventView view) {
        mView = view;
    }

    void refreshImage(String uid) {
        Request.post()
                .api("https://api.operate.example/openapiv2/oauth-captcha.html")
                .body(OperateProvider.get().devBodyUseUid(uid))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                // Only status 200 counts as success; any other code goes to
                                // onLoadingImageFailure with the result message.
                                if (result.code() == 200) {
                                    final JSONObject json = result.data().json();
                                    // optString does not throw on a missing key, so a malformed
                                    // reply gives an empty id or image here instead of an
                                    // exception.
                                    mCaptchaId = json.optString("captcha_id");
                                    // The image arrives as Base64 text, is decoded to bytes and
                                    // then to a Bitmap; BitmapFactory returns null for bytes it
                                    // cannot decode, and that null is handed to the view as it is.
                                    byte[] bytes =
                                            Base64.decode(
                                                    json.optString("image"),
                                                    Base64.DEFAULT);
                                    Bitmap bitmap =
                                            BitmapFactory.decodeByteArray(
                                                    bytes,
                                                    0,
                                                    bytes.length);
                                    mView.onLoadingImageSuccess(bitmap);
                                } else {
                                    mView.onLoadingImageFailure(result.message());
                                }
                            }
                        });
    }

    void verify(String captchaCode, String phoneNumber, String uid) {
        // A null code becomes an empty string so the body never carries null for captcha_code.
        if (null == captchaCode || captchaCode.isEmpty()) {
            captchaCode = "";
        }
        // The phone number goes into the body only after ApiProvider.specialBase64Encode has
        // encoded it with a key.
        Request.post()
                .api(API_GET_SMS_CODE)
                .body(
                        OperateProvider.get()
                                .devBodyUseUid(uid)
                                .chain("captcha_id", mCaptchaId)
                                .chain("captcha_code", captchaCode)
                                .chain("phone",
                                        ApiProvider.specialBase64Encode("YOUR_PHONE_ENCODE_KEY", phoneNumber)))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                final int code = result.code();
                                // Each verify ends in exactly one of three callbacks: success, the
                                // phone-number error, or a code failure carrying the server
                                // message.
                                if (code == 200) {
                                    mView.onVerifyCodeSuccess();
                                } else if (code == 10211) {
                                    mView.onPhoneNumberError(
                                            Res.getString(
                                                    R.string
                                                            .m4399_ope_verify_sms_phone_number_err_text));
                                } else {
                                    mView.onVerifyCodeFailure(result.message());
                                }
                            }
                        });
    }

    public interface OnEventView {
        void onLoadingImageSuccess(Bitmap bitmap);

        void onLoadingImageFailure(String errMsg);

        void onVerifyCodeSuccess();

        void onVerifyCodeFailure(String errMsg);

        void onPhoneNumberError(String errMsg);
    }
}
