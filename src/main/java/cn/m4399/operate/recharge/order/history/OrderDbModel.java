/*
 * Flat record of one order in the local order store: fromModel captures a live OrderModel together
 * with the current user and game data, fromCursor reads a stored row by column name, and toArray
 * gives the values in column order for writing. slices counts how often the order has been
 * queried; consumable spaces those queries out as the count grows, and overLimit caps them.
 * toOrder turns a record back into an OrderFinished.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.channel.model.Currency;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.order.OrderModel;

public final class OrderDbModel {
    // Limit the query times of the same order.
    private static final int MAX_INQUIRY_TIMES = 100;
    // The limit value of when to increase the time interval of the order query.
    private static final int INC_BASE = 5;
    // The count of the times of the order has been query.
    private int slices;

    public String userId, channelId, mark, commodity, payId;
    String userName, serverId, gameName, gameUnion, passThrough,
            couponId, couponName, createAt;
    public int payable, status;
    int money;

    /**
     * supportExcess holds 1 for true and 0 for false; toOrder treats only 1 as true.
     */
    int deliverState, supportExcess, couponAmount;

    /**
     * slices is not a column, so every loaded record starts counting from 0.
     */
    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel order = new OrderDbModel();

        order.userId = cursor.getString(cursor.getColumnIndex("userId"));
        order.userName = cursor.getString(cursor.getColumnIndex("userName"));
        order.serverId = cursor.getString(cursor.getColumnIndex("serverId"));
        order.gameName = cursor.getString(cursor.getColumnIndex("gameName"));
        order.gameUnion = cursor.getString(cursor.getColumnIndex("gameUnion"));
        order.money = cursor.getInt(cursor.getColumnIndex("money"));
        order.mark = cursor.getString(cursor.getColumnIndex("mark"));
        order.commodity = cursor.getString(cursor.getColumnIndex("commodity"));
        order.passThrough = cursor.getString(cursor.getColumnIndex("passThrough"));
        order.supportExcess = cursor.getInt(cursor.getColumnIndex("supportExcess"));
        order.channelId = cursor.getString(cursor.getColumnIndex("channelId"));
        order.payable = cursor.getInt(cursor.getColumnIndex("payable"));
        order.payId = cursor.getString(cursor.getColumnIndex("payId"));
        order.couponId = cursor.getString(cursor.getColumnIndex("couponId"));
        order.couponName = cursor.getString(cursor.getColumnIndex("couponName"));
        order.couponAmount = cursor.getInt(cursor.getColumnIndex("couponAmount"));
        order.createAt = cursor.getString(cursor.getColumnIndex("createAt"));
        order.status = cursor.getInt(cursor.getColumnIndex("status"));
        order.deliverState = cursor.getInt(cursor.getColumnIndex("deliverState"));

        return order;
    }

    /**
     * User, server and game name come from the current provider state rather than the order, so
     * they reflect whoever is signed in when this runs.
     */
    static OrderDbModel fromModel(OrderModel model) {
        OrderDbModel order = new OrderDbModel();

        UserModel user = OperateProvider.get().user();

        order.userId = user.uid;
        order.userName = user.name;
        order.serverId = user.server;
        order.gameName = OperateProvider.get().config().basic.gameName;
        order.gameUnion = ApiRecharge.singleton().config().gameUnion;
        order.money = model.origin.money();
        order.mark = model.mark();
        order.commodity = model.origin.commodity();
        order.passThrough = model.origin.passthrough();
        order.supportExcess = model.origin.supportExcess() ? 1 : 0;
        order.channelId = model.channelId();
        order.payable = model.payable();
        order.payId = model.payId();
        // hasCoupon guarantees coupon() resolves, so its fields can be read; without a coupon,
        // empty strings and 0 are stored rather than nulls.
        if (model.hasCoupon()) {
            CouponEntity coupon = model.coupon();
            order.couponId = coupon.id;
            order.couponName = coupon.name;
            order.couponAmount = coupon.quota;
        } else {
            order.couponId = "";
            order.couponName = "";
            order.couponAmount = 0;
        }
        // Milliseconds as a decimal string; stays "0" if no pay id was set, since payId(String)
        // stamps createAt.
        order.createAt = String.valueOf(model.createAt());
        // The recharge API status code at the moment of capture.
        order.status = model.status();

        return order;
    }

    /**
     * fromCursor reads by column name, so only this element order has to match the placeholders of
     * the write statement; a new column must be placed here in step with it.
     */
    Object[] toArray() {
        // Define sequence of column data in the query sentence.
        return new Object[]{
                userId,
                userName,
                serverId,
                gameName,
                gameUnion,
                money,
                commodity,
                mark,
                passThrough,
                supportExcess,
                channelId,
                payable,
                payId,
                couponId,
                couponName,
                couponAmount,
                createAt,
                status
        };
    }

    /**
     * Convert order info as order finished.
     */
    public OrderFinished toOrder() {
        return OrderShadow.copy(this);
    }

    /**
     * Consumable judgement at a very increasing frequency.
     */
    boolean consumable() {
        // With INC_BASE 5, counts 0 to 4 all pass; 5 to 9 pass only at 6 and 8; from 10 on a count
        // passes when divisible by count/5, so 10, 12 and 14 pass, then 15 and 18, then 20 and 24,
        // then only 25 in 25 to 29, and the gaps widen as slices grows.
        int base = slices / INC_BASE;

        return base == 0
                || base == 1 && slices % (base + 1) == 0
                || base > 1 && slices % base == 0;
    }

    synchronized int count() {
        return slices;
    }

    void increaseSlices() {
        slices++;
    }

    /**
     * True from the 101st count on, as the check is strictly greater than MAX_INQUIRY_TIMES.
     */
    boolean overLimit() {
        return slices > MAX_INQUIRY_TIMES;
    }

    @Override
    public String toString() {
        return "OrderDbModel{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", gameUnion='" + gameUnion + '\'' +
                ", money=" + money +
                ", mark='" + mark + '\'' +
                ", commodity='" + commodity + '\'' +
                ", passThrough='" + passThrough + '\'' +
                ", supportExcess=" + supportExcess +
                ", channelId='" + channelId + '\'' +
                ", payable=" + payable +
                ", payId='" + payId + '\'' +
                ", couponId='" + couponId + '\'' +
                ", couponName='" + couponName + '\'' +
                ", couponAmount=" + couponAmount +
                ", createAt='" + createAt + '\'' +
                ", status=" + status +
                ", slices=" + slices +
                '}';
    }

    /**
     * Finished order rebuilt from a stored order.
     */
    private static class OrderShadow extends OrderFinished {
        public OrderShadow(int money, String mark) {
            super(money, mark);
        }

        /**
         * Copies the stored fields into a finished order; the card flag is derived from the
         * channel id, and the currency comes from the current recharge config, not from the stored
         * row.
         */
        static OrderShadow copy(OrderDbModel from) {
            OrderShadow order = new OrderShadow(from.money, from.mark);
            order.mUserId = from.userId;
            order.mUserName = from.userName;
            order.mServerId = from.serverId;
            order.mIsCard = ChannelId.isCard(from.channelId);
            order.mPayable = from.payable;
            order.mPayId = from.payId;
            order.mCouponName = from.couponName;
            order.mCouponAmount = from.couponAmount;
            order.mCommodity = from.commodity;
            order.mPassthrough = from.passThrough;
            order.mSupportExcess = from.supportExcess == 1;

            Currency cy = ApiRecharge.singleton().config().currency;
            order.mCyName = cy.name;
            order.mCyRate = cy.rate;

            return order;
        }
    }
}
