package cn.m4399.operate.api;

/**
 * Receives a result code, its message and the data.
 */
public interface OpeDataListener<T> {
    void onFinished(int code, String message, T data);
}
