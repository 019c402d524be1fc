/*
 * Receives a task's lifecycle on the main thread: start, progress, then success or failure.
 */
package cn.m4399.operate.video.edit.task;

public interface TaskListener<T> {
    void onStart();

    void onProgress(float progress);

    void onFailure(Throwable throwable);

    void onSuccess(T result);
}
