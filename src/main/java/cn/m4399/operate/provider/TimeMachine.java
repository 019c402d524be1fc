/*
 * Runs a repeating tick on the main looper and fans it out to registered tasks and foreground
 * observers. start() records the current foreground state and schedules mTicker one period later.
 * Each run of mTicker first checks for a foreground switch, then advances both second counters by
 * the period, then ticks a snapshot of the tasks. It schedules itself again only while mStarted
 * holds. Task subclasses turn the raw tick into their own view: PeriodTask passes it on unchanged,
 * and AbsoluteConditionTask adds up the elapsed seconds against a threshold.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.App;

import java.util.ArrayList;
import java.util.List;

/**
 * A timer that ticks every periodSec seconds on the main looper while started. Each tick tells
 * every task whether the app is in the foreground, and a switch between foreground and background
 * is announced to the action observers before the tasks run.
 */
public class TimeMachine {
    /**
     * The tick length and the step added to both counters on every tick; the delay is this times
     * 1000, so periodSec 5 gives postDelayed(5000) and adds 5 to each counter.
     */
    private final long mPeriodSec;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Task> mTasks = new ArrayList<>();
    private final List<ActionObserver> mActionObservers = new ArrayList<>();

    private boolean mStarted;
    /**
     * Seeded by start(), so the first tick announces a switch only if the state changed after
     * start() ran.
     */
    private boolean mForeground;
    // Seconds since the first start, and since the last foreground/background switch.
    private long mSinceStart;
    private long mSinceLast;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            boolean foreground = App.isForeground();
            // Observers hear of a switch before any task is ticked, so tasks on that same tick
            // already see the new foreground value.
            if (foreground != mForeground) {
                mForeground = foreground;
                mSinceLast = 0;
                Action action = foreground ? Action.APP_FOREGROUND : Action.APP_BACKGROUND;
                // Iterates over a copy, so an observer that registers another observer during the
                // callback does not disturb the loop.
                for (ActionObserver observer : new ArrayList<>(mActionObservers)) {
                    observer.onAction(action);
                }
            }

            // The counters advance after the switch check, so on a switch tick mSinceLast goes
            // from 0 to the period: with period 5, tasks see sinceLast 5 on the tick that found
            // the switch.
            mSinceStart += mPeriodSec;
            mSinceLast += mPeriodSec;
            // Tasks may remove themselves, or others, while being ticked.
            for (Task task : new ArrayList<>(mTasks)) {
                // Skips a task that an earlier task removed during this same tick, since the copy
                // still holds it.
                if (mTasks.contains(task)) {
                    task.tick(foreground, mSinceStart, mSinceLast, mPeriodSec);
                }
            }

            // If a task or observer calls cancel() during this run, the flag is already false and
            // the chain ends here.
            if (mStarted) {
                mHandler.postDelayed(this, mPeriodSec * 1000);
            }
        }
    };

    public TimeMachine(long periodSec) {
        mPeriodSec = periodSec;
    }

    public void addActionObserver(ActionObserver observer) {
        mActionObservers.add(observer);
    }

    /**
     * Duplicates are ignored, so a task is ticked at most once per tick.
     */
    public void addTimeObserver(Task task) {
        if (!mTasks.contains(task)) {
            mTasks.add(task);
        }
    }

    public void removeTimeObserver(Task task) {
        mTasks.remove(task);
    }

    /**
     * Starting a started machine does nothing. The first tick comes one period later.
     */
    public void start() {
        if (mStarted) {
            return;
        }

        mStarted = true;
        mForeground = App.isForeground();
        // Uses postDelayed rather than post, which is why the first tick lands one full period
        // after start().
        mHandler.postDelayed(mTicker, mPeriodSec * 1000);
    }

    /**
     * Stops ticking. Tasks and observers stay registered, so start() resumes them.
     */
    public void cancel() {
        mStarted = false;
        // Drops a tick that is waiting to run; a tick that is already running finishes but does
        // not schedule another, because mStarted is now false.
        mHandler.removeCallbacks(mTicker);
    }

    public enum Action {
        APP_FOREGROUND,
        APP_BACKGROUND
    }

    public interface ActionObserver {
        void onAction(Action action);
    }

    /**
     * The common type of everything ticked by a TimeMachine.
     */
    public abstract static class Task {
        /**
         * elapse is always the machine's period in seconds.
         */
        abstract void tick(boolean inForeground, long sinceStart, long sinceLast, long elapse);
    }

    /**
     * Receives every tick as it is. Subclasses keep their own accumulation against mPeriod.
     */
    public abstract static class PeriodTask extends Task {
        protected long mPeriod;
        protected long mAccumulation;

        public PeriodTask(int periodSec) {
            mPeriod = periodSec;
        }

        @Override
        void tick(boolean inForeground, long sinceStart, long sinceLast, long elapse) {
            onTick(inForeground, sinceStart, sinceLast, elapse);
        }

        public abstract void onTick(boolean inForeground, long sinceStart, long sinceLast, long elapse);
    }

    /**
     * Counts down from mThreshold seconds, in the foreground and in the background alike.
     */
    public abstract static class AbsoluteConditionTask extends Task {
        protected long mThreshold;
        private long mCount;

        public AbsoluteConditionTask(long threshold) {
            mThreshold = threshold;
        }

        @Override
        void tick(boolean inForeground, long sinceStart, long sinceLast, long elapse) {
            // With threshold 10 and period 5: the first tick gives count 5, countingDown true and
            // remaining 5; the second gives 10, false and 0; the third gives 15, false and -5.
            mCount += elapse;
            onTick(mCount < mThreshold, mThreshold, mCount, mThreshold - mCount);
        }

        /**
         * @param countingDown True while the threshold has not been reached
         * @param total        The threshold, in seconds
         * @param count        Seconds counted since the task was first ticked
         * @param remaining    Seconds left until the threshold, negative once passed
         */
        public abstract void onTick(boolean countingDown, long total, long count, long remaining);
    }
}
