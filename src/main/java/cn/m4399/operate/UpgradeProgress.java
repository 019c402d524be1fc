/*
 * Three callbacks for one upgrade step, given data of type T at the end. Only onProgress has a
 * default body, so implementers must write onStart and onFinished.
 */
package cn.m4399.operate;

/**
 * Follows an upgrade step: its start, its progress and its result.
 *
 * @param <T> The data delivered with the result.
 */
public interface UpgradeProgress<T> {
    void onStart();

    /**
     * A check reports no progress, so this does nothing unless overridden.
     */
    default void onProgress(long... values) {
    }

    void onFinished(int code, String message, T data);
}
