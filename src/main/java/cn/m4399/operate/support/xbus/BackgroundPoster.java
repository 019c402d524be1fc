/*
 * One executor task drains the queue. Enqueue starts a task only when none is running, and the
 * executorRunning flag, guarded by the poster's lock, links the two.
 */
package cn.m4399.operate.support.xbus;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Delivers queued events one after another in a single task on the XBus executor, so they run
 * in order and never two at once.
 */
class BackgroundPoster implements Runnable, Poster {
    private final Queue<PendingPost> queue = new LinkedList<>();
    private boolean executorRunning;

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.offer(pendingPost);
            // Checked and set under the lock that also guards the queue, so at most one run loop
            // exists at a time.
            if (!executorRunning) {
                executorRunning = true;
                XBus.singleton().executorService.execute(this);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            PendingPost pendingPost;
            synchronized (this) {
                pendingPost = queue.poll();
                // The flag is cleared in the same lock as the empty poll. A post offered right
                // after is either seen by this loop or finds the flag false and starts a new run,
                // so none is left stranded.
                if (pendingPost == null) {
                    executorRunning = false;
                    return;
                }
            }
            // As in XBus's own delivery loop, a failing subscriber is printed and the next event
            // still goes out.
            try {
                XBus.singleton().invokeSubscriber(pendingPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
