/*
 * Loads the user's coupons for an amount through the pay api's coupon_list action and keeps the
 * parsed result in model. provide() replaces model when the response arrives, and only then calls
 * the listener, so the listener can read the new model. CouponModel.parse() sorts each coupon into
 * the usable or the unusable list. notEmpty() and find() read whichever model is current.
 */
package cn.m4399.operate.recharge.coupon;

import android.text.TextUtils;

import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the user's coupons for the money of the current order. model is never null: it is
 * empty until a request succeeds and again after one fails.
 */
public class CouponProvider {
    public CouponModel model = new CouponModel();

    /**
     * Counts coupons from both lists, so a user who holds only unusable coupons still gives true.
     */
    public boolean notEmpty() {
        return !model.useAbleList.isEmpty() || !model.unUseAbleList.isEmpty();
    }

    public void provide(int money, final AlListener<Void> listener) {
        UserModel user = OperateProvider.get().user();
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("ac", "coupon_list");
        body.put("uid", user.uid);
        body.put("token", user.accessToken);
        body.put("money", String.valueOf(money));
        body.put("game_union", ApiRecharge.singleton().config().gameUnion);

        Request.post()
                .api(ApiProvider.API_PAY)
                .body(body)
                .execute(CouponModel.class, new AlListener<CouponModel>() {
                    @Override
                    public void onFinished(AlResult<CouponModel> result) {
                        // A failure drops the coupons of an earlier order.
                        model = result.success() ? result.data() : new CouponModel();
                        // The listener gets only the request's state, never the data; callers read
                        // model instead.
                        listener.onFinished(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * Looks in the usable coupons first. Returns null for an empty or unknown id.
     */
    public CouponEntity find(String id) {
        // Both null and "" return null here.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // The usable list is searched first, so if the same id appears in both lists the usable
        // coupon is returned.
        for (CouponEntity coupon : model.useAbleList) {
            if (id.equals(coupon.id)) {
                return coupon;
            }
        }
        for (CouponEntity coupon : model.unUseAbleList) {
            if (id.equals(coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    /**
     * The coupon list, split by each coupon's usable flag in the server's order.
     */
    public static class CouponModel implements ResponseModel {
        public final List<CouponEntity> useAbleList = new ArrayList<>();
        public final List<CouponEntity> unUseAbleList = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success depends only on stat being "success", whatever the HTTP code is.
            return "success".equals(json.optString("stat"));
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("list");
            // A successful response without a list leaves both lists empty.
            if (list == null) {
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so they land in neither list.
                if (item == null) {
                    continue;
                }
                CouponEntity coupon = new CouponEntity();
                // match() reads the usable flag that parse() has just set, which decides which
                // list the coupon is added to.
                coupon.parse(item);
                (coupon.match() ? useAbleList : unUseAbleList).add(coupon);
            }
        }
    }
}
