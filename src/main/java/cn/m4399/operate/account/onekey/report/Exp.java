/*
 * Collects report fields into a JSONObject through chained calls. build then adds SDK, app and
 * device sections and wraps everything with a timestamp. Each setter catches JSONException and
 * returns this, so a failed put skips that field rather than breaking the chain. CrashReport uses
 * it for crash records, and the other subject constants name further report kinds.
 */
package cn.m4399.operate.account.onekey.report;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.security.Hex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常、服务支撑方报错、和 SDK 流程消息通用的参数。
 */
public class Exp {

    public static final String SUBJECT_CRASH = "crash";
    public static final String SUBJECT_PRE_LOGIN = "pre_login";
    public static final String SUBJECT_CHECK_PHONE = "check_phone";
    public static final String SUBJECT_LOGIN = "3rd_login";

    private final JSONObject exp;

    public Exp() {
        exp = new JSONObject();
    }

    public Exp subject(String subject) {
        putString("subject", subject);
        return this;
    }

    /**
     * The carrier is derived from the signature through MNC, and mnc_prev holds the signature's
     * bytes hex-encoded. build later adds mnc_now, encoded the same way from the current MNC
     * value.
     */
    public Exp provider(String orig, String version, String signature, String appId) {
        try {
            exp.put("p3rdInfo", new JSONObject()
                    .put("name", orig)
                    .put("version", version)
                    .put("appId", appId)
                    .put("carrier", MNC.mnType(signature))
                    .put("mnc_prev", String.valueOf(Hex.encodeHex(signature.getBytes())))
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * {@link #putString(String, String)} 只支持存入文本信息，如果想存入对象，请使用该方法，
     * 但是对于数组或者 JSONObject 内部的对象，仍旧只是 JSONObject 或者转换为字符串存入。
     */
    public Exp putObject(String key, Object value) {
        // Null becomes an empty string, a JSONObject is stored as it is, and a String is parsed as
        // JSON, e.g. {"a":1} becomes a nested object. Any other value is stored as its string
        // form. A string that fails to parse, such as abc, falls back to being stored as text in
        // the catch.
        try {
            if (value == null) {
                exp.put(key, "");
            } else if (value instanceof JSONObject) {
                exp.put(key, value);
            } else if (value instanceof String) {
                exp.put(key, new JSONObject(String.valueOf(value)));
            } else {
                exp.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                exp.put(key, String.valueOf(value));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return this;
    }

    public Exp putString(String key, String desc) {
        // An empty key or a null value is ignored, which leaves any earlier value for that key in
        // place.
        if (!TextUtils.isEmpty(key) && desc != null) {
            try {
                exp.put(key, desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public Exp result(AlResult<?> result) {
        try {
            // Data is stored as its string form, so null data becomes "null". org.json drops the
            // message key when message() is null.
            JSONObject obj = new JSONObject()
                    .put("code", result.code())
                    .put("success", result.success())
                    .put("message", result.message())
                    .put("data", String.valueOf(result.data()));
            exp.put("result", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Mutates the shared exp object before wrapping it, so calling build twice replaces the sdk,
     * app and device sections with fresh values. The result looks like {"ts":..., "kv":{...}}, or
     * is an empty object if a put fails.
     */
    public JSONObject build() {
        PackageInfo packageInfo = App.packageInfo(AlContext.appContext().getPackageName());
        try {
            exp.put("sdk", new JSONObject()
                    .put("versionName", "2.9.0")
                    .put("versionCode", 100)
            ).put("app", new JSONObject()
                    .put("clientId", LoginContext.get().clientId())
                    .put("pkgName", packageInfo.packageName)
                    .put("versionName", packageInfo.versionName)
                    .put("versionCode", packageInfo.versionCode)
            ).put("device", new JSONObject()
                    .put("platform", "Android")
                    .put("model", Device.Model)
                    .put("version", Device.SystemVersion)
                    .put("apiLevel", Device.SDK_INT)
                    .put("carrier", mnType())
                    .put("mnc_now", String.valueOf(Hex.encodeHex(MNC.value().getBytes())))
            );

            return new JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("kv", exp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Lowercases the current carrier's enum name and maps it through MNC.MajorTypes, defaulting to
     * unknown.
     */
    private static String mnType() {
        String carrier = MNC.current().name().toLowerCase();
        return MNC.MajorTypes.opt(carrier, "unknown");
    }
}
