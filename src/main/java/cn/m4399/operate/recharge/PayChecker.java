/*
 * Validates a recharge request before the simulation: activity, pay config, user, order fields and
 * provider readiness, in that order. Evaluation stops at the first failing check, which reports
 * through ApiRecharge.onFinished with code 7 for an invalid user and code 5 for the rest, then
 * returns false. It relies on ApiRecharge having set the listener and mOngoing first, or the
 * report would be dropped.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class PayChecker {
    /**
     * Inclusive bounds: money 0 is rejected, 1 and 50000 pass, and 50001 is rejected.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    private void onAborted(int msgId) {
        ApiRecharge.singleton().onFinished(new AlResult<Void>(
                5, false, msgId));
    }

    private void onAborted(String message) {
        ApiRecharge.singleton().onFinished(new AlResult<Void>(
                5, false, message));
    }

    private boolean checkActivity(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            onAborted("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig config) {
        if (null == config || config.isEmpty()) {
            onAborted(R.string.m4399_ope_init_pay_config_error);
            return false;
        }

        return true;
    }

    private boolean checkUser() {
        if (!OperateProvider.get().user().isValid()) {
            ApiRecharge.singleton()
                    .onFinished(new AlResult<Void>(7, false, R.string.m4399_ope_user_invalid));
            return false;
        }

        return true;
    }

    private boolean checkMarker(Order userOrder) {
        String mark = userOrder.mark();
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            onAborted(Res.getString(R.string.m4399_ope_pay_error_mark_length_exceed));
            return false;
        }

        for (int i = 0; i < mark.length(); i++) {
            // Every mark character must appear in MARK_CHARSETS; the message names the first
            // character that does not.
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                onAborted(Res.getString(R.string.m4399_ope_pay_error_mark_contains_illegal_char, mark.charAt(i)));
                return false;
            }
        }

        int money = userOrder.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            onAborted(R.string.m4399_ope_pay_error_money_exceed_limit);
            return false;
        }

        String product = userOrder.commodity();
        // The length is doubled and compared with 64, so a commodity of 32 characters passes and
        // 33 fails; null or empty skips the check.
        if (!TextUtils.isEmpty(product) && product.length() * 2 > 64) {
            onAborted(R.string.m4399_ope_pay_error_commodity_length_exceed);
            return false;
        }

        return true;
    }

    private boolean checkProvider() {
        if (!OperateProvider.get().isReady()) {
            onAborted(R.string.m4399_login_error_not_init);
            return false;
        }

        return true;
    }

    boolean check(Order userOrder, PayConfig config, Activity activity) {
        // The order of checks matters: order fields are read only after the activity, config and
        // user pass, and provider readiness comes last.
        return checkActivity(activity)
                && checkPayConfig(config)
                && checkUser()
                && checkMarker(userOrder)
                && checkProvider();
    }
}
