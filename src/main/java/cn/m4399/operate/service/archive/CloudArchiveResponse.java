/*
 * Holds the encrypted data and its signature from a cloud save reply, and treats the reply as
 * successful only when its code field equals 100.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class CloudArchiveResponse implements ResponseModel {

    String data = "";

    String sign = "";

    @Override
    public boolean isSuccess(int code, JSONObject content) {

        return new JSONLint().same(100, "code").on(content);
    }

    @Override
    public void parse(JSONObject content) {
        data = content.optString("data");
        sign = content.optString("sign");
    }
}
