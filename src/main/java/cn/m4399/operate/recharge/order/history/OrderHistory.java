/*
 * Stores one user's orders in OpOrders.db through SQLTransaction, with a table per user. Orders
 * are added when created and have their status updated as it becomes known. The history is read in
 * two ways: queryAbnormalOrder() and updateAllOrder() serve refreshes of processing and failed
 * orders, and queryUndelivered() feeds OrderDeliver. deliverState records whether the goods were
 * handed to the game, DELIVER_PENDING or DELIVER_DONE.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Locale;

/**
 * The orders of one user, kept in a table of their own for orderLifetime hours.
 */
public class OrderHistory {
    static final int DELIVER_PENDING = 0;
    static final int DELIVER_DONE = 1;

    private static final String DB_NAME = "OpOrders.db";
    /**
     * One hour in milliseconds; orderLifetime 24 gives 86,400,000. The product is an int, so it
     * stays positive only for orderLifetime up to 596.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;

    private final SQLTransaction mTransaction;

    public OrderHistory(String uid, int orderLifetime) {
        // The table name is "u" followed by the uid, so each user's orders are kept apart within
        // the same database file.
        mTransaction = new SQLTransaction(DB_NAME, "u" + uid, orderLifetime * ONE_HOUR);
    }

    /**
     * The url asking the server for the state of the order with this pay id.
     */
    static String inquiryUrl(String payId) {
        // The pay id is put into the query as is; Locale.US keeps the formatting independent of
        // the device locale.
        return String.format(Locale.US, "%s?ac=display&porder=%s", ApiProvider.API_PAY, payId);
    }

    public void addOrder(OrderModel order) {
        mTransaction.addSQLModel(OrderDbModel.fromModel(order));
    }

    public void updateOrder(OrderModel order) {
        // A status update from an OrderModel also sets deliverState back to DELIVER_PENDING.
        mTransaction.updateSQLModel(order.payId(), order.status(), DELIVER_PENDING);
    }

    void updateOrder(String payId, int status, int deliverState) {
        mTransaction.updateSQLModel(payId, status, deliverState);
    }

    public void removeOrder(String payId) {
        mTransaction.delete(payId);
    }

    /**
     * Orders still processing (2) or failed (3), newest first.
     */
    public OrderDbModel[] queryAbnormalOrder() {
        return mTransaction.queryAbnormal();
    }

    /**
     * Paid (0) or processing (2) orders whose goods are not delivered yet.
     */
    OrderDbModel[] queryUndelivered() {
        // Rows marked DELIVER_DONE are dropped by packing the kept rows to the front of the same
        // array; three rows with the middle one done give count 2, holding the first and the
        // third.
        OrderDbModel[] pending = mTransaction.queryPendingDelivered();
        int count = 0;
        for (OrderDbModel order : pending) {
            if (order.deliverState != DELIVER_DONE) {
                pending[count++] = order;
            }
        }
        OrderDbModel[] undelivered = new OrderDbModel[count];
        System.arraycopy(pending, 0, undelivered, 0, count);
        return undelivered;
    }

    /**
     * Asks the server for the state of every abnormal order and stores the answers. The listener
     * gets the number of orders asked about once every answer is in; failed requests leave their
     * order as it was.
     */
    public void updateAllOrder(final QueryListener listener) {
        final OrderDbModel[] orders = queryAbnormalOrder();
        if (orders.length == 0) {
            listener.onFinished(0);
            return;
        }

        // A one-element array gives the anonymous listeners a shared counter they can change;
        // every answer counts it down, whether it succeeded or failed.
        final int[] remaining = {orders.length};
        for (final OrderDbModel order : orders) {
            Request.get()
                    .api(inquiryUrl(order.payId))
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            if (result.success()) {
                                AlResult<Void> state = RuleFactory.newRule(order.channelId)
                                        .apply(result.data().json());
                                // The status comes from the channel's rule, and the order's
                                // deliverState is kept as it was.
                                order.status = state.code();
                                updateOrder(order.payId, order.status, order.deliverState);
                            }

                            if (--remaining[0] == 0) {
                                // Passes the number of orders asked about, not the number of
                                // successful answers.
                                listener.onFinished(orders.length);
                            }
                        }
                    });
        }
    }

    public interface QueryListener {
        void onFinished(int count);
    }
}
