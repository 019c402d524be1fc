/*
 * Callback a retry dialog fires when the user presses retry.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

public interface AlResultHandlerOnRetryListener {

    void onRetry();
}
