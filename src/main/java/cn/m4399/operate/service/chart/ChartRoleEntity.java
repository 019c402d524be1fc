/*
 * Holds one role's chart entry read from JSON; missing text fields become empty strings, a missing
 * server_id becomes 0, and score must arrive as a numeric string for parseFloat.
 */
package cn.m4399.operate.service.chart;

import org.json.JSONObject;

/**
 * 排行榜项目角色
 */
public class ChartRoleEntity {
    public final int serverId;
    public final String uid;
    public final String id;
    public final String name;
    public final String avatar;
    public float score;

    public ChartRoleEntity(JSONObject json) {
        serverId = json.optInt("server_id");
        uid = json.optString("uid");
        id = json.optString("role_id");
        name = json.optString("role_name");
        avatar = json.optString("role_avatar");
        score = Float.parseFloat(json.optString("score"));
    }
}
