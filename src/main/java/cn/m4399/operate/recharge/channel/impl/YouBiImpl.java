/*
 * Pays with the account's Youbi balance without leaving the app. check3rd blocks the payment when
 * the balance is below the payable amount. The request carries ac=exchange and must return an
 * ordernum. do3rdPay turns the response straight into the result through a RuleFactory rule.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

/**
 * Specific for pay through Youbi.
 */
class YouBiImpl extends AbsPayImpl {
    @Override
    protected AlResult<Void> check3rd(String payTag) {
        double youbi = ApiRecharge.singleton().getYouBi();
        // Equal amounts pass: a balance of 10.0 against a payable amount of 10.0 returns OK.
        return (youbi >= order().payable()) ? AlResult.OK :
                new AlResult<>(3,
                        false, R.string.m4399_ope_pay_impl_youbi_not_affordable);
    }

    @Override
    protected Map<String, String> build3rdParams() {
        return new ChainedMap<String, String>()
                .chain("ac", "exchange");
    }

    @Override
    protected boolean checkResponse(JSONObject resp) {
        return new JSONLint()
                .notEmpty("ordernum")
                .on(resp);
    }

    @Override
    protected void do3rdPay(FragmentActivity cx, JSONObject resp, AlListener<PayStatus> callback) {
        // Youbi skip the 3rd-party pay.
        String rule = "0";
        // The server response is applied to rule "0", and the outcome is decorated like the other
        // channels' results.
        callback.onFinished(decorResult(RuleFactory.newRule(rule).apply(resp)));
    }
}
