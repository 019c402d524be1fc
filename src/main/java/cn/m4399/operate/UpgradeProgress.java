package cn.m4399.operate;

/**
 * Follows an upgrade step: its start, its progress and its result.
 *
 * @param <T> The data delivered with the result.
 */
public interface UpgradeProgress<T> {
    void onStart();

    void onProgress(long... values);

    void onFinished(int code, String message, T data);
}
