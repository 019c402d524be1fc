/*
 * Keeps the parsed JSON body as it was given and treats a response as successful only for HTTP
 * code 200 with a non-null body.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class JSONModel implements ResponseModel {
    private JSONObject data;

    public JSONObject json() {
        return data;
    }

    @Override
    public void parse(JSONObject json) {
        data = json;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200 && json != null;
    }
}
