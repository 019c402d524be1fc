/*
 * Enqueue sends a message only when the handler is not already active. handleMessage then delivers
 * posts until the queue is empty or the time limit is reached. handlerActive, guarded by the
 * poster's lock, links the two so one message at a time owns the queue.
 */
package cn.m4399.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Delivers queued events in the looper's thread, in order. One message drains the queue, handing
 * over to a new message after maxMillisInsideHandleMessage so the looper is not held too long.
 */
class HandlerPoster extends Handler implements Poster {
    private final Queue<PendingPost> queue = new LinkedList<>();
    private final int maxMillisInsideHandleMessage;
    private boolean handlerActive;

    HandlerPoster(Looper looper, int maxMillisInsideHandleMessage) {
        super(looper);
        this.maxMillisInsideHandleMessage = maxMillisInsideHandleMessage;
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.offer(pendingPost);
            // Further posts made while a message is pending or running just join the queue.
            if (!handlerActive) {
                handlerActive = true;
                sendMessage(obtainMessage());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        boolean drained = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost;
                synchronized (this) {
                    pendingPost = queue.poll();
                    // Clearing handlerActive in the same lock as the empty poll keeps an enqueue
                    // that races with this return from being lost.
                    if (pendingPost == null) {
                        handlerActive = false;
                        drained = true;
                        return;
                    }
                }
                // As in XBus's own delivery loop, a failing subscriber is printed and the next
                // event still goes out.
                try {
                    XBus.singleton().invokeSubscriber(pendingPost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Checked after each delivery. With a limit of 10 ms and posts taking 4 ms each,
                // the third post ends at 12 ms; a new message is sent and the rest wait behind
                // other looper messages.
                if (SystemClock.uptimeMillis() - started >= maxMillisInsideHandleMessage) {
                    sendMessage(obtainMessage());
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // Reached on every exit. If anything escapes the loop, handlerActive becomes false so
            // the next enqueue sends a fresh message, while a reschedule keeps it true.
            synchronized (this) {
                if (!drained) {
                    handlerActive = rescheduled;
                }
            }
        }
    }
}
