/*
 * Holds one pre-login outcome with an absolute deadline; it counts as valid only while its aligned
 * code is 0 and that deadline is still ahead.
 */
package cn.m4399.operate.account.onekey.cm;

import org.json.JSONObject;

class CmPreLoginStatus {
    private final static int TIMEOUT_STATUS_DEFAULT = 120000;

    /**
     * With 80104 as the starting code, a status that was never filled from a response is never
     * valid.
     */
    int resultCode = 80104;
    String resultDesc;
    String operatorType;
    // Actually, it is deadline.
    long expiredAt;
    String traceId;

    static CmPreLoginStatus fromResult(JSONObject result) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        // If anything throws, the fields already set are kept and the partly filled status is
        // still returned.
        try {
            status.resultCode = CmIdProvider.alignCode(
                    result.optInt("resultCode", 80104),
                    80104);
            status.resultDesc = result.optString("desc", "false");
            status.operatorType = result.optString("operatorType", "");
            // scripExpiresIn is added as milliseconds, unlike the token deadline, which is read in
            // seconds; the default 120000 puts the deadline two minutes ahead.
            status.expiredAt = System.currentTimeMillis()
                    + result.optLong("scripExpiresIn", Long.valueOf(TIMEOUT_STATUS_DEFAULT));
            status.traceId = result.optString("traceId", "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    boolean hadPreLogin() {
        return resultCode == 0
                && System.currentTimeMillis() < expiredAt;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc + '\''
                + ", operatorType='" + operatorType + '\''
                + ", traceId='" + traceId + '\''
                + ", expiredAt=" + expiredAt + '}';
    }
}
