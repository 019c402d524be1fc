/*
 * Holds one coupon from the coupon list response and drives its lock and unlock on the pay api.
 * The caller calls use() with the order's mark before posting the order, and then posts the order
 * with the mark that use() returns. Once the order's status is known, the caller calls
 * unlockIfNeed(). That call posts coupon_unlock only while lockedMark is set and the status is
 * neither 0 nor 2. Both requests build their body with couponBody(), which adds the coupon id,
 * mark, money, the user's uid and token, and the game union to the device body.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * One coupon of the user. A coupon is locked to an order by use() before the order is posted, and
 * released by unlockIfNeed() when that order does not succeed.
 */
public class CouponEntity {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public int iconType;
    public String iconTitle;
    public String expireTime;
    /**
     * Server flag: the coupon may be used in this game now.
     */
    boolean useAble;
    /**
     * The mark the coupon is locked with; null while it is not locked.
     */
    private String lockedMark;

    void parse(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
        expireTime = json.optString("expire_time");
        // Only the value 1 counts as usable; any other value, or a missing field, gives false.
        useAble = json.optInt("useable") == 1;
    }

    /**
     * True when the coupon alone covers the money, so nothing is left to pay.
     */
    public boolean hitZeroOrder(int money) {
        // With quota 10, money 10 gives true and money 12 gives false, because the comparison is
        // inclusive.
        return quota >= money;
    }

    public boolean match() {
        return useAble;
    }

    /**
     * Locks the coupon for the order with this mark. The listener gets the mark the order must be
     * posted with, which the server may replace.
     */
    public void use(final String mark, int money, final AlListener<String> listener) {
        Request.post()
                .api(ApiProvider.API_PAY)
                .body(couponBody("coupon_lock", mark, money))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (!result.success()) {
                            // A failed request passes its state on in a String result, and
                            // lockedMark is left as it was.
                            listener.onFinished(new AlResult<String>(result));
                            return;
                        }

                        JSONObject json = result.data().json();
                        if ("success".equals(json.optString("stat"))) {
                            // Falls back to the caller's mark when the response carries none; this
                            // is the value later checked by unlockIfNeed().
                            lockedMark = json.optString("mark", mark);
                            listener.onFinished(new AlResult<>(AlResult.OK, lockedMark));
                        } else {
                            // A refusal from the server reaches the caller as code 3 with the
                            // server's msg, and the coupon stays unlocked on this side.
                            listener.onFinished(new AlResult<String>(3, false, json.optString("msg")));
                        }
                    }
                });
    }

    /**
     * Releases a coupon locked by use(), unless the order succeeded or is still processing.
     */
    public void unlockIfNeed(String mark, int money, int status) {
        // When lockedMark is null, nothing was locked or it was already released, so repeated
        // calls after the first do nothing.
        if (lockedMark == null || status == 0 || status == 2) {
            return;
        }

        // Cleared before the request is sent, so the outcome of the unlock request is only logged
        // and a later call does not send it again.
        lockedMark = null;
        Request.post()
                .api(ApiProvider.API_PAY)
                .body(couponBody("coupon_unlock", mark, money))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        AlLog.v("Unlock coupon %s: %s", id, result);
                    }
                });
    }

    private Map<String, String> couponBody(String action, String mark, int money) {
        UserModel user = OperateProvider.get().user();
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("ac", action);
        body.put("coupon_id", id);
        body.put("mark", mark);
        body.put("money", String.valueOf(money));
        body.put("uid", user.uid);
        body.put("token", user.accessToken);
        body.put("game_union", ApiRecharge.singleton().config().gameUnion);
        return body;
    }
}
