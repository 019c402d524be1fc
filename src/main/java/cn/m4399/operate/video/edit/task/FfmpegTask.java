/*
 * Runs one ffmpeg command on the calling executor thread and returns its exit state, elapsed time
 * and optional log path as an FfmpegTaskResult. The native call reports no progress, so run()
 * starts a VirtualTaskProgressCalculator that estimates progress on the main looper from an
 * expected distance and speed. It stops that calculator once Ffmpeg.waitFor returns. cancel() acts
 * only after exec has stored a positive pid.
 */
package cn.m4399.operate.video.edit.task;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ffmpeg 任务
 */
public class FfmpegTask extends Task<FfmpegTaskResult> {
    private final String[] mArgs;
    private final DistanceSpeedMeasurer mDistanceSpeedMeasurer;
    private int mPid;

    public FfmpegTask(String[] args, DistanceSpeedMeasurer distanceSpeedMeasurer) {
        mArgs = args;
        mDistanceSpeedMeasurer = distanceSpeedMeasurer;
    }

    private File logDir() {
        final File dir = new File(AlContext.appContext().getFilesDir(), "m4399_temp");
        SdkFileIO.mkdirsIfNeed(dir);
        return dir;
    }

    /**
     * createTempFile gives each run a unique name; on IOException this returns null, the same
     * value non-debuggable runs pass, so the command still runs without a log file.
     */
    private String logPath() {
        String logPath;
        try {
            logPath = File.createTempFile("ffmpeg_cmd_", ".log", logDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
            logPath = null;
        }
        return logPath;
    }

    public void cancel() {
        if (mPid > 0) {
            Ffmpeg.cancel(mPid);
        }
    }

    @Override
    protected FfmpegTaskResult run(TaskProgressCallback taskProgressCallback) {
        final long t0 = SystemClock.elapsedRealtime();

        int pid;
        int state = -1;
        final String logPath = AlLog.debuggable() ? logPath() : null;
        final VirtualTaskProgressCalculator virtualTaskProgressCalculator = new VirtualTaskProgressCalculator(
                mDistanceSpeedMeasurer.distance(), mDistanceSpeedMeasurer.speed(), taskProgressCallback);

        virtualTaskProgressCalculator.start();
        pid = Ffmpeg.exec(mArgs, logPath);
        mPid = pid;
        // A non-positive pid means the process never started, so state stays -1 and nothing is
        // awaited.
        if (pid > 0) {
            // waitFor blocks this executor thread until ffmpeg exits, which keeps the estimated
            // progress ticking for the whole run.
            state = Ffmpeg.waitFor(pid);
        }
        if (logPath != null) {
            AlLog.d(SdkFileIO.read(logPath));
        }
        // Halts whichever stage is ticking at its next post; Task.exec reports the final 1.0
        // itself.
        virtualTaskProgressCalculator.stop();

        // 总耗时
        final long duration = SystemClock.elapsedRealtime() - t0;
        if (AlLog.debuggable()) {
            AlLog.d("duration:%d", duration);
        }
        // A failed exit is still returned normally, so it reaches the listener through onSuccess
        // and callers must check state.
        return new FfmpegTaskResult(state, duration, logPath);
    }

    /**
     * Feeds stage 1, where progress equals elapsed milliseconds times speed divided by distance.
     */
    public interface DistanceSpeedMeasurer {
        float distance();

        float speed();
    }

    /**
     * Estimates progress in chained stages that all run on the main looper. Stage 1 rises linearly
     * with time up to 0.94, stage 2 adds a fixed step per tick up to 0.99, and stage 3 reports
     * nothing more. Every stage checks the shared mState, so stop() ends the chain whichever stage
     * is active.
     */
    protected static class VirtualTaskProgressCalculator {
        private static final float STAGE1_PROGRESS_MAX = 0.94f;
        /**
         * Starting from 0.94, about 1,820 ticks of this step reach 0.99, roughly a minute at one
         * tick per 33 ms.
         */
        private static final float STAGE2_PROGRESS_INCREMENT = 2.7500006e-05f;
        private static final float STAGE2_PROGRESS_MAX = 0.99f;
        private static final long CALC_INTERVAL = 1000 / 30;
        /**
         * Static and bound to the main looper, so every stage, and the progress callback it calls,
         * runs on the UI thread.
         */
        private static final Handler mHandler = new Handler(Looper.getMainLooper());

        private final float mDistance;
        private final float mSpeed;
        private final AtomicBoolean mState = new AtomicBoolean(false);
        private final TaskProgressCallback mTaskProgressCallback;

        public VirtualTaskProgressCalculator(float distance, float speed, TaskProgressCallback taskProgressCallback) {
            mDistance = distance;
            mSpeed = speed;
            mTaskProgressCallback = taskProgressCallback;
        }

        public void start() {
            mState.set(true);
            // Each onFinish builds the next stage and runs it at once inside the same handler
            // callback, handing over the progress reached.
            mHandler.post(new Stage1(
                    new StageListener() {
                        @Override
                        public void onFinish(float progress) {
                            new Stage2(
                                    new StageListener() {
                                        @Override
                                        public void onFinish(float progress) {
                                            new Stage3(null).run();
                                        }
                                    },
                                    progress)
                                    .run();
                        }
                    }));
        }

        public void stop() {
            mState.set(false);
        }

        private interface StageListener {
            void onFinish(float progress);
        }

        private static class Stage3 extends Stage {
            public Stage3(StageListener stageListener) {
                super(stageListener);
            }

            @Override
            public void run() {
            }
        }

        private class Stage2 extends Stage {
            float mProgress;

            public Stage2(StageListener stageListener, float initialProgress) {
                super(stageListener);

                mProgress = initialProgress;
            }

            @Override
            public void run() {
                if (mState.get()) {
                    mProgress += STAGE2_PROGRESS_INCREMENT;
                    // Stage 2 stops at 0.99, so estimated progress never reaches 1.0.
                    if (mProgress <= STAGE2_PROGRESS_MAX) {
                        mTaskProgressCallback.onProgress(mProgress);
                        mHandler.postDelayed(this, CALC_INTERVAL);
                    } else {
                        finish(mProgress);
                    }
                }
            }
        }

        private class Stage1 extends Stage {
            final long startT;

            public Stage1(StageListener stageListener) {
                super(stageListener);

                startT = SystemClock.elapsedRealtime();
            }

            @Override
            public void run() {
                if (mState.get()) {
                    long timeConsumed = SystemClock.elapsedRealtime() - startT;
                    // Example: distance 10000 and speed 1 give 0.5 after 5000 ms and reach the
                    // 0.94 cap after 9400 ms.
                    float progress = timeConsumed * mSpeed / mDistance;
                    if (progress <= STAGE1_PROGRESS_MAX) {
                        mTaskProgressCallback.onProgress(progress);
                        mHandler.postDelayed(this, CALC_INTERVAL);
                    } else {
                        // Hands over the cap rather than the overshooting value, so stage 2 starts
                        // exactly at 0.94.
                        finish(STAGE1_PROGRESS_MAX);
                    }
                }
            }
        }

        private static abstract class Stage implements Runnable {
            private final StageListener mStageListener;

            public Stage(StageListener stageListener) {
                mStageListener = stageListener;
            }

            protected void finish(float progress) {
                if (mStageListener != null) {
                    mStageListener.onFinish(progress);
                }
            }
        }
    }
}
