/*
 * Single-method callback that hands back an AlResult of the given type.
 */
package cn.m4399.operate.support;

/**
 * Receives the result of an asynchronous operation.
 *
 * @param <T> The data type carried by the result.
 */
public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
