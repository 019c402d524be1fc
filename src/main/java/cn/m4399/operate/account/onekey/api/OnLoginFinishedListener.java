/*
 * A callback with one method whose code is a long, unlike the int codes of OpeResultListener.
 */
package cn.m4399.operate.account.onekey.api;

/**
 * Receives the result of a one-key login, with the user on success.
 */
public interface OnLoginFinishedListener {
    void onLoginFinished(long code, String message, User user);
}
