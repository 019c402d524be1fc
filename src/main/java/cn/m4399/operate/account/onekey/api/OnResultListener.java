/*
 * A callback with one method that carries a long result code and its message, and no data.
 */
package cn.m4399.operate.account.onekey.api;

/**
 * Receives the result code and message of a one-key login step.
 */
public interface OnResultListener {
    void onResult(long code, String message);
}
