/*
 * Holds the outcome of one SDK token request: fromResult parses the SDK's JSON reply into code,
 * message, sequence and the nested resultData fields. hadPreLogin tells whether that outcome can
 * still be used. toJSON, toStatus and toString turn it into an error-report payload, the shared
 * PreLoginStatus and a log string.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

class CuPreLoginStatus {
    private static final int TIMEOUT_ACCESS_CODE = 180;

    /**
     * Stays 80104 until a reply is parsed or a result is copied in, so an instance from the no-arg
     * constructor never counts as pre-logged in.
     */
    int resultCode = 80104;
    String resultMsg;

    int operator;
    String resFakeMobile;
    String resAccessCode;
    long resExp;
    String seq;
    boolean newPhoneNo;

    CuPreLoginStatus() {
    }

    /**
     * Copies only code and message from a request result, so token fields stay null and resExp
     * stays 0.
     */
    CuPreLoginStatus(AlResult<?> result) {
        resultCode = result.code();
        resultMsg = result.message();
    }

    static CuPreLoginStatus fromResult(String result) {
        CuPreLoginStatus cuPreLoginStatus = new CuPreLoginStatus();
        try {
            JSONObject resultJSON = new JSONObject(result);
            // optInt yields 0 when resultCode is absent, and the success value 100 is also mapped
            // to 0 below.
            cuPreLoginStatus.resultCode = resultJSON.optInt("resultCode");
            // The SDK reports success as 100
            if (100 == cuPreLoginStatus.resultCode) {
                cuPreLoginStatus.resultCode = 0;
            }
            cuPreLoginStatus.resultMsg = resultJSON.optString("resultMsg");
            cuPreLoginStatus.seq = resultJSON.optString("seq");

            JSONObject result_data = resultJSON.optJSONObject("resultData");
            if (null != result_data) {
                cuPreLoginStatus.resAccessCode = result_data.optString("accessCode");
                cuPreLoginStatus.resFakeMobile = result_data.optString("fakeMobile");
                // Falls back to 180 only when exp is absent from resultData.
                cuPreLoginStatus.resExp = result_data.optLong("exp", TIMEOUT_ACCESS_CODE);
                cuPreLoginStatus.operator = result_data.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that is not a JSON object ends up with code 185 and a localized parse-error
            // message instead of throwing.
            cuPreLoginStatus.resultCode = 185;
            cuPreLoginStatus.resultMsg = Res.getString(R.string.m4399_network_error_parse);
        }
        return cuPreLoginStatus;
    }

    boolean hadPreLogin() {
        // resExp is compared with the current epoch milliseconds, so the status is usable only
        // while the code is 0 and that instant has not passed.
        return resultCode == 0 && System.currentTimeMillis() < resExp;
    }

    String toJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            jsonObject.putOpt("code", resultCode);
            jsonObject.putOpt("msg", resultMsg);
            jsonObject.putOpt("seq", seq);

            // putOpt skips null values, so any token string that was never set is left out of the
            // nested response object.
            response.putOpt("fakeMobile", resFakeMobile);
            response.putOpt("accessCode", resAccessCode);
            response.putOpt("exp", resExp);

            jsonObject.putOpt("response", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    PreLoginStatus toStatus() {
        // Map the SDK operator value to the carrier index
        int carrier = operator == 1 ? 0 : operator == 2 ? 2 : operator == 3 ? 1 : 3;
        return new PreLoginStatus(resultCode, carrier, 1, resFakeMobile, newPhoneNo);
    }

    @Override
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + resFakeMobile + '\'' +
                ", resAccessCode='" + resAccessCode + '\'' +
                ", resExp=" + resExp +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
