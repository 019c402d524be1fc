/*
 * Fetches post-payment recommendations and claims coupons over HTTP, caching the last
 * recommendation model for later reads. receive posts the user state, VIP level, payable amount
 * and order mark, stores result.data() and then forwards the result. provide and hasRecommend read
 * that cache until reset clears it. obtain posts a coupon id and passes its result straight
 * through without caching.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class PaySuccessProvider {
    private final static String API_PAY_STATUS_SUCCESS_COUPON_RECEIVE = "https://m.4399api.com/openapiv2/pay-followUp.html";
    private final static String API_PAY_STATUS_SUCCESS_COUPON_OBTAIN = "https://m.4399api.com/openapiv2/gbcoupon-detail.html";

    private PaySuccessModel model;

    /**
     * False before any receive, after reset, or when the last result carried no model.
     */
    public boolean hasRecommend() {
        return model != null && model.hasRecommend();
    }

    public void obtain(String cid, final AlListener<JSONModel> listener) {

        HashMap<String, String> data = OperateProvider.get().devBody();
        data.put("state", OperateProvider.get().user().state);
        data.put("cid", cid);

        Request.post()
                .api(API_PAY_STATUS_SUCCESS_COUPON_OBTAIN)
                .body(data)
                .execute(JSONModel.class, listener);

    }

    public PaySuccessModel provide() {
        return model;
    }

    public void receive(final AlListener<PaySuccessModel> listener) {

        HashMap<String, String> data = OperateProvider.get().devBody();

        data.put("state", OperateProvider.get().user().state);
        data.put("vip_level", ApiRecharge.singleton().payInfo().provideVip().addCurrentPayMoneyVipLevel);
        // payable() is concatenated into a string because the body map holds only strings.
        data.put("money", ApiRecharge.singleton().order().payable() + "");
        data.put("mark", ApiRecharge.singleton().order().mark());

        Request.post()
                .api(API_PAY_STATUS_SUCCESS_COUPON_RECEIVE)
                .body(data)
                .execute(PaySuccessModel.class, new AlListener<PaySuccessModel>() {
                    @Override
                    public void onFinished(AlResult<PaySuccessModel> result) {
                        // The cache is replaced before the caller is notified, so provide() called
                        // inside the listener already sees the new model, or null if the result
                        // has no data.
                        model = result.data();
                        listener.onFinished(result);
                    }
                });
    }

    public void reset() {
        model = null;
    }
}
