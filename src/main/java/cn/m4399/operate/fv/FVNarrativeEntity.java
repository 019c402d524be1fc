/*
 * Parses the narrative payload: a first-time-only flag, the title and content, and the first two
 * entries of "buttons" as the negative and positive buttons.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVNarrativeEntity {

    public boolean onlyFirst;
    public String title;

    /**
     * Both buttons are created eagerly so the dialog can read their names even when parse gets
     * null or fewer than two buttons. Names that are never filled stay null.
     */
    public ButtonEntity negativeButtonEntity = new ButtonEntity();
    public ButtonEntity positiveButtonEntity = new ButtonEntity();
    public String content;

    public void parse(JSONObject object) {
        if (null == object) {
            return;
        }
        onlyFirst = object.optInt("only_first") == 1;
        title = object.optString("title");
        content = object.optString("content");
        JSONArray array = object.optJSONArray("buttons");
        if (null != array) {
            if (array.length() > 0) {
                JSONObject object1 = array.optJSONObject(0);
                negativeButtonEntity.parse(object1);
            }
            if (array.length() > 1) {
                JSONObject object1 = array.optJSONObject(1);
                positiveButtonEntity.parse(object1);
            }
        }
    }
}
