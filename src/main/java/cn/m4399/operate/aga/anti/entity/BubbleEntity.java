/*
 * Reads a bubble popup: content, id, a link, an optional final countdown with its text, and the
 * first button.
 */
package cn.m4399.operate.aga.anti.entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class BubbleEntity {
    public LinkEntity link;
    public String content;
    public String id;
    /**
     * -1 means there is no final countdown. It stays -1 when final is absent or has no time.
     */
    public long countDownTime = -1;
    public String text;
    public ButtonEntity button;

    void parse(JSONObject result) {
        content = result.optString("content");
        id = result.optString("id");

        JSONObject linkObject = result.optJSONObject("link");
        link = new LinkEntity();
        // link is always created; a missing link object leaves its fields unset, because
        // LinkEntity.parse ignores null.
        link.parse(linkObject);
        JSONObject finalObject = result.optJSONObject("final");
        if (finalObject != null) {
            countDownTime = finalObject.optLong("time", -1);
            text = finalObject.optString("text", "");
        }

        button = new ButtonEntity();

        JSONArray buttons = result.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first button is read, and button is non-null even when there is no buttons
            // array.
            button.parse(buttons.optJSONObject(0));
        }
    }
}
