/*
 * Common contract for the queues that deliver posts on their own threads.
 */
package cn.m4399.operate.support.xbus;

/**
 * Queues an event for a subscription, to be delivered in the poster's thread.
 */
interface Poster {
    void enqueue(Subscription subscription, XEvent event);
}
