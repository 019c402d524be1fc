/*
 * A callback with one method and no arguments: it signals only that initialization has finished.
 */
package cn.m4399.operate;

/**
 * Told when the SDK's initialization has finished.
 */
public interface OpeInitedListener {
    void onInitFinished();
}
