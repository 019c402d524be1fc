/*
 * Holds one verification challenge read from a server JSON object, together with a message
 * supplied by the caller. parse fills the URL, A/B id, optional content and the first button's
 * name and function. It then turns the server's numeric type into one of the TYPE_ constants that
 * callers switch on.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {
    public static final int TYPE_SMS = 1;
    public static final int TYPE_BLOCK = 2;
    public static final int TYPE_CLICK = 3;
    public static final int TYPE_SM = 4;
    public static final int TYPE_FORBIDDEN = 5;

    protected String message;
    protected int type;
    protected String api;
    protected String abId;
    protected String content;
    protected String buttonName;
    protected String buttonFunc;

    @Override
    public String toString() {
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + api + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Fields read with optString become empty strings when their keys are absent. Fields under
     * "config" keep their previous values when "config" is missing, and only the first entry of
     * "buttons" is used.
     */
    public void parse(JSONObject json, String message) {
        this.message = message;
        api = json.optString("url");
        abId = json.optString("ab_id");
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null && buttons.length() > 0) {
                buttonName = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }
        // optInt yields 0 when "type" is absent, so a response without a type is treated as a
        // captcha.
        int i = json.optInt("type");
        if (i == 0) {
            // Type 0 is a captcha; the api tells click from block
            if (api.contains("click-get.html")) {
                type = TYPE_CLICK;
            } else {
                type = TYPE_BLOCK;
            }
        } else if (i == 1) {
            type = TYPE_SMS;
        } else if (i == 2) {
            type = TYPE_SM;
        } else if (i == 3) {
            type = TYPE_FORBIDDEN;
        } else {
            // Any unrecognised server type, for example 7, falls back to SMS verification.
            type = TYPE_SMS;
        }
    }
}
