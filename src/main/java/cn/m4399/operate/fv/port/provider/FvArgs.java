/*
 * Holds the arguments for one face verify session, filled from a server response and turned into
 * the forms the verify SDK and callers need. The network layer calls isSuccess first, which stores
 * the response code, and then parse, which branches on that stored code. A 200 response fills the
 * session fields and the verify mode, while a 201 response fills only isSuccess. After parsing,
 * toInputData and toBundle build what is handed to WbCloudFaceVerifySdk, toMap exposes the same
 * fields as strings, and checkValidity tells whether the required ones arrived.
 */
package cn.m4399.operate.fv.port.provider;

import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.fv.port.api.FvOptions;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FvArgs implements ResponseModel {
    /**
     * Public and mutable; each new instance copies its current value into verifyMode when it is
     * constructed, so changing it affects only instances created afterwards.
     */
    public static FaceVerifyStatus.Mode DefaultMode = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public String keyLicence;

    /**
     * Set by isSuccess and read by parse; it stays 0 if parse runs without isSuccess, and then
     * parse fills nothing.
     */
    public int code;
    private FaceVerifyStatus.Mode verifyMode = DefaultMode;
    /**
     * Filled only for a 201 response; it stays 0 for a 200 response or when the key is missing.
     */
    public int isSuccess;

    /**
     * openApiAppVersion and openApiNonce are not checked, so they may be empty while this still
     * returns true; a null field counts as empty.
     */
    public boolean checkValidity() {
        return !TextUtils.isEmpty(faceId) &&
                !TextUtils.isEmpty(agreementNo) &&
                !TextUtils.isEmpty(openApiAppId) &&
                !TextUtils.isEmpty(openApiUserId) &&
                !TextUtils.isEmpty(openApiSign) &&
                !TextUtils.isEmpty(keyLicence);
    }

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        // optInt gives 0 when code is absent or not a number, which matches neither branch below
        // and so reports failure.
        this.code = response.optInt("code");
        // A 200 response counts as success only when JSONLint finds result and its faceId and
        // agreementNo present and non-empty.
        if (this.code == 200) {
            return new JSONLint().
                    notEmpty("result").
                    notEmpty("result", "faceId").
                    notEmpty("result", "agreementNo").
                    on(response);
        }
        // A 201 response is accepted without any content check.
        return code == 201;
    }

    @Override
    public void parse(JSONObject response) {
        if (this.code == 200) {
            this.faceId = response.optString("faceId");
            this.agreementNo = response.optString("agreementNo");
            this.openApiAppId = response.optString("openApiAppId");
            this.openApiAppVersion = response.optString("openApiAppVersion");
            this.openApiNonce = response.optString("openApiNonce");
            this.openApiUserId = response.optString("openApiUserId");
            this.openApiSign = response.optString("openApiSign");
            // Falls back to GRADE when verifyMode is absent; an empty value or a name matching no
            // Mode constant makes valueOf throw IllegalArgumentException.
            this.verifyMode = FaceVerifyStatus.Mode.valueOf(
                    response.optString("verifyMode", "GRADE"));
            this.keyLicence = response.optString("keyLicence");
        } else if (this.code == 201) {
            this.isSuccess = response.optInt("isSuccess");
        }
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(faceId, agreementNo, openApiAppId,
                openApiAppVersion, openApiNonce, openApiUserId, openApiSign,
                verifyMode, keyLicence);
    }

    /**
     * String fields that parse did not fill stay null here, while isSuccess always appears as a
     * number string such as "0".
     */
    public ChainedMap<String, String> toMap() {
        return new ChainedMap<String, String>().
                chain("faceId", this.faceId).
                chain("agreementNo", this.agreementNo).
                chain("openApiAppId", this.openApiAppId).
                chain("openApiAppVersion", this.openApiAppVersion).
                chain("openApiNonce", this.openApiNonce).
                chain("openApiUserId", this.openApiUserId).
                chain("openApiSign", this.openApiSign).
                chain("verifyMode", String.valueOf(this.verifyMode)).
                chain("keyLicence", this.keyLicence).
                chain("isSuccess", String.valueOf(this.isSuccess));
    }

    /**
     * options must not be null; the SDK's own result pages are switched off, and language, color,
     * video and voice settings come from options.
     */
    public Bundle toBundle(FvOptions options) {
        Bundle extras = new Bundle();
        extras.putSerializable("inputData", this.toInputData());

        // 界面体验
        extras.putString("WBFaceVerifyLanguage", options.language);
        extras.putBoolean("showSuccessPage", false);
        extras.putBoolean("showFailPage", false);
        extras.putString("colorMode", options.color);
        // 流程体验
        extras.putBoolean("videoUpload", options.isRecordVideo);
        extras.putBoolean("playVoice", options.isPlayVoice);
        // 配置体验
        extras.putString("customerLongTip", "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        extras.putString("compareType", "idCard");
        extras.putBoolean("isEnableLog", false);
        return extras;
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
