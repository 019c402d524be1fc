/*
 * Reads one button's label, action function name and target popup id from JSON.
 */
package cn.m4399.operate.aga.anti.entity;

import org.json.JSONObject;

public class ButtonEntity {
    public String name;
    public String action;
    public String popupId;

    void parse(JSONObject button) {
        // Null input leaves all fields null. popupId alone defaults to an empty string when its
        // key is missing.
        if (button == null) return;
        name = button.optString("name");
        action = button.optString("func");
        popupId = button.optString("popup_id", "");
    }
}
