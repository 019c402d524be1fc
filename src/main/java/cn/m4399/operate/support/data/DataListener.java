/*
 * Callback that receives a code, a message and typed data as three separate arguments.
 */
package cn.m4399.operate.support.data;

/**
 * Receives a result code, its message and the data.
 */
public interface DataListener<T> {
    void onFinished(int code, String message, T data);
}
