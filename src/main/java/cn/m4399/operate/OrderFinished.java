package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Pair;

/**
 * To record orders for check/query.
 */
public class OrderFinished extends Order {
    protected String mUserId;
    protected String mUserName;
    protected String mServerId;
    protected boolean mIsCard;
    // Amount of money to pay.
    protected int mPayable;

    protected String mPayId;
    protected String mCouponName;
    protected int mCouponAmount;
    protected String mCyName;
    protected int mCyRate;

    /**
     * The order builder. Please see {@link Order#Order}.
     *
     * @param money User recharge amount of money, unit: RMB. For example, 100.
     * @param mark  User-defined business marks.
     */
    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    /**
     * Conclude the total payable/commodity/real money.
     *
     * @return The commodity text and the amount.
     */
    public Pair<String, Integer> conclude() {
        // Example with rate 10, payable 120 and money 100: excess with commodity gives saving 20
        // and amount 200, plus 5*10=50 with a coupon paid by card. Without excess, a commodity
        // gives amount 0 and no commodity gives 100*10=1000.
        String commodity = "";
        int amount = 0;
        final boolean hasCoupon = this.hasCoupon();
        if (mSupportExcess) {
            // Clamped at 0 when payable is below money, so a smaller payable never yields a
            // negative amount.
            final int saving = Math.max(mPayable - mMoney, 0);
            if (hasCommodity()) {
                commodity = mCommodity;
                if (hasCoupon && mIsCard) {
                    amount = saving * mCyRate + mCouponAmount * mCyRate;
                } else {
                    amount = saving * mCyRate;
                }
            } else {
                if (hasCoupon && mIsCard) {
                    amount = mPayable * mCyRate + mCouponAmount * mCyRate;
                } else {
                    // Excess without a commodity or coupon: 120*10=1200 for the example above.
                    amount = mPayable * mCyRate;
                }
            }
        } else {
            if (hasCommodity()) {
                commodity = mCommodity;
            } else {
                amount = mMoney * mCyRate;
            }
        }
        return new Pair<>(commodity, amount);
    }

    /**
     * Coupon amount.
     *
     * @return 0 if no coupon or coupon amount.
     **/
    public int couponAmount() {
        return mCouponAmount;
    }

    public String couponName() {
        return mCouponName;
    }

    public String cyName() {
        return mCyName;
    }

    public int cyRate() {
        return mCyRate;
    }

    /**
     * Whether this order has coupon or not.
     *
     * @return True if coupon exists.
     */
    public boolean hasCoupon() {
        // A null or empty coupon name means no coupon, even if mCouponAmount is nonzero.
        return !TextUtils.isEmpty(mCouponName);
    }

    public String payId() {
        return mPayId;
    }

    /**
     * Get the amount of money used to pay.
     *
     * @return The money used to pay.
     */
    public int payable() {
        return mPayable;
    }

    public String serverId() {
        return mServerId;
    }

    @Override
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mServerId='" + mServerId + '\'' +
                ", mIsCard=" + mIsCard +
                ", mPayable=" + mPayable +
                ", mPayId='" + mPayId + '\'' +
                ", mCouponName='" + mCouponName + '\'' +
                ", mCouponAmount=" + mCouponAmount +
                ", mCyName='" + mCyName + '\'' +
                ", mCyRate=" + mCyRate +
                ", mMoney=" + mMoney +
                ", mMark='" + mMark + '\'' +
                ", mCommodity='" + mCommodity + '\'' +
                ", mPassthrough='" + mPassthrough + '\'' +
                ", mSupportExcess=" + mSupportExcess +
                "} ";
    }

    public String userId() {
        return mUserId;
    }

    public String userName() {
        return mUserName;
    }
}
