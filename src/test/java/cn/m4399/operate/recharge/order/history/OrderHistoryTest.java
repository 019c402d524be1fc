/*
 * Writes order rows straight into the SQLTransaction store and reads them back through
 * OrderHistory, checking which rows each query returns, in what order, and which are dropped. Rows
 * get createAt values a few milliseconds apart from one captured now, which fixes the newest-first
 * order. The store is given a one-hour lifetime, and rows older than that are gone once an
 * OrderHistory opens.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.samples.Host;
import cn.m4399.operate.samples.SingleGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The order history's store: which orders each query finds, in which order, and how long they
 * are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    /**
     * One hour in milliseconds; 3,600,000 fits the int the store takes.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final long now = System.currentTimeMillis();

    @Before
    public void startSdk() {
        // The store lives in the SDK's context.
        new Host(SingleGameActivity.class);
    }

    /**
     * Fills every field the store keeps; only the pay id, status and creation time vary between
     * rows.
     */
    private static OrderDbModel row(String payId, int status, long createAt) {
        OrderDbModel order = new OrderDbModel();
        order.payId = payId;
        order.status = status;
        order.createAt = String.valueOf(createAt);
        order.mark = "m-" + payId;
        order.channelId = "77";
        order.money = 6;
        order.payable = 6;
        return order;
    }

    private static List<String> ids(OrderDbModel[] orders) {
        List<String> ids = new ArrayList<>();
        for (OrderDbModel order : orders) {
            // Pairs the id with the status so a query's result can be checked as one string.
            ids.add(order.payId + ":" + order.status);
        }
        return ids;
    }

    @Test
    public void queriesFindOrdersByStateNewestFirstAndDeliveredOnesAreNotDeliveredAgain() {
        SQLTransaction store = new SQLTransaction("OpOrders.db", "uh1", (int) HOUR);
        // Rows are created oldest first, so cancelled is the newest, then failed, waiting and
        // paid.
        store.addSQLModel(row("paid", 0, now - 4));
        store.addSQLModel(row("waiting", 2, now - 3));
        store.addSQLModel(row("failed", 3, now - 2));
        store.addSQLModel(row("cancelled", 1, now - 1));
        // A pay id is stored once; a second add of it changes nothing.
        store.addSQLModel(row("paid", 3, now));
        OrderHistory history = new OrderHistory("h1", 1);
        // The abnormal query returns statuses 3 and 2 newest first, and the undelivered query
        // returns 2 and 0 until paid is marked DELIVER_DONE.
        assertEquals("[failed:3, waiting:2]", ids(history.queryAbnormalOrder()).toString());
        assertEquals("[waiting:2, paid:0]", ids(history.queryUndelivered()).toString());
        history.updateOrder("paid", 0, OrderHistory.DELIVER_DONE);
        assertEquals("[waiting:2]", ids(history.queryUndelivered()).toString());
        // removeOrder deletes the row, so the 4 stored minus 1 leaves 3, and cancelled is still
        // found by its mark.
        history.removeOrder("waiting");
        assertEquals("[failed:3]", ids(history.queryAbnormalOrder()).toString());
        assertEquals(1, store.queryByMark("m-cancelled").length);
        assertEquals(4 - 1, store.queryAll().length);
    }

    @Test
    public void ordersOlderThanTheLifetimeAreDroppedWhenTheHistoryOpens() {
        SQLTransaction store = new SQLTransaction("OpOrders.db", "uh2", (int) HOUR);
        // Two hours old is past the one-hour lifetime and is dropped, while half an hour old is
        // kept.
        store.addSQLModel(row("old", 2, now - 2 * HOUR));
        store.addSQLModel(row("recent", 2, now - HOUR / 2));
        assertEquals("[recent:2]", ids(new OrderHistory("h2", 1).queryAbnormalOrder()).toString());
    }
}
