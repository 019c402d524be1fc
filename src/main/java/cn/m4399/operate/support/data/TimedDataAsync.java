package cn.m4399.operate.support.data;

import cn.m4399.operate.support.ChainedMap;

/**
 * A local cached objected with defined lifetime. You should pass a `DataListener` if the object
 * is out of date.
 */
public abstract class TimedDataAsync<T> extends TimedData<T> {
    public TimedDataAsync(long lifetimeMs) {
        super(lifetimeMs);
    }

    protected abstract void async(ChainedMap<String, Object> params, DataListener<T> listener);

    public void get(ChainedMap<String, Object> params, final DataListener<T> l) {
        if (invalid()) {
            async(params, new DataListener<T>() {
                @Override
                public void onFinished(int code, String message, T data) {
                    // A null result keeps the earlier value and timestamp, so the listener gets
                    // the old data, possibly null, together with the failure code.
                    if (data != null) {
                        TimedDataAsync.this.data = data;
                        TimedDataAsync.this.createAt = System.currentTimeMillis();
                    }

                    // Notify with the old data, if failed.
                    l.onFinished(code, message, TimedDataAsync.this.data);
                }
            });
        } else {
            // Cache hits report a fixed 200 and "ok" without calling async.
            l.onFinished(200, "ok", data);
        }
    }

    public void get(DataListener<T> l) {
        get(new ChainedMap<String, Object>(), l);
    }
}
