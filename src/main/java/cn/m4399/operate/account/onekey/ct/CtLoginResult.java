/*
 * Parses the JSON string returned by the SDK auth page into a code, a message, a request id and
 * the access and auth codes that CtLoginImpl signs and sends. A code of 0 means success.
 */
package cn.m4399.operate.account.onekey.ct;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private int code;
    private String message;
    private String reqId;
    String accessCode;
    String authCode;
    private String expiredTime;
    private String operatorType;

    /**
     * Starts from code 80101, so an empty string or JSON that fails to parse gives a failed
     * result, and so does a reply with no "result" field. Example:
     * {"result":0,"data":{"accessCode":"a","authCode":"b"}} succeeds with both codes set, while
     * {"result":0} succeeds with both codes null.
     */
    static CtLoginResult fromResult(String result) {
        CtLoginResult self = new CtLoginResult();
        self.code = 80101;
        if (TextUtils.isEmpty(result)) {
            return self;
        }

        try {
            final JSONObject response = new JSONObject(result);

            self.code = response.optInt("result", 80101);
            self.message = response.optString("msg", "");
            self.reqId = response.optString("reqId");

            final JSONObject data = response.optJSONObject("data");
            if (data != null) {
                self.accessCode = data.optString("accessCode", "");
                self.authCode = data.optString("authCode", "");
                self.expiredTime = data.optString("expiredTime", "");
                self.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return self;
    }

    boolean success() {
        return this.code == 0;
    }

    int code() {
        return this.code;
    }

    String message() {
        return this.message;
    }

    @Override
    public String toString() {
        // accessCode is printed under the label accessToken.
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}
