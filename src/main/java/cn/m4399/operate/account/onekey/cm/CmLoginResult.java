/*
 * Parses the token callback JSON into a result whose code has been aligned by CmIdProvider, where
 * 0 means success and two codes mark network trouble.
 */
package cn.m4399.operate.account.onekey.cm;

import org.json.JSONObject;

public class CmLoginResult {
    private final static int NETWORK_MISS = 102101;
    private final static int NETWORK_ABNORMAL = 102102;
    private final static int TIMEOUT_TOKEN_DEFAULT = 120;

    int resultCode;
    String resultDesc;
    String authType;
    String authTypeDes;
    String token;
    String traceId;

    // Actually, it is deadline.
    long expiredAt;

    static CmLoginResult fromResult(JSONObject result) {
        CmLoginResult loginResult = new CmLoginResult();

        // A missing resultCode defaults to 3, and a raw 0 is also mapped to 3, so only a raw
        // 103000 yields success.
        loginResult.resultCode = CmIdProvider.alignCode(
                result.optInt("resultCode", 3), 3);
        loginResult.resultDesc = result.optString("desc", "");
        loginResult.authType = result.optString("authType");
        loginResult.authTypeDes = result.optString("authTypeDes");
        loginResult.token = result.optString("token");
        loginResult.traceId = result.optString("traceId");
        loginResult.authType = result.optString("0");

        long now = System.currentTimeMillis();
        // tokenExpiresIn is read as seconds and turned into an absolute deadline in milliseconds;
        // without it the default 120 gives now + 120000 ms.
        loginResult.expiredAt =
                1000 * result.optLong("tokenExpiresIn",
                        Long.valueOf(TIMEOUT_TOKEN_DEFAULT)) + now;
        return loginResult;
    }

    public boolean isNetworkIssue() {
        return resultCode == NETWORK_ABNORMAL || resultCode == NETWORK_MISS;
    }

    public boolean success() {
        return resultCode == 0;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc + '\''
                + ", authType='" + authType + '\''
                + ", authTypeDes='" + authTypeDes + '\''
                + ", token='" + token + '\''
                + ", traceId='" + traceId + '\''
                + ", expiredAt=" + expiredAt + '}';
    }
}
