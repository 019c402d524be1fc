/*
 * Contract for turning a status JSON into a result and choosing the result at expiry, with the
 * shared JSON keys and values and two stock results: Success (code 0) ends polling, Processing
 * (code 2) keeps it going.
 */
package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

public interface Rule {
    String STAT_V_SUCCESS = "success", STAT_V_ERROR = "error", STAT_K = "stat";
    String ORDER_V_0 = "0", ORDER_V_1 = "1", ORDER_K = "order_stat";
    String UPSTATE_K = "upstat";
    int UPSTATE_V_1 = 1;

    public static final AlResult<Void> Success = new AlResult<>(0,
            true,
            R.string.m4399_ope_pay_status_success_details);
    public static final AlResult<Void> Processing = new AlResult<>(2,
            true,
            R.string.m4399_ope_pay_status_processing_details);

    AlResult<Void> apply(JSONObject json);

    AlResult<Void> onTimeout();
}
