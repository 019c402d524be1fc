/*
 * Picks a Rule for a pay channel code and defines the rules. newRule looks the code up in a fixed
 * map, builds the class by reflection, and falls back to General when the code is unknown or
 * building gives null. The rules read stat, upstat and order_stat from a status reply. They differ
 * in which fields must match before order_stat decides, in whether a non-success stat ends
 * polling, and in the expiry result. A code 3 result carries the server's message from optError.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

public class RuleFactory {
    /**
     * Codes 77, 126 and 136 map to General, the same as the fallback; DelayedCard has no entry, so
     * newRule never returns it.
     */
    private static final Map<String, Class<? extends Rule>> sRuleMaps = new ChainedMap<String, Class<? extends Rule>>()
            .chain("0", YouBi.class)
            .chain("39", QQWallet.class)
            .chain("54", H5.class)
            .chain("55", MiniProgram.class)
            .chain("77", General.class)
            .chain("126", General.class)
            .chain("136", General.class)
            .chain("222", InstantCard.class)
            .chain("160", InstantCard.class);

    public static Rule newRule(String pay) {
        Class<? extends Rule> clazz = sRuleMaps.get(pay);
        Rule r = clazz != null ? (Rule) Reflect.newInstance(clazz) : null;

        // 大部分支付渠道都适用 `通用` 规则，所以返回 `通用` 就可以了。
        return r == null ? new General() : r;
    }

    /**
     * Joins msg and error_msg: msg "Card used" with no error_msg gives "Card used", while neither
     * present gives the empty string and so the unknown-failure text. A bare "null" also counts as
     * missing.
     */
    private static String optError(JSONObject json) {
        String error = json.optString("msg", "") + json.optString("error_msg", "");
        return TextUtils.isEmpty(error) || error.equals("null")
                ? Res.getString(R.string.m4399_ope_pay_status_failed_details_unknown)
                : error;
    }

    // 通用规则
    static class General implements Rule {
        @Override
        public AlResult<Void> apply(JSONObject json) {
            // stat defaults to "error" and upstat to 0, so a reply missing either keeps polling.
            String stat = json.optString(STAT_K, STAT_V_ERROR);
            int upstate = json.optInt(UPSTATE_K, 0);

            // Example: stat "success", upstat 1 and order_stat "1" give Success; with order_stat
            // "2" or missing they give code 3, which ends polling; upstat 0 gives Processing.
            if (STAT_V_SUCCESS.equals(stat) && UPSTATE_V_1 == upstate) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return ORDER_V_1.equals(orderStat) ? Rule.Success
                        : new AlResult<>(3, false, optError(json));
            }

            // Ignored by default.
            return Rule.Processing;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return Rule.Processing;
        }
    }

    // 先发货后付款规则
    static class DelayedCard implements Rule {
        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Unlike General, any stat other than "success", including a missing one, ends polling
            // at once with code 3, while a success reply that is not yet complete keeps polling.
            if (STAT_V_SUCCESS.equals(stat)) {
                int upstate = json.optInt(UPSTATE_K, 0);
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return 1 == upstate && ORDER_V_1.equals(orderStat) ? Rule.Success : Rule.Processing;
            } else {
                return new AlResult<>(3, false, optError(json));
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return Rule.Processing;
        }
    }

    // 即时发货规则
    static class InstantCard implements Rule {
        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Ignores upstat: a success stat alone lets order_stat decide, and a non-success stat
            // keeps polling.
            if (STAT_V_SUCCESS.equals(stat)) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return ORDER_V_1.equals(orderStat) ? Success
                        : new AlResult<>(3, false, optError(json));
            } else {
                return Rule.Processing;
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return Rule.Processing;
        }
    }

    // 小游币支付规则
    static class YouBi implements Rule {
        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Three ways: success lets order_stat decide, "error" or a missing stat ends with code
            // 3, and any other stat text keeps polling.
            if (STAT_V_SUCCESS.equals(stat)) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);

                return ORDER_V_1.equals(orderStat) ? Rule.Success
                        : new AlResult<>(3, false, optError(json));
            } else if (STAT_V_ERROR.equals(stat)) {
                return new AlResult<>(3, false, optError(json));
            }

            return Rule.Processing;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return Rule.Processing;
        }
    }

    // H5 支付
    static class H5 implements Rule {

        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Same test as General; only the expiry result differs.
            if (STAT_V_SUCCESS.equals(stat) && UPSTATE_V_1 == json.optInt(UPSTATE_K, 0)) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return ORDER_V_1.equals(orderStat) ? Rule.Success
                        : new AlResult<>(3, false, optError(json));
            } else {
                return Rule.Processing;
            }
        }

        /**
         * Code 1 reaches the listener directly at expiry, since Inquiry reports the expiry result
         * without checking shouldFinish; it is used only when some answer was recorded and that
         * answer was not a network error.
         */
        @Override
        public AlResult<Void> onTimeout() {
            return new AlResult<>(1, false,
                    R.string.m4399_ope_pay_status_timeout_details);
        }
    }

    // 小程序
    static class MiniProgram implements Rule {

        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Same decision as General and H5, with Processing at expiry.
            if (STAT_V_SUCCESS.equals(stat) && UPSTATE_V_1 == json.optInt(UPSTATE_K, 0)) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return ORDER_V_1.equals(orderStat) ? Rule.Success
                        : new AlResult<>(3, false, optError(json));
            } else {
                return Rule.Processing;
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return Rule.Processing;
        }
    }

    // QQ 钱包规则
    static class QQWallet implements Rule {

        @Override
        public AlResult<Void> apply(JSONObject json) {
            String stat = json.optString(STAT_K, Rule.STAT_V_ERROR);
            // Same decision as General; only onTimeout depends on the API level.
            if (STAT_V_SUCCESS.equals(stat) && UPSTATE_V_1 == json.optInt(UPSTATE_K, 0)) {
                String orderStat = json.optString(ORDER_K, ORDER_V_0);
                return ORDER_V_1.equals(orderStat) ? Rule.Success
                        : new AlResult<>(3, false, optError(json));
            } else {
                return Rule.Processing;
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            // Above API level 23 a timeout is reported, otherwise the order is still processing.
            return Build.VERSION.SDK_INT > 23 ?
                    new AlResult<>(1, false,
                            R.string.m4399_ope_pay_status_timeout_details)
                    : Rule.Processing;
        }
    }
}
