/*
 * Fetches and caches the user's youbi balance from the pay API for five minutes. provide(activity,
 * listener) returns a still-valid cached value right away. Otherwise it clears the cache and sends
 * a request. A reply that needs a captcha shows OrderCaptcha and asks again once it completes,
 * while errors fall back to the cached value. reset drops the cache so the next call fetches
 * again.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class YoubiProvider {
    /**
     * 有币余额
     */
    private Balance balance = new Balance();

    /**
     * The listener gets exactly one result per call. Success stores and returns the new balance.
     * Captcha either ends as unknown (result 1) or repeats this request. Any other outcome returns
     * the cached value, which is -1 when provide has just replaced the cache.
     */
    private void doRequest(final Activity activity, final AlListener<Double> listener) {
        UserModel user = OperateProvider.get().user();
        Request.post()
                .api(ApiProvider.API_PAY)
                .body("ac", "amount")
                .body("uid", user.uid)
                .body("token", user.accessToken)
                .body("game_union", ApiRecharge.singleton().config().gameUnion)
                .execute(Balance.class, new AlListener<Balance>() {
                    private void onSuccess(AlResult<Balance> result) {
                        final Balance yb = result.data();
                        // Only a success status replaces the cached Balance. Captcha and error
                        // replies never overwrite it.
                        if (yb.status == Balance.STATUS_SUCCESS) {
                            // Use result from request
                            YoubiProvider.this.balance = yb;
                            listener.onFinished(new AlResult<>(result, yb.value));
                        } else if (yb.status == Balance.STATUS_UNUSUAL) {
                            // Use captcha and re-get balance
                            new OrderCaptcha(activity) {
                                @Override
                                protected void onFinished(int result) {
                                    // Result 1 ends with the captcha-evaded message and
                                    // BALANCE_UNKNOWN. Any other result sends the request again,
                                    // which can show the captcha again.
                                    if (result == 1) {
                                        listener.onFinished(new AlResult<>(1, false,
                                                R.string.m4399_ope_pay_captcha_msg_evaded, Balance.BALANCE_UNKNOWN));
                                    } else {
                                        // Request balance again
                                        doRequest(activity, listener);
                                    }
                                }
                            }.show();
                        } else {
                            // Just return backup result
                            listener.onFinished(new AlResult<>(result, YoubiProvider.this.balance.value));
                        }
                    }

                    @Override
                    public void onFinished(AlResult<Balance> result) {
                        // Balance.isSuccess counts both "success" and "request_unusual" as
                        // success, so captcha replies reach onSuccess here.
                        if (result.success()) {
                            onSuccess(result);
                        } else {
                            // Just return backup result
                            listener.onFinished(new AlResult<>(result, YoubiProvider.this.balance.value));
                        }
                    }
                });
    }

    /**
     * Returns the cached value without a request; -1 means no valid balance has been received
     * since the last reset.
     */
    double provide() {
        return this.balance.value;
    }

    /**
     * 请求有币余额。
     * <p>
     * 如果余额尚未初始化，初次请求余额，否则使用缓存的余额。
     * <p>
     * 如果请求余额触发验证码，调用该方法的 UI 需要进行响应。触发验证码流程由 {@code activity} 和 SDK 内部处理业务逻辑，所以仅需要
     * 关心最终返回用户完成验证码后的验证结果，是否成功、请求余额等结果数据。
     *
     * @param activity 触发验证码前，显示 Activity
     * @param listener 请求结果监听器回调
     */
    void provide(Activity activity, AlListener<Double> listener) {
        // 5 min lifetime
        if (this.balance.valid()) {
            // The listener is called on the caller's thread before the method returns, with no
            // network request.
            listener.onFinished(new AlResult<>(AlResult.OK, this.balance.value));
            return;
        }

        // replace an invalid balance
        balance = new Balance();
        // Replacing the balance first means a failed request falls back to -1 instead of an
        // expired value.
        doRequest(activity, listener);
    }

    /**
     * Called on login, logout, user switch and before each feedBeforePay, so a balance never
     * carries over to a new fetch cycle.
     */
    void reset() {
        balance = new Balance();
    }

    /**
     * 有币充值余额
     */
    static class Balance implements ResponseModel {
        /**
         * 请求余额成功，拿到了准（zhǔn）确的数字余额。
         */
        static final int STATUS_SUCCESS = 0;
        /**
         * 触发验证码。
         */
        static final int STATUS_UNUSUAL = 1;
        /**
         * 请求失败，余额为默认值。
         */
        static final int STATUS_ERROR = 2;

        /**
         * 未知的余额值，比如在没有请求到准确余额前。
         */
        static final double BALANCE_UNKNOWN = -1.0;

        /**
         * 请求成功但缺少余额数据时的默认余额值。
         */
        private static final double BALANCE_ZERO = 0.0;

        /**
         * 余额缓存时间
         */
        private static final long EXPIRED_TIME = 5 * 60 * 1000; // 5min

        /**
         * 余额值
         */
        double value = BALANCE_UNKNOWN;

        /**
         * 过期时间
         */
        long expired;

        /**
         * 余额请求结果状态
         */
        int status;

        @Override
        public boolean isSuccess(int httpCode, JSONObject originJson) {
            // Return true if request success or request unusual (captcha required)
            String stat = originJson.optString("stat", "error");

            // A missing "stat" defaults to "error" and counts as failure, so parse is not used for
            // that reply.
            return "request_unusual".equals(stat) || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject originJson) {
            String stat = originJson.optString("stat", "error");
            if ("success".equals(stat)) {
                status = STATUS_SUCCESS;

                // parse balance
                JSONObject amount = originJson.optJSONObject("amount");
                // A success reply without an "amount" object gives 0, while an amount object
                // missing the field gives -1, which valid() rejects.
                value = amount != null ? amount.optDouble("u_avallable_amount", BALANCE_UNKNOWN) : BALANCE_ZERO;
                // set expired time
                expired = System.currentTimeMillis() + EXPIRED_TIME;
            } else if ("request_unusual".equals(stat)) {
                status = STATUS_UNUSUAL;
            } else {
                status = STATUS_ERROR;
            }
        }

        public boolean valid() {
            // Valid only when the value is known and the expiry time has not passed. A new Balance
            // has expired 0, so it is never valid.
            return value != BALANCE_UNKNOWN && System.currentTimeMillis() < expired;
        }
    }
}
