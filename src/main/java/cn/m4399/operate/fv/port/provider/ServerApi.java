/*
 * Builds the shared request body that describes the SDK, the host app and the device, and computes
 * the short request signature used by the order check. genBody runs once per initialize, and
 * FvProvider copies its result for each request. genSign must be given the body before sign and
 * time are added to it. main prints a computed sign beside an expected one so the two can be
 * compared by eye.
 */
package cn.m4399.operate.fv.port.provider;

import android.content.pm.PackageInfo;

import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.security.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

public class ServerApi {
    /**
     * Base address; the relative API paths are appended to it, while only the relative path enters
     * the signature.
     */
    public static final String FV_DOMAIN = "https://service.fv-api.example/facedetector";
    public static final int SUCCESS = 200;

    /**
     * The sdk, app and device sections are each built in their own try block, so a failure drops
     * only that key from the body and the method never throws.
     */
    public static ChainedMap<String, String> genBody(String appId, String group, String packageName) {
        ChainedMap<String, String> body = new ChainedMap<>();
        // "sdk":
        // -versionName
        // -versionCode
        try {
            JSONStringer appJSON = new JSONStringer().object()
                    .key("versionName").value("1.0.1-SNAPSHOT")
                    .key("versionCode").value(8L).endObject();
            body.chain("sdk", appJSON.toString());
        } catch (Exception ignored) {
        }
        // "app":
        // -appid
        // -group
        // -pkgName
        // -versionName
        // -versionCode
        try {
            JSONStringer appJSON = new JSONStringer().object();
            PackageInfo packageInfo = App.packageInfo(packageName);
            // When no package info is found, the app key is left out entirely rather than sent
            // with partial fields.
            if (packageInfo != null) {
                appJSON.key("appid").value(appId).
                        key("group").value(group).
                        key("pkgName").value(packageInfo.packageName).
                        key("versionName").value(packageInfo.versionName).
                        key("versionCode").value(packageInfo.versionCode);
                body.chain("app", appJSON.endObject().toString());
            }
        } catch (Exception ignored) {
        }
        // "device":
        // -platform
        // -model
        // -version
        // -apiLevel
        try {
            JSONStringer deviceJSON = new JSONStringer().object().
                    key("platform").value("Android").
                    key("model").value(Device.Model).
                    key("version").value(Device.SystemVersion).
                    key("apiLevel").value(Device.SDK_INT).endObject();
            body.chain("device", deviceJSON.toString());
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * 生成 Fv 客户端请求签名字符串
     *
     * 签名=api_name_lower&time&key&k1=v1&k2=v2
     *
     * @param signedApi 对应 API 的相对路径，如 /index.html
     * @param body 请求参数
     * @param appSecret app 密钥
     * @param time 请求发起的时间
     * @return 签名后字符串
     */
    public static String genSign(String signedApi, Map<String, String> body, String appSecret, String time) {
        // Example: api /API-Check.html, time t, secret s and body {uid=7, appid=4} give
        // /api-check.html&t&s&appid=4&uid=7 before hashing.
        StringBuilder stringBuilder = new StringBuilder(signedApi.toLowerCase());
        stringBuilder.append("&").append(time).append("&").append(appSecret);
        // 参数按 key 排序
        ArrayList<String> keys = new ArrayList<>(body.keySet());
        // Sorting uses natural String order, which is case-sensitive, so the same body always
        // yields the same string whatever the map's iteration order; a null value is appended as
        // the text null.
        Collections.sort(keys);
        for (String key : keys) {
            stringBuilder.append("&").append(key).append("=").append(body.get(key));
        }
        // Keeps 10 characters, indices 10 to 19, of the Sign.md5 result; that result must be at
        // least 20 characters long or substring throws.
        return Sign.md5(stringBuilder.toString()).substring(10, 20);
    }

    public static void main(String[] args) {
        // apisecret: testsecret
        // uid: 79999007
        // appid: 40001
        // platform: 1
        // group: 1
        // api: /api-check.html
        // time: 1668063598
        // sign: d9f8cbde05
        HashMap<String, String> body = new HashMap<>();
        body.put("platform", "1");
        body.put("group", "1");
        body.put("appid", "40001");
        body.put("uid", "79999007");
        String sign = genSign("/api-check.html", body, "testsecret", "1668063598");

        System.out.printf("%s\n%s\n", sign, "d9f8cbde05");
    }
}
