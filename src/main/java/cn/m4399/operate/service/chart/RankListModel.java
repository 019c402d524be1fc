/*
 * Response model for one chart's entries. Success needs code 200 and a non-empty result, and parse
 * appends one ChartItem per object in "list".
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A slice of one chart: "list" items with "rank" and the role keys of ChartRoleEntity.
 */
public class RankListModel implements ResponseModel {
    /**
     * parse only appends, so parsing a second response adds to the entries already here.
     */
    public final List<ChartItem> rankList = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Missing keys fall back to 0 for rank, server_id and score, and to empty text for the
            // string fields. Items that are not objects are skipped.
            if (item != null) {
                // The score may come as a number or as numeric text.
                rankList.add(new ChartItem(item.optInt("rank"), item.optInt("server_id"),
                        item.optString("uid"), item.optString("role_id"),
                        item.optString("role_name"), item.optString("role_avatar"),
                        (float) item.optDouble("score", 0)));
            }
        }
    }
}
