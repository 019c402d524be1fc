/*
 * Wraps a subscriber with its thread mode, its active and snap flags, and an id from a shared
 * atomic counter that fixes its sort order.
 */
package cn.m4399.operate.support.xbus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A subscriber with its delivery settings. Subscriptions sort in the order they were created.
 */
public class Subscription implements Comparable<Subscription> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    final int id;
    final Subscriber subscriber;
    public ThreadMode threadMode = ThreadMode.POSTING;
    /**
     * An inactive subscription is skipped by queued deliveries.
     */
    public volatile boolean active = true;
    /**
     * Unregistered after its first event, see {@link XBus#registerSnap(XEventTag, Subscription)}.
     */
    boolean snap;

    public Subscription(Subscriber subscriber) {
        // incrementAndGet gives distinct ids even when subscriptions are made on several threads;
        // the first id is 1.
        this.id = NEXT_ID.incrementAndGet();
        this.subscriber = subscriber;
    }

    @Override
    public int compareTo(Subscription other) {
        // Compares instead of subtracting, so the sign is right for any two ids; equal ids mean
        // the same subscription.
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Subscription{id=" + id + ", threadMode=" + threadMode + ", snap=" + snap + "}";
    }
}
