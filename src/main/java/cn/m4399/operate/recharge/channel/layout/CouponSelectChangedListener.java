/*
 * Reports a coupon selection change: whether one is selected, and its id.
 */
package cn.m4399.operate.recharge.channel.layout;

public interface CouponSelectChangedListener {
    void onChanged(boolean selected, String id);
}
