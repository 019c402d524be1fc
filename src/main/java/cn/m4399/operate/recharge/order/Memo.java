/*
 * Records an order's money, mark and signed-in user id at creation, plus the coupon id and payable
 * given to withCoupon, for later checks against the live OrderModel.
 */
package cn.m4399.operate.recharge.order;

import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.provider.OperateProvider;

class Memo {
    final String uid;
    final int money;
    final String mark;

    int payable;
    String couponId;

    Memo(int money, String mark) {
        this.uid = OperateProvider.get().user().uid;
        this.money = money;
        this.mark = mark;
    }

    void withCoupon(String couponId, int payable) {
        this.couponId = couponId;
        this.payable = payable;
    }

    /**
     * With a coupon on the model, both coupon id and payable must match the record; without one,
     * no coupon id may have been recorded.
     */
    boolean verifyCoupon(OrderModel model) {
        if (model.hasCoupon()) {
            boolean hasSame = TextUtils.equals(model.couponId(), couponId);
            if (!hasSame) {
                return false;
            }
            return payable == model.payable();
        }
        return TextUtils.isEmpty(couponId);
    }

    boolean verifyMark(OrderModel model) {
        Order org = model.origin;

        String uid = OperateProvider.get().user().uid;
        // False once the order's mark or the signed-in user id differs from the recorded pair.
        return TextUtils.equals(org.mark() + uid, mark + this.uid);
    }
}
