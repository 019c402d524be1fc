/*
 * Reads the newer-account check response: success needs HTTP 200 plus a JSONLint check of the
 * body's "code" and "result", and parse sets newer from that body.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The response of newer status
 */
public class CuNewerStatus implements ResponseModel {
    boolean newer;

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return code == 200 && new JSONLint().same(100, "code").exist("result").on(response);
    }

    @Override
    public void parse(JSONObject response) {
        // A missing "newer" key reads as 0, so newer is true only for exactly 1.
        newer = response.optInt("newer", 0) == 1;
    }
}
