/*
 * Lets an action through at most once per interval of elapsed realtime, and is thread-safe through
 * the synchronized acquire.
 */
package cn.m4399.operate.support;

import android.os.SystemClock;

/**
 * 执行间隔限制器
 */
public class AlIntervalLimiter {
    private final long mInterval;

    private volatile long mLastMilliseconds;

    public AlIntervalLimiter(final long interval) {
        mInterval = interval;
    }

    public synchronized boolean acquire() {
        final long now = SystemClock.elapsedRealtime();
        // With interval 1000 and a success at 5000 ms, a call at 5600 fails and one at 6000
        // succeeds; the first call compares against 0.
        if (now - mLastMilliseconds >= mInterval) {
            mLastMilliseconds = now;
            return true;
        }
        return false;
    }
}
