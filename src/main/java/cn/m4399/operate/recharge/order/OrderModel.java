/*
 * Holds the changing state of one recharge order around its Order: the chosen channel, the amount
 * assigned to it, an optional coupon, extra channel inputs, and the pay id with its timestamp.
 * Channels and coupons are kept only by id and looked up in the ApiRecharge singleton on each
 * access, so getters follow the current configuration and coupon list. create picks the excess or
 * non-excess subclass, which differ in the channels and channel-coupon pairs they accept and in
 * how the commodity label is built. Setting the channel recomputes assign, and payable() derives
 * the amount due from assign and the coupon.
 */
package cn.m4399.operate.recharge.order;

import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.channel.model.Currency;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.recharge.coupon.CouponEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The order model to cache the order.
 */
public abstract class OrderModel {
    public static final String KEY_CARD_CODE = "kapwd";
    public static final String KEY_CARD_SERIAL = "kastr";

    public final Order origin;
    /**
     * Filled at construction from the order's money and mark; memoCoupon later adds the coupon
     * state.
     */
    public final Memo memo;
    /**
     * Channel-specific inputs, such as card code and serial under the KEY_ constants; emptied
     * whenever the channel changes.
     */
    public final Map<String, String> extra = new HashMap<>();

    protected Currency cy;
    protected String channelId;
    /**
     * Amount assigned to the current channel, recomputed by channelId(String) and also settable
     * directly.
     */
    protected int assign;
    private String couponId;
    private String payId;
    private String mark;
    private long createAt;

    protected OrderModel(Order origin) {
        this.origin = origin;
        this.memo = new Memo(origin.money(), origin.mark());
    }

    /**
     * Orders that allow excess recharge get OrderSe, all others OrderNse.
     */
    public static OrderModel create(Order order) {
        return order.supportExcess() ? new OrderSe(order) : new OrderNse(order);
    }

    public int assign() {
        return assign;
    }

    public void assign(int value) {
        assign = value;
    }

    public PayChannel channel() {
        return findChannel(channelId);
    }

    public String channelId() {
        return channelId;
    }

    public void channelId(String channelId) {
        this.channelId = channelId;

        int money = origin.money();
        // A card channel, or any order the coupon does not bring to zero, takes the channel's
        // minimum matching amount for the order money; a non-card channel on a zero order keeps
        // the order money as is.
        if (ChannelId.isCard(channelId) || !isZeroOrder()) {
            assign = findChannel(channelId)
                    .minMatched(money, origin.supportExcess(), origin.hasCommodity());
        } else {
            assign = money;
        }

        // Extra inputs belong to the previous channel, so they are dropped.
        extra.clear();
    }

    public CouponEntity coupon() {
        return ApiRecharge.singleton().coupons().find(couponId);
    }

    public void coupon(String id) {
        couponId = id;
    }

    public String couponId() {
        return couponId;
    }

    public long createAt() {
        return createAt;
    }

    public void currency(Currency cy) {
        this.cy = cy;
    }

    public OrderModel extra(String key, CharSequence value) {
        extra.put(key, String.valueOf(value));
        return this;
    }

    public Commodity getCommodity() {
        CouponEntity coupon = findCoupon(couponId);
        return coupon == null ? buildCommodity() : buildCommodity(coupon);
    }

    public boolean hasCoupon() {
        // A coupon id that no longer resolves in the coupon list counts as no coupon.
        return !TextUtils.isEmpty(couponId) && coupon() != null;
    }

    protected boolean hitZeroOrder(CouponEntity coupon) {
        return coupon != null && coupon.hitZeroOrder(origin.money());
    }

    public boolean isZeroOrder() {
        return hitZeroOrder(coupon());
    }

    public String mark() {
        return mark;
    }

    public void mark(String mark) {
        this.mark = mark;
    }

    public void memoCoupon() {
        memo.withCoupon(couponId, payable());
    }

    public String payId() {
        return payId;
    }

    public void payId(String id) {
        payId = id;
        // The creation time is stamped when the pay id is assigned, so createAt stays 0 until
        // then.
        createAt = System.currentTimeMillis();
    }

    /**
     * Without a coupon the full assign is due, and a zero order is due 0. Otherwise the quota
     * comes off only on a non-card channel: assign 100 and quota 10 give 90, while on a card
     * channel, or with no channel found, 100 stays due.
     */
    public int payable() {
        if (!hasCoupon()) {
            return assign;
        }

        if (isZeroOrder()) {
            return 0;
        }

        CouponEntity coupon = coupon();

        boolean isNonCard = channel() != null && !channel().isCard();
        if (isNonCard) {
            return assign - coupon.quota;
        }
        return assign;
    }

    public int status() {
        return ApiRecharge.singleton().status().code;
    }

    public abstract boolean supportChannel(PayChannel channel);

    public boolean supportChannel(String channelId) {
        PayChannel channel = findChannel(channelId);
        return channel != null && supportChannel(channel);
    }

    public abstract boolean supportCouple(String channelId, CouponEntity coupon);

    /**
     * The coupon must exist, report match(), and the order money must reach its minRecharge; money
     * 30 against minRecharge 50 fails.
     */
    public boolean supportCoupon(int money, CouponEntity coupon) {
        return coupon != null && coupon.match() && money >= coupon.minRecharge;
    }

    @Override
    public String toString() {
        return "OrderModel{" +
                "extra=" + extra +
                ", origin=" + origin +
                ", currency=" + cy +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + status() +
                '}';
    }

    /**
     * Compares the live coupon and payable with those last recorded by memoCoupon.
     */
    public boolean verifyCoupon() {
        return memo.verifyCoupon(this);
    }

    public boolean verifyMark() {
        return memo.verifyMark(this);
    }

    protected final PayChannel findChannel(String id) {
        return ApiRecharge.singleton().config().find(id);
    }

    protected final CouponEntity findCoupon(String id) {
        return ApiRecharge.singleton().coupons().find(id);
    }

    /**
     * Build the commodity info according to the order or payable.
     * @return The descriptor info of the commodity.
     */
    protected abstract Commodity buildCommodity();

    /**
     * Build the commodity info according to the order or coupon.
     */
    protected abstract Commodity buildCommodity(CouponEntity coupon);

    /**
     * The model to support excessive recharge.
     */
    private static class OrderSe extends OrderModel {

        protected OrderSe(Order origin) {
            super(origin);
        }

        @Override
        public boolean supportCouple(String channelId, CouponEntity coupon) {
            PayChannel channel = findChannel(channelId);

            // Channels that are missing, in inMtState, or card channels never take a coupon here.
            if (channel == null || channel.inMtState || channel.isCard()) {
                return false;
            }

            int origin = this.origin.money();

            boolean excess = this.origin.supportExcess();
            boolean hasCommodity = this.origin.hasCommodity();

            // The channel must accept the reduced amount: money 50 with quota 10 asks supportMoney
            // about 40, passing the order's excess and commodity flags.
            return supportCoupon(origin, coupon)
                    && channel.supportMoney(origin - coupon.quota, excess, hasCommodity);
        }

        @Override
        public boolean supportChannel(PayChannel channel) {
            if (channel.inMtState) {
                return false;
            }
            return channel.supportMoney(
                    origin.money(),
                    origin.supportExcess(),
                    origin.hasCommodity()
            );
        }

        @Override
        public Commodity buildCommodity() {
            if (origin.hasCommodity()) {
                String primary = origin.commodity();
                String secondary = null;

                // The part of assign beyond the order money becomes a secondary part: assign 60 on
                // money 50 gives an excess of 10, shown as 10 times cy.rate followed by cy.name.
                // With no excess only the commodity is shown.
                int excess = assign - origin.money();
                if (excess > 0) {
                    secondary = excess * cy.rate + cy.name;
                }

                return new Commodity(primary).secondary(secondary);
            }
            // Without a commodity name, the label is the whole assign converted by the currency
            // rate.
            return new Commodity(assign * cy.rate + cy.name);
        }

        @Override
        public Commodity buildCommodity(CouponEntity coupon) {
            // With a coupon the excess part is left out, and the label rests on the commodity or
            // the order money alone.
            if (origin.hasCommodity()) {
                return new Commodity(origin.commodity());
            }
            return new Commodity(origin.money() * cy.rate + cy.name);
        }
    }

    /**
     * The model to support no excessive recharge.
     */
    private static class OrderNse extends OrderModel {

        protected OrderNse(Order origin) {
            super(origin);
        }

        @Override
        public boolean supportCouple(String channelId, CouponEntity coupon) {
            PayChannel channel = findChannel(channelId);

            if (channel == null || channel.inMtState) {
                return false;
            }

            int origin = this.origin.money();
            // The channel must report isHit for the exact reduced amount, so money 50 with quota
            // 10 must hit 40; card channels are refused after the coupon check.
            return supportCoupon(origin, coupon)
                    && !channel.isCard()
                    && channel.isHit(origin - coupon.quota);
        }

        @Override
        public boolean supportChannel(PayChannel channel) {
            // Accepted only when not in inMtState and isHit reports true for the exact order
            // money.
            return !channel.inMtState && channel.isHit(origin.money());
        }

        @Override
        public Commodity buildCommodity() {
            if (origin.hasCommodity()) {
                return new Commodity(origin.commodity());
            }
            return new Commodity(assign * cy.rate + cy.name);
        }

        @Override
        public Commodity buildCommodity(CouponEntity coupon) {
            // The label here does not depend on the coupon.
            return buildCommodity();
        }
    }
}
