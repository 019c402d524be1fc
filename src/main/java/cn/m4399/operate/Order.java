package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Recharge order.
 * <p>Marks: only digit[0-9], letter[A-Za-z], '_', '-' and '|' are supported, see {@link #MARK_CHARSETS}.</p>
 */
public class Order {
    /**
     * Public and not final, so it can be reassigned.
     */
    public static String MARK_CHARSETS = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";
    /**
     * The constructor stores the mark as given. These limits are not checked in this class.
     */
    public static int MARK_MAX_LENGTH = 32;
    protected final String mMark;
    protected final int mMoney;
    protected String mCommodity = "";
    /**
     * Defaults to an empty JSON object string.
     */
    protected String mPassthrough = "{}";
    protected boolean mSupportExcess;

    /**
     * Order builder.
     *
     * @param money User recharge amount of money, unit: RMB. For example, 100.
     * @param mark  User-defined business marks.<p>
     *              Char restrictions:
     *              <li> Only digit[0-9], letter[A-Za-z], '_', '-' and '|' are supported.</li>
     *              <li>Length limit is {@link #MARK_MAX_LENGTH}.</li>
     **/
    public Order(int money, String mark) {
        mMoney = money;
        mMark = mark;
        // The default comes from the config at construction time. Without a config it is false, so
        // orders built before setConfig start with false. The setter below overrides it per order.
        final OperateConfig conf = OperateCenter.getInstance().getConfig();
        mSupportExcess = conf != null && conf.isSupportExcess();
    }

    /**
     * Set the text show on payment page as the goods.
     *
     * @param commodity Text of goods.
     * @return This order.
     */
    public Order commodity(String commodity) {
        mCommodity = commodity;
        return this;
    }

    /**
     * Get the goods text shown on payment page.
     *
     * @return Goods to show.
     */
    public String commodity() {
        return mCommodity;
    }
    /**
     * This order has commodity shows on payment page.
     * @return true if not empty.
     */
    public boolean hasCommodity() {
        // A null or empty commodity both count as none.
        return !TextUtils.isEmpty(mCommodity);
    }

    /**
     * Get custom mark used to report to server.
     *
     * @return The mark object.
     */
    public String mark() {
        return mMark;
    }

    /**
     * Get the money of the order.
     *
     * @return Money unit: RMB
     */
    public int money() {
        return mMoney;
    }

    /**
     * Passback data. When the recharge callback, it will be passed back to you. This is used for your own extended data.
     *
     * @param passthrough Custom data.
     * @return This order.
     */
    public Order passthrough(String passthrough) {
        mPassthrough = passthrough;
        return this;
    }

    /**
     * Get the data passed back when recharge call back.
     *
     * @return The data passed back.
     */
    public String passthrough() {
        return mPassthrough;
    }

    /**
     * Set supports to calculate the exceeding part of the order.
     * @param supportExcess True to support.
     * @return This order.
     */
    public Order supportExcess(boolean supportExcess) {
        mSupportExcess = supportExcess;
        return this;
    }

    /**
     * Whether it supports calculating the exceeding part of the order.
     * @return True if support.
     */
    public boolean supportExcess() {
        return mSupportExcess;
    }

    @Override
    public String toString() {
        return "Order{" +
                "mMoney=" + mMoney +
                ", mMark='" + mMark + '\'' +
                ", mCommodity='" + mCommodity + '\'' +
                ", mPassthrough='" + mPassthrough + '\'' +
                ", mSupportExcess=" + mSupportExcess +
                '}';
    }
}
