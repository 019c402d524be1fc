/*
 * Static entry points that choose between the two requester kinds for a caller's executor and
 * listener.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;

public class AlRequesterFactory {

    /**
     * Retries network errors; other failures are delivered to the listener.
     */
    public static <T> AlRequester<T> optional(Activity activity, AlRequestExecutor<T> requestExecutor, AlListener<T> listener) {
        return new AlOptionalRequester<>(activity, requestExecutor, listener);
    }

    /**
     * Retries network errors and other failures, delivering only successes.
     */
    public static <T> AlRequester<T> require(Activity activity, AlRequestExecutor<T> requestExecutor, AlListener<T> listener) {
        return new AlRequireRequester<>(activity, requestExecutor, listener);
    }
}
