/*
 * Wraps a main-looper Handler to run tasks once, after a delay, or a fixed number of times at an
 * interval. timeDown chains repeats: each run posts the next one interval later, with the task as
 * the message token, so remove can cancel the pending wrapper. Intervals are counted from when
 * each run finishes, so any delays add up.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class AlTimer {

    private final Handler mTimer;

    public AlTimer() {
        mTimer = new Handler(Looper.getMainLooper());
    }

    void clear() {
        try {
            // Passing null removes every pending callback and message on this handler.
            mTimer.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    void clearDelay() {
        // Clears everything 30 ms from now, including work posted in the meantime.
        mTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTimer.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    void delay(Runnable runnable, long period) {
        mTimer.postDelayed(runnable, period);
    }

    void post(Runnable runnable) {
        mTimer.post(runnable);
    }

    void remove(Runnable runnable) {
        mTimer.removeCallbacks(runnable);
        // The repeating wrapper of timeDown is posted with the task as its token.
        mTimer.removeCallbacksAndMessages(runnable);
    }

    void schedule(final Runnable task, final long interval) {
        // Integer.MAX_VALUE runs work as an unbounded repeat.
        timeDown(task, interval, Integer.MAX_VALUE);
    }

    void timeDown(final Runnable task,
                          final long interval, final int count) {
        // A count of zero or less schedules nothing. With a count of 3 and an interval of 1000 ms,
        // the task runs at about 1, 2 and 3 seconds.
        if (count <= 0) {
            return;
        }

        // A non-positive interval posts the task once, whatever the count.
        if (interval <= 0) {
            mTimer.post(task);
            return;
        }

        mTimer.postAtTime(new Runnable() {
            @Override
            public void run() {
                task.run();
                timeDown(task, interval, count - 1);
            }
        }, task, SystemClock.uptimeMillis() + interval);
    }
}
