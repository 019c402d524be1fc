/*
 * Fetches payment tips for the current order's channel and status, caches the parsed UiModel and
 * formats it for display. provide clears the cache before each request, so detail() and tips()
 * return null until a successful response arrives, and again after reset or a failed request.
 */
package cn.m4399.operate.recharge.config;

import android.text.TextUtils;

import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayTipsProvider {
    private static final String API_PAY_TIPS = "https://m.api.example/openapiv2/pay-tips.html";

    private UiModel model;

    /**
     * Returns null when nothing is cached or when the detail text is empty.
     */
    public String detail() {
        return null != model && !TextUtils.isEmpty(model.detail) ?
                model.detail : null;
    }

    public void provide(final AlListener<UiModel> listener) {
        model = null;

        ApiRecharge recharge = ApiRecharge.singleton();
        // Read from the recharge singleton, so provide needs a current status and order to exist.
        int status = recharge.status().tipStatus;
        // Statuses between 3 and 11 (exclusive) share the tips of status 3.
        status = status > 3 && status < 11
                ? 3 : status;
        // After the mapping, status 7 is sent as "3", while 3 and 11 are sent unchanged.
        Request.post()
                .api(API_PAY_TIPS)
                .body("channel_id", recharge.order().channelId())
                .body("status", String.valueOf(status))
                .execute(UiModel.class, new AlListener<UiModel>() {
                    @Override
                    public void onFinished(AlResult<UiModel> result) {
                        if (result.success()) {
                            PayTipsProvider.this.model = result.data();
                            listener.onFinished(
                                    new AlResult<>(AlResult.OK, PayTipsProvider.this.model));
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
    }

    public void reset() {
        this.model = null;
    }

    /**
     * A single tip is returned as is; several tips are numbered and joined with <br>. For example,
     * [a, b] gives 1、a<br>2、b, and an empty array gives an empty string.
     */
    public String tips() {
        if (null == model || null == model.tips) return null;

        StringBuilder builder = new StringBuilder();
        JSONArray tipsList = this.model.tips;
        int length = tipsList.length();
        if (1 == length) {
            return tipsList.optString(0);
        }

        for (int i = 0; i < length; i++) {
            if (i != 0) builder.append("<br>");
            builder.append(i + 1)
                    .append("、")
                    .append(tipsList.optString(i));
        }
        return builder.toString();
    }

    public static class UiModel implements ResponseModel {
        String detail;
        JSONArray tips;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // Success needs only a non-empty result field; detail and tips may still be missing.
            return new JSONLint().notEmpty("result").on(data);
        }

        @Override
        public void parse(JSONObject data) {
            this.detail = data.optString("detail");
            // Null when tips is absent or is not an array, which tips() treats as having no tips.
            this.tips = data.optJSONArray("tips");
        }

        @Override
        public String toString() {
            return "UiModel{" +
                    "detail='" + detail + '\'' +
                    ", tips=" + tips +
                    '}';
        }
    }
}
