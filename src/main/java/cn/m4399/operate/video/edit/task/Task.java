/*
 * Base for background jobs. TaskExecutor calls exec on a pool thread, which runs the subclass's
 * run() there and relays every listener callback to the main thread through one handler. Because
 * that handler runs posts in order, the listener sees onStart and 0.0 first, then reported
 * progress, then either 1.0 with onSuccess or onFailure alone.
 */
package cn.m4399.operate.video.edit.task;

import android.os.Handler;
import android.os.Looper;

/**
 * 任务，需通过 {@link TaskExecutor} 提交
 *
 * @param <T> 结果
 */
public abstract class Task<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void commitTo(TaskExecutor taskExecutor, TaskListener<T> taskListener) {
        taskExecutor.commit(this, taskListener);
    }

    protected abstract T run(TaskProgressCallback taskProgressCallback);

    /**
     * Any Throwable from run(), Errors included, becomes onFailure instead of escaping into the
     * pool thread.
     */
    final void exec(final TaskListener<T> taskListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                taskListener.onStart();
                taskListener.onProgress(0.0f);
            }
        });
        try {
            final T result = run(new TaskProgressCallback() {
                @Override
                public void onProgress(final float progress) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            taskListener.onProgress(progress);
                        }
                    });
                }
            });
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    taskListener.onProgress(1.0f);
                    taskListener.onSuccess(result);
                }
            });
        } catch (final Throwable throwable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    taskListener.onFailure(throwable);
                }
            });
        }
    }

    protected interface TaskProgressCallback {
        void onProgress(float progress);
    }
}
