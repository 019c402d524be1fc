/*
 * Response model for the list of charts. isSuccess accepts a body whose code is 200 and whose
 * result is not empty. parse then fills chartList with one ChartDescriptor per object item.
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The charts of the game: "list" items with "ranking_id" and "ranking_name".
 */
public class ChartListModel implements ResponseModel {
    public final List<ChartDescriptor> chartList = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        // A missing "list" leaves chartList empty rather than failing.
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Items that are not objects are skipped. Missing keys give empty strings through
            // optString.
            if (item != null) {
                chartList.add(new ChartDescriptor(item.optString("ranking_id"),
                        item.optString("ranking_name")));
            }
        }
    }
}
