/*
 * Holds one pre-login result parsed from the SDK's JSON reply and decides whether it can still be
 * used. A new instance, with code 80104 and no expiry, counts as not pre-logged-in, and the
 * provider relies on this when it resets its state.
 */
package cn.m4399.operate.account.onekey.ct;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

class CtPreLoginStatus {
    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    /**
     * An empty or unparsable reply keeps code 80104; code -10008 swaps the reply's message for a
     * local one. Any exception is caught and leaves whatever fields were already set.
     */
    static CtPreLoginStatus fromResult(String result) {
        CtPreLoginStatus self = new CtPreLoginStatus();
        if (TextUtils.isEmpty(result)) {
            return self;
        }

        try {
            final JSONObject response = new JSONObject(result);
            self.code = response.optInt("result", 80104);
            self.message = response.optString("msg", "");
            // error -10008: request count over limit
            if (self.code == -10008) {
                self.message = Res.getString(R.string.m4399_login_error_over_limit);
            }

            final JSONObject data = response.optJSONObject("data");
            if (data != null) {
                self.accessCode = data.optString("accessCode");
                self.expiredTime = data.optLong("expiredTime");
                self.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return self;
    }

    boolean hadPreLogin() {
        // Valid only while the code is 0 and the current epoch milliseconds are below expiredTime.
        // A reply without a data object leaves expiredTime at 0, so that status is never valid.
        // Example: code 0 with expiredTime one minute ahead stays valid for that minute.
        return this.code == 0 && System.currentTimeMillis() < this.expiredTime;
    }

    /**
     * Falls back to the not-pre-logged-in text for 80104, and to a fixed English string for any
     * other code that has no message.
     */
    String message() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        if (code == 80104) {
            return Res.getString(R.string.ct_account_error_not_pre_login);
        }

        return "Unknown error";
    }

    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
