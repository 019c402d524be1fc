/*
 * Stand-in for the Tencent cloud face verification SDK (not served by any registry). initSdk
 * logs in when the bundle's "inputData" holds every required value and fails with a params error
 * otherwise; startWbFaceVerifySdk has no camera to use, so it reports a pass whose scores are
 * derived from the face id and user id it was given. Listeners are called on the main looper.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;
import java.util.Locale;

public class WbCloudFaceVerifySdk {
    public static final String INPUT_DATA = "inputData";

    private static WbCloudFaceVerifySdk sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private InputData mInput;

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (sInstance == null) {
            sInstance = new WbCloudFaceVerifySdk();
        }
        return sInstance;
    }

    public void initSdk(Activity activity, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        Serializable value = data != null ? data.getSerializable(INPUT_DATA) : null;
        InputData input = value instanceof InputData ? (InputData) value : null;
        final String missing = input == null ? INPUT_DATA : input.missing();
        mInput = missing == null ? input : null;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (missing == null) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(new WbFaceError(WbFaceError.DOMAIN_PARAMS,
                            WbFaceError.CODE_INPUT_MISSING, "input parameter missing", missing));
                }
            }
        });
    }

    /**
     * The activity argument is unused here, since no verification screen is opened; the Tencent
     * SDK starts its own camera-based verification from it.
     */
    public void startWbFaceVerifySdk(Activity activity, final WbCloudFaceVerifyResultListener listener) {
        final InputData input = mInput;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (input == null) {
                    listener.onFinish(new WbFaceVerifyResult(false, "", "", new WbFaceError(
                            WbFaceError.DOMAIN_PROCESS, WbFaceError.CODE_NOT_LOGGED_IN,
                            "not logged in", "initSdk has not succeeded")));
                } else {
                    // The scores come from a hash of faceId and openApiUserId, not from a live
                    // camera session as in the Tencent SDK. So the same ids always give the same
                    // pair, liveRate always falls in 90.00 to 99.99 (h % 1000 / 100.0 adds 0 to
                    // 9.99), and similarity always falls in 80.00 to 99.99 (h / 1000 % 2000 /
                    // 100.0 adds 0 to 19.99).
                    int h = (input.faceId + ":" + input.openApiUserId).hashCode() & 0x7fffffff;
                    listener.onFinish(new WbFaceVerifyResult(true,
                            String.format(Locale.US, "%.2f", 90 + h % 1000 / 100.0),
                            String.format(Locale.US, "%.2f", 80 + h / 1000 % 2000 / 100.0), null));
                }
            }
        });
    }

    public void release() {
        mInput = null;
    }

    public static class InputData implements Serializable {
        public final String faceId;
        public final String agreementNo;
        public final String openApiAppId;
        public final String openApiAppVersion;
        public final String openApiNonce;
        public final String openApiUserId;
        public final String openApiSign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }

        /** The name of the first required value that is missing, or null. */
        String missing() {
            String[][] required = {
                    {"faceId", faceId}, {"agreementNo", agreementNo}, {"openApiAppId", openApiAppId},
                    {"openApiNonce", openApiNonce}, {"openApiUserId", openApiUserId},
                    {"openApiSign", openApiSign}, {"keyLicence", keyLicence},
            };
            for (String[] value : required) {
                if (TextUtils.isEmpty(value[1])) {
                    return value[0];
                }
            }
            return verifyMode == null ? "verifyMode" : null;
        }
    }
}
