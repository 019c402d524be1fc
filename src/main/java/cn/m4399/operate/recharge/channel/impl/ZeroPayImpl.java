/*
 * Implements a pay channel whose server request is tagged with the coupon action and carries the
 * order's original money, the chosen channel id and the coupon id. Once the response holds a
 * non-empty order, it reports success at once, with no outside payment step.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

public class ZeroPayImpl extends AbsPayImpl {
    /**
     * Null until withChannel is called; build3rdParams puts it into pay_type as it stands.
     */
    private String channelId;

    @Override
    protected Map<String, String> build3rdParams() {
        final OrderModel order = order();
        //@formatter:off
        return new ChainedMap<String, String>()
                .chain("ac",         "coupon")
                .chain("use_money",  String.valueOf(order.origin.money()))
                .chain("pay_type",   this.channelId)
                .chain("coupon_id",  order.couponId())
                ;
        //@formatter:on
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected boolean checkResponse(JSONObject response) {
        // Only a response with a non-empty order field passes.
        if (!new JSONLint().notEmpty("order").on(response)) return false;

        return true;
    }

    @Override
    protected void do3rdPay(FragmentActivity activity, JSONObject response, AlListener<PayStatus> callback) {
        // Success is reported at once with code 0, passed through decorResult before reaching the
        // callback.
        callback.onFinished(decorResult(new AlResult<>(
                0, true, R.string.m4399_ope_pay_status_success_details)));
    }

    public void withChannel(String channelId) {
        this.channelId = channelId;
    }
}
