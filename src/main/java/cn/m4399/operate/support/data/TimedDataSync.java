/*
 * Returns the cached value, loading it synchronously through sync() when it is stale; a null load
 * keeps the old value.
 */
package cn.m4399.operate.support.data;

/**
 * A local cached objected with defined lifetime.
 */
public abstract class TimedDataSync<T> extends TimedData<T> {
    public TimedDataSync(long lifetimeMs) {
        super(lifetimeMs);
    }

    public T get() {
        if (invalid()) {
            T dat = sync();
            if (dat != null) {
                data = dat;
                createAt = System.currentTimeMillis();
            }
        }

        return data;
    }

    protected abstract T sync();

    /**
     * Forces a load whatever the cache age; null results still leave the old data.
     */
    public T syncAndGet() {
        T dat = sync();
        if (dat != null) {
            data = dat;
            createAt = System.currentTimeMillis();
        }

        return data;
    }
}
