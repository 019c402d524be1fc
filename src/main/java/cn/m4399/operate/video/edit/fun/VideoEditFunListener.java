/*
 * Callbacks for one video edit run: its start, progress updates, and a result with a success flag
 * and text.
 */
package cn.m4399.operate.video.edit.fun;

public interface VideoEditFunListener {
    void onStart();

    void onFinished(boolean success, String cmd);

    void onProgress(float progress);
}
