/*
 * Posts delayed tasks to the main looper and cancels them again, through one static handler that
 * lives as long as the process.
 */
package cn.m4399.operate.flavor.ea.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks later on the main thread through one shared handler.
 */
public class CommonMainHandler {
    /**
     * Bound to the main looper, so a task runs on the UI thread whichever thread posted it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void delayed(Runnable task, long delayMillis) {
        sHandler.postDelayed(task, delayMillis);
    }

    /**
     * Drops every pending run of the task.
     */
    public static void remove(Runnable task) {
        // Only the same Runnable instance matches, so callers must keep the reference they gave to
        // delayed.
        sHandler.removeCallbacks(task);
    }
}
