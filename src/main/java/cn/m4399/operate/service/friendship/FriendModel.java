/*
 * Base response model for friendship lists: success needs code 200 and a body; parse keeps the raw
 * "data" array and "count" (0 if absent) for subclasses to read.
 */
package cn.m4399.operate.service.friendship;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表基本数据
 */
public class FriendModel extends FriendshipModel implements ResponseModel {
    JSONArray data;
    int total;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return code == 200 && object != null;
    }

    @Override
    public void parse(JSONObject json) {
        data = null;
        data = json.optJSONArray("data");
        total = 0;
        total = json.optInt("count");
    }
}
