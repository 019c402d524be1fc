/*
 * Connects the order history to the game's delivery callback. start() refills the shared queue
 * from the history and runs mTick at once and then every INTERVAL. Each tick takes a copy of the
 * queue, counts one slice on each order, drops orders over their limit, and for orders whose turn
 * has come either delivers (status 0) or asks the server. Server answers are written back with
 * DELIVER_PENDING, and an accepted delivery is written with DELIVER_DONE. addInqOrder() puts a new
 * order straight into the queue.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the goods of paid orders through the game's listener. Every INTERVAL ms the queued
 * orders are visited: paid ones are delivered, processing ones are asked about on the server.
 * Each order is visited less and less often (see OrderDbModel.consumable) and dropped after
 * its inquiry limit. Everything runs on the main thread.
 */
public class OrderDeliver {
    /**
     * In milliseconds: one tick every 3 seconds, and each order acts only on the ticks where
     * consumable() allows.
     */
    private static final long INTERVAL = 3000;
    /**
     * Shared by all instances, so the history page can pause and resume delivery.
     */
    private static final List<OrderDbModel> sQueue = new ArrayList<>();

    private final SingleGame.OnDeliveringGoodsListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
            // Schedules the next tick after every tick, so the loop runs until stop() removes it.
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    public OrderDeliver(SingleGame.OnDeliveringGoodsListener listener) {
        mListener = listener;
    }

    /**
     * Empties the queue, which pauses delivery until feedQueue.
     */
    public static void clearQueue() {
        synchronized (sQueue) {
            sQueue.clear();
        }
    }

    /**
     * Refills the queue with the undelivered orders of the current user's history.
     */
    public static void feedQueue() {
        OrderHistory history = ApiRecharge.singleton().history();
        // With no history there is nothing to load, and the queue keeps what it already holds.
        if (history == null) {
            return;
        }
        for (OrderDbModel order : history.queryUndelivered()) {
            enqueue(order);
        }
    }

    /**
     * An order already queued under the same pay id is replaced.
     */
    private static void enqueue(OrderDbModel order) {
        synchronized (sQueue) {
            for (int i = 0; i < sQueue.size(); i++) {
                // A replacement keeps the queue position, and later ticks work on the new object.
                if (sQueue.get(i).payId.equals(order.payId)) {
                    sQueue.set(i, order);
                    return;
                }
            }
            sQueue.add(order);
        }
    }

    private static void dequeue(OrderDbModel order) {
        synchronized (sQueue) {
            sQueue.remove(order);
        }
    }

    public void start() {
        AlLog.v("OrderDeliver start: %s", this);
        feedQueue();
        // Removing first means a second start() does not begin a second loop; post() runs the
        // first tick without waiting.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    /**
     * The queued orders belong to the user being left, so they are dropped too.
     */
    public void stop() {
        AlLog.v("OrderDeliver stop: %s", this);
        mHandler.removeCallbacks(mTick);
        // The queue is static, so this empties it for every instance.
        clearQueue();
    }

    public void addInqOrder(OrderModel order) {
        // Goes through enqueue(), so an order with the same pay id that is already queued is
        // replaced.
        enqueue(OrderDbModel.fromModel(order));
    }

    private void tick() {
        List<OrderDbModel> orders;
        synchronized (sQueue) {
            // Ticks a copy taken under the lock, so deliver() and inquire() can dequeue during the
            // loop.
            orders = new ArrayList<>(sQueue);
        }
        for (OrderDbModel order : orders) {
            // Slices are counted on every tick, even on ticks where the order does nothing.
            order.increaseSlices();
            if (order.overLimit()) {
                dequeue(order);
            } else if (order.consumable()) {
                // Orders loaded from the history are 0 or 2, but addInqOrder() can queue any
                // status, and every status other than 0 is asked about.
                if (order.status == 0) {
                    deliver(order);
                } else {
                    inquire(order);
                }
            }
        }
    }

    /**
     * A refused delivery keeps the order queued, so it is tried again on a later visit.
     */
    private void deliver(OrderDbModel order) {
        // A refused order stays queued and its history row is not touched.
        if (!mListener.onDelivering(order.toOrder())) {
            return;
        }
        dequeue(order);
        OrderHistory history = ApiRecharge.singleton().history();
        if (history != null) {
            // Marked DELIVER_DONE, so queryUndelivered() leaves it out the next time feedQueue()
            // runs.
            history.updateOrder(order.payId, order.status, OrderHistory.DELIVER_DONE);
        }
    }

    /**
     * Paid orders are delivered at once and failed ones leave the queue; still processing ones
     * wait for the next visit.
     */
    private void inquire(final OrderDbModel order) {
        Request.get()
                .api(OrderHistory.inquiryUrl(order.payId))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // A failed request leaves the order as it was, to be asked again on its
                        // next turn.
                        if (!result.success()) {
                            return;
                        }
                        int status = RuleFactory.newRule(order.channelId)
                                .apply(result.data().json()).code();
                        // An unchanged status writes nothing and keeps the order queued.
                        if (status == order.status) {
                            return;
                        }

                        // Updated on the queued object, so the next tick chooses between deliver
                        // and inquire by the new status.
                        order.status = status;
                        OrderHistory history = ApiRecharge.singleton().history();
                        if (history != null) {
                            // Written as DELIVER_PENDING; if deliver() below is accepted it sets
                            // DELIVER_DONE after this.
                            history.updateOrder(order.payId, status, OrderHistory.DELIVER_PENDING);
                        }
                        if (status == 0) {
                            deliver(order);
                        } else if (status != 2) {
                            dequeue(order);
                        }
                    }
                });
    }
}
