/*
 * A callback with one method that hands back an int result code with its message.
 */
package cn.m4399.operate;

/**
 * Receives the result code and message of an operation.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
