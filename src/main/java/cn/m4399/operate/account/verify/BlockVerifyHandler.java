/*
 * Network side of the block captcha. requestUiModel fetches a BlockModel and keeps it. validate
 * encrypts the slide position and posts it with that model's captcha id. Both report through
 * OnEventView. validate reads model.captchaId, so it must follow a successful requestUiModel.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockVerifyHandler {
    public static final String VERIFY_TYPE = "0";

    static final String ADI_VALIDATE_BLOCK = "https://m.api-host.example/captcha/jigsaw-check.html";
    static final String API_VALIDATE_TOKEN = "https://m.api-host.example/openapiv2/oauth-validateCaptchaToken.html";

    private final OnEventView mView;

    private BlockModel model;

    BlockVerifyHandler(OnEventView view) {
        mView = view;
    }

    /**
     * AES in CBC mode with PKCS5 padding. The key is the 16-byte MD5 digest of a fixed seed, the
     * IV is a fixed string, and the ciphertext is returned as Base64.
     */
    private String encrypt(String clearText) {
        byte[] clearByte = clearText.getBytes();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update("YOUR_AES_KEY_SEED".getBytes("utf-8"));
            byte[] key = messageDigest.digest();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec("79c83220d9974edf".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            clearByte = cipher.doFinal(clearText.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(clearByte, Base64.DEFAULT);
    }

    void requestUiModel(String api) {
        Request.get().api(api).execute(BlockModel.class, new AlListener<BlockModel>() {
            @Override
            public void onFinished(AlResult<BlockModel> response) {
                if (response.success()) {
                    // Keeps the model so a later validate can send its captchaId.
                    model = response.data();
                    mView.onLoadingSuccess(model);
                } else {
                    mView.onLoadingFailure(response.message());
                }
            }
        });
    }

    void validate(int value) {
        // The plaintext is a small JSON object such as {"x":120} holding the reported slide
        // position.
        String data = encrypt(String.format(Locale.getDefault(), "{\"x\":%d}", value));
        // Base64.DEFAULT wraps its output with newlines, which are removed here so the parameter
        // is a single line.
        data = data.replace("\n", "");

        Request.get().api(ADI_VALIDATE_BLOCK)
                .params("refer", "sdk")
                .params("captchaId", model.captchaId)
                .params("v", data)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> response) {
                        // A response code of 100 counts as success. The result carries the
                        // returned token, the captcha id and type "0".
                        if (response.code() == 100) {
                            JSONObject data = response.data().json();
                            RetValue retValue = new RetValue()
                                    .chain("v_token", data.optString("token"))
                                    .chain("captcha_id", model.captchaId)
                                    .chain("type", VERIFY_TYPE);
                            mView.onVerifySuccess(retValue);
                        } else {
                            mView.onVerifyFailure(response.message());
                        }
                    }
                });
    }

    public interface OnEventView {
        void onLoadingFailure(String msg);

        void onLoadingSuccess(BlockModel model);

        void onVerifyFailure(String msg);

        void onVerifySuccess(RetValue data);
    }
}
