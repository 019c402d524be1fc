/*
 * A cached value stamped with its load time, shared by the sync and async loaders.
 */
package cn.m4399.operate.support.data;

/**
 * A local cached objected with defined lifetime.
 */
abstract class TimedData<T> {
    protected static final int LIFETIME_DEFAULT = 1000 * 30;

    final long lifetimeMs;

    volatile T data;
    long createAt;

    public TimedData(long lifetimeMs) {
        this.lifetimeMs = lifetimeMs;
    }

    /**
     * Stale when empty or older than lifetimeMs; e.g. lifetime 30000 expires after 30 seconds.
     */
    protected boolean invalid() {
        return data == null || (System.currentTimeMillis() - createAt) > lifetimeMs;
    }

    public void reset() {
        data = null;
    }
}
