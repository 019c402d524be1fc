/*
 * Holds one button parsed from JSON: "func" becomes action, and the popup and order ids default to
 * empty strings.
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

public class ButtonEntity {

    public String popupId;
    public String name;
    public String orderNo;
    public String action;

    void parse(JSONObject object) {
        // Null input leaves all fields unchanged.
        if (null == object) {
            return;
        }
        name = object.optString("name");
        action = object.optString("func");
        popupId = object.optString("popup_id", "");
        orderNo = object.optString("order_no", "");
    }
}
