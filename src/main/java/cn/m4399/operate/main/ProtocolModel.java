/*
 * Holds the server response for the game agreement: texts and button labels for the agreement
 * popup, texts for the confirmation shown after refusal, and the agreement version. isSuccess
 * decides whether a raw response counts as a success, and parse fills the fields from the result
 * object.
 */
package cn.m4399.operate.main;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏服务协议model
 */

class ProtocolModel implements ResponseModel {
    String title; // 协议标题
    String content; // 协议内容
    String rejPosName; // 重新弹出协议
    String rejNegName; // 确认退出
    String posName; // 同意
    String negName; // 不同意
    String rejTitle; // 拒绝后确认弹窗的内容
    int version;

    @Override
    public boolean isSuccess(int httpCode, JSONObject rawData) {
        // A response counts as a success only if its code field equals 200 and its result field is
        // not empty.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(rawData);
    }

    @Override
    public void parse(JSONObject result) {
        JSONObject popup = result.optJSONObject("popup");
        if (popup != null) {
            title = popup.optString("title");
            content = popup.optString("content");
            // Buttons are positional: index 0 gives the refuse label and index 1 the agree label;
            // a missing array or entry leaves that label null.
            JSONArray buttons = popup.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject negOfObj = buttons.optJSONObject(0);
                if (negOfObj != null) {
                    negName = negOfObj.optString("name");
                }
                JSONObject posOfObj = buttons.optJSONObject(1);
                if (posOfObj != null) {
                    posName = posOfObj.optString("name");
                }
            }
        }

        JSONObject reject = result.optJSONObject("reject");
        if (reject != null) {
            // The reject block's content becomes the title of the confirmation dialog.
            rejTitle = reject.optString("content");
            JSONArray rejButtons = reject.optJSONArray("buttons");
            if (rejButtons != null) {
                // Same order as the popup: index 0 labels the quit button and index 1 the button
                // that reopens the agreement.
                JSONObject rejNegOfObj = rejButtons.optJSONObject(0);
                if (rejNegOfObj != null) {
                    rejNegName = rejNegOfObj.optString("name");
                }
                JSONObject rejPosOfObj = rejButtons.optJSONObject(1);
                if (rejPosOfObj != null) {
                    rejPosName = rejPosOfObj.optString("name");
                }
            }
        }
        // A missing version reads as 0, the same default showDialog sends when nothing was stored.
        version = result.optInt("version");
    }
}
