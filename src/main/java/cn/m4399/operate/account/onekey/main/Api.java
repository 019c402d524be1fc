/*
 * Holds the one-key login server settings: it resolves the configured domain, builds passport URLs
 * under that domain, and signs request parameters with an MD5 digest.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.security.Sign;

public class Api {
    private static final String Domain_Product = "";
    private static final String SECRET = "";

    public static final int SEV_SUCCESS = 100;
    public static final int SEV_NEW_PHONE = 104;

    static String domain() {
        return PublicSetting.get(Domain_Product, "");
    }

    static String passport(String api) {
        return String.format("", domain(), api);
    }

    /**
     * Joins the parameters in the given order with no separator, then appends the secret and
     * hashes the result, so reordering the arguments changes the signature.
     */
    public static String sign(String... params) {
        StringBuilder plain = new StringBuilder();

        for (String key : params) plain.append(key);
        plain.append(SECRET);

        return Sign.md5(plain.toString());
    }
}
