/*
 * The callback a subscription wraps; onEvent gets each delivered event.
 */
package cn.m4399.operate.support.xbus;

/**
 * Receives the events of the tags it is registered for.
 */
public interface Subscriber {
    void onEvent(XEvent event);
}
