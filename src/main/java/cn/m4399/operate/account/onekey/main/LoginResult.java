/*
 * Response model for the token-exchange request, read in two steps. isSuccess records the server
 * code and decides success; parse then fills either the tokens (code 100) or the masked phone and
 * account candidates (code 100001).
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.account.onekey.api.AccountCandidate;
import cn.m4399.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResult implements ResponseModel {

    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    final List<AccountCandidate> candidates = new ArrayList<>();
    /**
     * Desensitized phone number
     */
    String desensitizedPhone;
    private int code;

    public String accessToken() {
        return accessToken;
    }

    @Override
    public boolean isSuccess(int status, JSONObject root) {
        // The code is kept in a field because parse branches on it, so parse depends on isSuccess
        // having run on the same response.
        code = root.optInt("code");
        // All three conditions must hold: HTTP 200, code 100 or 100001, and a non-null result. For
        // example, status 200 with code 100001 and a result object passes.
        return HttpURLConnection.HTTP_OK == status
                && (100 == code || 100001 == code)
                && !root.isNull("result");
    }

    @Override
    public void parse(JSONObject result) {
        if (code == 100) {
            uid = result.optString("uid");
            accessToken = result.optString("accessToken");
            refreshToken = result.optString("refreshToken");
            // "register" is 0 or 1 from server, we change to true or false.
            register = result.optInt("register", 0) == 1;
        } else {
            // Reached for code 100001 when isSuccess ran first; a missing phone falls back to the
            // fully masked placeholder.
            desensitizedPhone = result.optString("phone", "1**********");

            JSONArray data = result.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); ++i) {
                    JSONObject item = data.optJSONObject(i);
                    // Non-object entries are skipped, so candidates can be shorter than data.
                    if (item != null) {
                        AccountCandidate candidate = new AccountCandidate(
                                item.optString("uid"),
                                item.optString("username"),
                                item.optString("nick"),
                                item.optString("loginTime"),
                                item.optString("sface")
                        );
                        candidates.add(candidate);
                    }
                }
            }
        }
    }

    public String refreshToken() {
        return refreshToken;
    }

    public boolean register() {
        return register;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }

    public String uid() {
        return uid;
    }
}
