/*
 * Turns Tencent login errors and verification results into one value: an int code, a success flag
 * and string fields. These fields are sent to the server and logged as events. from3rdError and
 * from3rdResult build results from Tencent outcomes, and OK marks a successful login.
 * onRemoteSuccess lets a server confirmation override a local failure. message() builds the text
 * handed to FvCallback.
 */
package cn.m4399.operate.fv.port.main;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.fv.port.api.FvCode;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class FvResult implements FvCode {
    public int code;
    private boolean success;
    public String liveRate;
    public String similarity;
    public String errorDomain;
    public String errorCode;
    public String errorDesc;
    public String errorReason;

    /**
     * Code 0 with success set; ApiFaceVerifier passes it as the login-success result.
     */
    static FvResult OK = new FvResult(0, true);

    /**
     * Each string starts as "", so reports and maps carry "" rather than null for fields a factory
     * leaves unset.
     */
    private FvResult() {
        liveRate = "";
        similarity = "";
        errorDomain = "";
        errorCode = "";
        errorDesc = "";
        errorReason = "";
    }

    private FvResult(int code, boolean success) {
        this();
        this.code = code;
        this.success = success;
    }

    /**
     * True only when both domain and code are non-empty.
     */
    boolean hasExplicitError() {
        return !TextUtils.isEmpty(errorDomain) && !TextUtils.isEmpty(errorCode);
    }

    /**
     * Joins the non-empty error fields with colons in the order domain, code, desc, reason. For
     * example, domain "D", code "5", an empty desc and reason "R" give "D:5:R". A successful
     * result yields "OK".
     */
    public String message() {
        if (success) {
            return "OK";
        }

        String[] messages = new String[]{
                errorDomain, errorCode, errorDesc, errorReason,
        };
        StringBuilder result = new StringBuilder();
        for (String msg : messages) {
            if (!TextUtils.isEmpty(msg)) {
                if (result.length() != 0) {
                    result.append(":");
                }
                result.append(msg);
            }
        }
        return result.toString();
    }

    /**
     * Only code, success and errorDesc change. The other error fields keep their values and still
     * appear in toMap, though message() returns "OK" from now on.
     */
    public void onRemoteSuccess() {
        //back(server)验证成功
        code = 200;
        success = true;
        errorDesc = "";
    }

    public boolean success() {
        return success;
    }

    static FvResult from3rdError(WbFaceError error) {
        FvResult result = new FvResult();
        result.success = false;
        if (error != null) {
            result.errorDomain = error.getDomain();
            result.errorCode = error.getCode();
            result.errorDesc = error.getDesc();
            result.errorReason = error.getReason();
            // Fallback for a non-numeric code: "1001" replaces it with 1001, while "abc" or null
            // keeps 421.
            result.code = FAILED_3RD_RESULT;
            try {
                result.code = Integer.parseInt(error.getCode());
            } catch (Throwable ignore) {
            }
        } else {
            // A missing error is reported as 422 with a localized fallback description.
            result.code = FAILED_3RD_DUMMY;
            result.errorDesc = Res.getString(R.string.fv_error_3rd_dummy);
        }

        return result;
    }

    static FvResult from3rdResult(WbFaceVerifyResult result) {
        FvResult fvr = new FvResult();
        if (result == null) {
            fvr.success = false;
            fvr.code = FAILED_3RD_DUMMY;
            fvr.errorDesc = Res.getString(R.string.fv_error_3rd_dummy);
        } else if (!result.isSuccess()) {
            // A failed verification goes through the same conversion as a login error, so a null
            // error there also yields 422.
            return from3rdError(result.getError());
        } else {
            //face verify success
            fvr.code = SUCCESS;
            fvr.success = true;
            // Only a successful verification carries the live rate and similarity.
            fvr.liveRate = result.getLiveRate();
            fvr.similarity = result.getSimilarity();
        }
        return fvr;
    }

    /**
     * FvLifecycle attaches this map to login and verify-end events; isSuccess is written as "true"
     * or "false".
     */
    public ChainedMap<String, String> toMap() {
        return new ChainedMap<String, String>()
                .chain("isSuccess", String.valueOf(success))
                .chain("liveRate", liveRate)
                .chain("similarity", similarity)
                .chain("errorDomain", errorDomain)
                .chain("errorCode", errorCode)
                .chain("errorDesc", errorDesc)
                .chain("errorReason", errorReason);
    }

    @Override
    public String toString() {
        return "FvResult{"
                + "code=" + code
                + ", success=" + success
                + ", liveRate='" + liveRate + '\''
                + ", similarity='" + similarity + '\''
                + ", errorDomain='" + errorDomain + '\''
                + ", errorCode='" + errorCode + '\''
                + ", errorDesc='" + errorDesc + '\''
                + ", errorReason='" + errorReason + '\''
                + '}';
    }
}
