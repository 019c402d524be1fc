/*
 * Response model for the result report: the response counts as successful when its JSON code is
 * 200 or 201, and nothing is parsed from it.
 */
package cn.m4399.operate.fv.port.main;

import cn.m4399.operate.fv.port.api.FvCode;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class FvReportEcho implements ResponseModel {
    static final int SUCCESS_201 = 201;

    /**
     * Only 201 upgrades the local result in ApiFaceVerifier.
     */
    public static boolean isRemoteSuccess(int code) {
        return code == SUCCESS_201;
    }

    @Override
    public boolean isSuccess(int status, JSONObject result) {
        // optInt yields 0 when code is absent, which counts as failure.
        int code = result.optInt("code");
        return code == FvCode.SUCCESS || code == SUCCESS_201;
    }

    @Override
    public void parse(JSONObject result) {
    }
}
