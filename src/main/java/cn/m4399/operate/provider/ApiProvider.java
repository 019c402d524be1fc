/*
 * Holds the pay gateway address and two helpers for request bodies. The address is chosen per
 * process from the stored server environment. One helper masks a value with XOR and Base64, and
 * the other adds a timestamped MD5 signature over the sorted params. API_PAY points to release
 * until initPayApiEnv runs, so a test or lct environment needs that call first.
 */
package cn.m4399.operate.provider;

import android.net.Uri;
import android.util.Base64;

import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.security.Sign;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pay API address per server environment, and the encoding and signing helpers of request bodies.
 */
public class ApiProvider {
    private static final String API_PAY_RELEASE = "https://pay.example/v3/netpay/sdk.html";
    private static final String API_PAY_TEST = "https://ot-pay.example/v3/netpay/sdk.html";
    private static final String API_PAY_LCT = "https://lct-pay.example/v3/netpay/sdk.html";

    /**
     * The pay gateway; actions are chosen by the "ac" parameter. Valid after initPayApiEnv().
     */
    public static String API_PAY = API_PAY_RELEASE;

    /**
     * Picks the pay gateway of the server environment kept in the public settings (1 test, 2 lct,
     * anything else release), the same key that chooses the User-Agent environment.
     */
    public static void initPayApiEnv() {
        // The default is 0, so an unset key selects release.
        int serverEnv = PublicSetting.get("server_environment_key", 0);
        if (serverEnv == 1) {
            API_PAY = API_PAY_TEST;
        } else if (serverEnv == 2) {
            API_PAY = API_PAY_LCT;
        } else {
            API_PAY = API_PAY_RELEASE;
        }
    }

    /**
     * Masks a sensitive value: its UTF-8 bytes are XOR-ed with the key, cycling over it, then
     * Base64-encoded without line breaks. Applying the same XOR to the decoded bytes restores it.
     */
    public static String specialBase64Encode(String key, String value) {
        // The key bytes use the platform default charset, while the value bytes use UTF-8.
        byte[] k = key.getBytes();
        byte[] v;
        try {
            v = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            v = value.getBytes();
        }

        // Example: key "ab" and value "xyz" XOR x with a, y with b and z with a again, since i % 2
        // runs 0, 1, 0.
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) (v[i] ^ k[i % k.length]);
        }
        return Base64.encodeToString(v, Base64.NO_WRAP);
    }

    /**
     * Adds "time" (seconds) and "sign" to the params and returns them. The sign is the MD5 of
     * "path&time&secret&k1=v1&k2=v2..." with the lower-cased path of the API and the params sorted
     * by key.
     */
    public static Map<String, String> withSign(String api, Map<String, String> params,
            String secret) {
        // Integer division drops the milliseconds, so calls within the same second get the same
        // time.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String path = Uri.parse(api).getPath();

        // A null path signs with an empty prefix; a non-null path is lower-cased, so /V3/Pay and
        // /v3/pay sign the same.
        StringBuilder plain = new StringBuilder(path == null ? "" : path.toLowerCase());
        plain.append("&").append(time).append("&").append(secret);
        List<String> keys = new ArrayList<>(params.keySet());
        // Example: params {b=2, a=1}, path /v3/x, time 100 and secret s give
        // "/v3/x&100&s&a=1&b=2"; a null value appends the text null.
        Collections.sort(keys);
        for (String key : keys) {
            plain.append("&").append(key).append("=").append(params.get(key));
        }

        // time and sign are added only after the plain text is built, so neither one is signed.
        // The map passed in is changed in place and also returned.
        params.put("time", time);
        params.put("sign", Sign.md5(plain.toString()));
        return params;
    }
}
