/*
 * Stand-in for the Tencent cloud face verification SDK (not served by any registry): why a login
 * or a verification failed. Codes are numeric strings.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceError {
    public static final String DOMAIN_PARAMS = "WBFaceErrorDomainParams";
    public static final String DOMAIN_PROCESS = "WBFaceErrorDomainNativeProcess";
    public static final String CODE_INPUT_MISSING = "11000";
    public static final String CODE_NOT_LOGGED_IN = "41000";

    private final String domain;
    private final String code;
    private final String desc;
    private final String reason;

    public WbFaceError(String domain, String code, String desc, String reason) {
        this.domain = domain;
        this.code = code;
        this.desc = desc;
        this.reason = reason;
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "WbFaceError{domain='" + domain + "', code='" + code + "', desc='" + desc
                + "', reason='" + reason + "'}";
    }
}
