/*
 * Queues each pending post and starts one executor task per enqueue. Each task takes one post off
 * the shared queue and delivers it, so posts can run in parallel and finish in any order.
 */
package cn.m4399.operate.support.xbus;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Delivers each event in a task of its own on the XBus executor, so events may run at once.
 */
class AsyncPoster implements Runnable, Poster {
    private final Queue<PendingPost> queue = new LinkedList<>();

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.offer(pendingPost);
        }
        // Exactly one run per enqueue, so every queued post is taken by some run, though not
        // necessarily the one started here.
        XBus.singleton().executorService.execute(this);
    }

    @Override
    public void run() {
        PendingPost pendingPost;
        synchronized (this) {
            // Polled under the same lock as offer, because a LinkedList is not thread-safe.
            pendingPost = queue.poll();
        }
        if (pendingPost != null) {
            try {
                XBus.singleton().invokeSubscriber(pendingPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
