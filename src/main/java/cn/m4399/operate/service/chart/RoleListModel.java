/*
 * Response model that is itself the list of ChartRoleEntity rows. Success needs code 200 and a
 * non-empty result, and parse adds one entity per object item of "list".
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's roles ranked in one chart, from the "list" items.
 */
public class RoleListModel extends ArrayList<ChartRoleEntity> implements ResponseModel {

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        if (array == null) {
            // A missing "list" leaves the model empty.
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // An item without a numeric score cannot be built and is left out.
            try {
                add(new ChartRoleEntity(item));
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught; the remaining items are still parsed.
                e.printStackTrace();
            }
        }
    }
}
