/*
 * Runs committed tasks on a fixed pool of nThreads threads, so at most that many run at once and
 * the rest wait in the queue.
 */
package cn.m4399.operate.video.edit.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private final ExecutorService mExecutorService;

    public TaskExecutor(int nThreads) {
        mExecutorService = Executors.newFixedThreadPool(nThreads);
    }

    public <T> void commit(final Task<T> task, final TaskListener<T> taskListener) {
        // After shutdown the task is dropped silently and its listener gets no callback;
        // shutdown() still lets already queued tasks finish.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    task.exec(taskListener);
                }
            });
        }
    }

    public void shutdown() {
        mExecutorService.shutdown();
    }
}
