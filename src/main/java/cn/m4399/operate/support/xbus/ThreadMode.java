package cn.m4399.operate.support.xbus;

/**
 * The thread a subscription receives its events in.
 */
public enum ThreadMode {
    /**
     * The posting thread, inside the post call.
     */
    POSTING,
    /**
     * The main thread: inline when posted from it, queued to the main looper otherwise.
     */
    MAIN,
    /**
     * Always queued to the main looper, in posting order.
     */
    MAIN_ORDERED,
    /**
     * One background thread at a time, in posting order; inline when posted off the main thread.
     */
    BACKGROUND,
    /**
     * A pool thread of its own for each event.
     */
    ASYNC
}
