/*
 * Parses a loading popup: content, target popup id, the last value and an opacity. Success is
 * judged by a JSONLint check of the response object.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class LoadingEntity implements ResponseModel {

    public String content;
    public int last;
    public float transparency = 0.6f;
    public String popupId;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // The code argument is ignored; only the response object is checked.
        return new JSONLint().same(200, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        content = result.optString("content");
        popupId = result.optString("popup_id", "");
        last = result.optInt("last");
        // Opacity stays 0.6 when transparency is missing or empty; a non-numeric string throws
        // NumberFormatException.
        String trans = result.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }
    }
}
