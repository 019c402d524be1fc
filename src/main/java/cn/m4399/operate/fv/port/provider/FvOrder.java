/*
 * Response model for the order check: success means code 200 or 201, after which parse copies the
 * order number, the result code and its description.
 */
package cn.m4399.operate.fv.port.provider;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class FvOrder implements ResponseModel {
    /**
     * Values to compare histCode with; parse reads histCode from the isSuccess key, and a missing
     * key gives 0, the same as CODE_HIST_SUCCESS.
     */
    public static final int CODE_HIST_SUCCESS = 0;
    public static final int CODE_HIST_FAILED = 1;
    String orderNo;
    int histCode;
    String histDesc;

    public String orderNo() {
        return orderNo;
    }

    public int histCode() {
        return histCode;
    }

    public String histDesc() {
        return histDesc;
    }

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        int code = response.optInt("code");
        return code == 200 || code == 201;
    }

    @Override
    public void parse(JSONObject response) {
        orderNo = response.optString("orderNo");
        histCode = response.optInt("isSuccess");
        histDesc = response.optString("desc");
    }
}
