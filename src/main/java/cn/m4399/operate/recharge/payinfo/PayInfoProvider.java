/*
 * Fetches pay info for one amount and caches the whole model plus its coupon and VIP parts for
 * later synchronous getters. The getters return null until a fetch succeeds. A failed fetch sends
 * AlResult.BAD and keeps any earlier cached values.
 */
package cn.m4399.operate.recharge.payinfo;

import android.text.TextUtils;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

/**
 * Get the pay info for this pay session.
 */
public class PayInfoProvider {
  private static final String API_PAY_INFO = "https://m.api.example/openapiv2/pay-info.html";

  PayInfoModel payInfoModel;
  /**
   * Cache coupon model in {@link PayInfoModel}.
   */
  PayInfoModel.CouponModel couponModel;
  /**
   * Cache VIP model in {@link PayInfoModel}.
   */
  PayInfoModel.VipModel vipModel;

  /**
   * True only after a successful fetch whose delayed coupon has a non-empty quota; delayed itself
   * is always present once parsed.
   */
  public boolean hasCouponTip() {
    return couponModel != null && !TextUtils.isEmpty(couponModel.delayed.quota);
  }

  public PayInfoModel provide() {
    return payInfoModel;
  }

  /**
   * The body is devBody plus the user's state and the amount as text. On success the cache is
   * filled before the listener runs, so the listener can already use the getters.
   */
  public void provide(int amount, final AlListener<PayInfoModel> listener) {
    HashMap<String, String> body = OperateProvider.get().devBody();
    body.put("state", OperateProvider.get().user().state);
    body.put("money", String.valueOf(amount)); // Payment amount

    Request
        .post()
        .api(API_PAY_INFO)
        .body(body)
        .execute(
            PayInfoModel.class, new AlListener<PayInfoModel>() {
              @Override
              public void onFinished(AlResult<PayInfoModel> result) {
                if (result.success()) {
                  payInfoModel = result.data();
                  couponModel = result.data().couponModel;
                  vipModel = result.data().vipModel;
                  listener.onFinished(result);
                } else {
                  listener.onFinished(new AlResult<PayInfoModel>(AlResult.BAD));
                }
              }
            });
  }

  public PayInfoModel.CouponModel provideCoupon() {
    return couponModel;
  }

  public PayInfoModel.VipModel provideVip() {
    return vipModel;
  }
}
