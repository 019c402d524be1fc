/*
 * Reads a link's url, display name, forum id and tid from JSON.
 */
package cn.m4399.operate.aga.anti.entity;

import org.json.JSONObject;

public class LinkEntity {
    public String url;
    public String name;
    public int forumsId;
    public int tid;

    public void parse(JSONObject link) {
        // Null input keeps every field at its default, so callers may pass optJSONObject results
        // directly.
        if (link == null) return;
        url = link.optString("url");
        name = link.optString("name", "");
        forumsId = link.optInt("forums_id");
        tid = link.optInt("tid", 0);
    }
}
