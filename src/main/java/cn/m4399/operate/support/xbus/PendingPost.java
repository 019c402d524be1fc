/*
 * Pooled holders pairing an event with its subscription. Obtain reuses the last pooled instance or
 * makes a new one, and release clears it and returns it to the shared pool, which is guarded by
 * its own lock.
 */
package cn.m4399.operate.support.xbus;

import java.util.ArrayList;
import java.util.List;

/**
 * An event queued for a subscription. Instances are pooled: take one with
 * {@link #obtainPendingPost(Subscription, XEvent)} and give it back with
 * {@link #releasePendingPost(PendingPost)} once delivered.
 */
final class PendingPost {
    private static final int MAX_POOL_SIZE = 10000;
    private static final List<PendingPost> POOL = new ArrayList<>();

    XEvent event;
    Subscription subscription;

    private PendingPost(Subscription subscription, XEvent event) {
        this.subscription = subscription;
        this.event = event;
    }

    static PendingPost obtainPendingPost(Subscription subscription, XEvent event) {
        synchronized (POOL) {
            int size = POOL.size();
            if (size > 0) {
                // Taking from the end of the ArrayList avoids shifting the other elements.
                PendingPost pendingPost = POOL.remove(size - 1);
                pendingPost.subscription = subscription;
                pendingPost.event = event;
                return pendingPost;
            }
        }
        // Built outside the lock; only the pool needs guarding.
        return new PendingPost(subscription, event);
    }

    static void releasePendingPost(PendingPost pendingPost) {
        // Cleared so a pooled instance does not keep its event or subscriber reachable.
        pendingPost.event = null;
        pendingPost.subscription = null;
        synchronized (POOL) {
            // Keeps the pool from growing without bound.
            if (POOL.size() < MAX_POOL_SIZE) {
                POOL.add(pendingPost);
            }
        }
    }
}
