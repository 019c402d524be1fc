/*
 * Parses the bubble payload: a first-time-only flag, the title and content, the close button from
 * "close_btn", and the first entry of "buttons" as the positive button.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVBubbleEntity {

    public boolean onlyFirst;
    public String title;
    public ButtonEntity negativeButtonEntity;
    public ButtonEntity positiveButtonEntity;
    public String content;

    /**
     * The object is read without a null check, so it must be non-null. Both button entities are
     * always created, so they stay non-null, with empty fields, when their keys are absent.
     */
    public void parse(JSONObject object) {
        onlyFirst = object.optInt("only_first") == 1;
        title = object.optString("title");
        content = object.optString("content");
        negativeButtonEntity = new ButtonEntity();
        JSONObject object0 = object.optJSONObject("close_btn");
        if (null != object0) {
            negativeButtonEntity.parse(object0);
        }
        JSONArray array = object.optJSONArray("buttons");
        positiveButtonEntity = new ButtonEntity();
        if (null != array && array.length() > 0) {
            JSONObject object1 = array.optJSONObject(0);
            positiveButtonEntity.parse(object1);
        }
    }
}
