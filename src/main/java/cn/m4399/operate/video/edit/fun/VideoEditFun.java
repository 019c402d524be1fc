/*
 * Builds ffmpeg argument arrays for clipping a video and runs each one as an FfmpegTask on a
 * private TaskExecutor. Start, progress and finish are passed on to an optional
 * VideoEditFunListener. Each task carries a measurer that gives the input file size as distance
 * and a stored speed through the DistanceSpeedMeasurer interface. After a successful run, the
 * measured rate replaces the stored one under a key for that operation, so the next clip of the
 * same kind starts from the last observed rate. Call release once no more tasks will be committed.
 */
package cn.m4399.operate.video.edit.fun;

import util.OperateUtils;

import cn.m4399.operate.ffmpeg.FfmpegArgsBuilder;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.edit.task.FfmpegTask;
import cn.m4399.operate.video.edit.task.FfmpegTaskResult;
import cn.m4399.operate.video.edit.task.TaskExecutor;
import cn.m4399.operate.video.edit.task.TaskListener;

import java.io.File;

public class VideoEditFun {
    private final TaskExecutor mTaskExecutor;

    public VideoEditFun() {
        this(1);
    }

    public VideoEditFun(int idleNum) {
        mTaskExecutor = new TaskExecutor(idleNum);
    }

    private FfmpegTask commitFfmpegTask(
            String[] ffmpegCmd,
            final InputDistanceSpeedMeasurer inputDistanceSpeedMeasurer,
            final VideoEditFunListener videoEditFunListener) {

        FfmpegTask task = new FfmpegTask(ffmpegCmd, inputDistanceSpeedMeasurer);
        task.commitTo(mTaskExecutor, new TaskListener<FfmpegTaskResult>() {
            @Override
            public void onFailure(Throwable t) {
                AlLog.e(t);

                if (videoEditFunListener != null) {
                    videoEditFunListener.onFinished(false, t.getMessage());
                }
            }

            @Override
            public void onProgress(float progress) {
                if (videoEditFunListener != null) {
                    videoEditFunListener.onProgress(progress);
                }
            }

            @Override
            public void onStart() {
                if (videoEditFunListener != null) {
                    videoEditFunListener.onStart();
                }
            }

            @Override
            public void onSuccess(FfmpegTaskResult result) {
                // state 0 means the ffmpeg run succeeded
                boolean success = result.state == 0;
                if (success) {
                    // Only successful runs update the stored speed, so failed runs never overwrite
                    // it.
                    inputDistanceSpeedMeasurer.actual(result.duration);
                }

                if (videoEditFunListener != null) {
                    videoEditFunListener.onFinished(success, result.logPath);
                }
            }
        });

        return task;
    }

    public FfmpegTask clip(
            String inVideo,
            long startMs, long durationMs,
            String outVideo, VideoEditFunListener listener) {
        // Re-encodes video on one thread and audio to AAC, forcing a key frame whenever t ≥ 5 ×
        // the number already forced, so at 0, 5, 10 s and so on, with variable frame rate;
        // overwrite replaces any existing output file.
        String[] ffmpegCmd = new FfmpegArgsBuilder()
                .input(inVideo)
                .seek(startMs)
                .duration(durationMs)
                .threads(1)
                .videoCodec("libopenh264")
                .forceKeyFrames("expr:gte(t,n_forced*5)")
                .vsync("vfr")
                .audioCodec("aac")
                .overwrite()
                .output(outVideo)
                .build();
        InputDistanceSpeedMeasurer measurer =
                new InputDistanceSpeedMeasurer("clip", inVideo);

        return commitFfmpegTask(ffmpegCmd, measurer, listener);
    }

    public FfmpegTask fastClip(
            String inVideo,
            long startMs, long durationMs,
            String outVideo, VideoEditFunListener listener) {
        // Copies both streams as they are, so no decoding or encoding happens; progress speed is
        // kept apart from clip under its own key.
        String[] ffmpegCmd = new FfmpegArgsBuilder()
                .input(inVideo)
                .seek(startMs)
                .duration(durationMs)
                .videoCodec("copy")
                .audioCodec("copy")
                .overwrite()
                .output(outVideo)
                .build();
        InputDistanceSpeedMeasurer measurer =
                new InputDistanceSpeedMeasurer("fast_clip", inVideo);

        return commitFfmpegTask(ffmpegCmd, measurer, listener);
    }

    public void release() {
        mTaskExecutor.shutdown();
    }

    private static class InputDistanceSpeedMeasurer implements FfmpegTask.DistanceSpeedMeasurer {
        private final static String PREF_KEY_PREFIX_SPEED = "video_edit_fun_speed_";
        /**
         * Used until a first successful run stores a measured value; actual() stores bytes per
         * millisecond, so this is 1024 bytes/ms.
         */
        private final static float DEFAULT_SPEED = 1024;

        private final String mPrefKeySpeed;
        private final float mDistance;

        public InputDistanceSpeedMeasurer(String speedKey, String inFile) {
            mPrefKeySpeed = OperateUtils.concat(PREF_KEY_PREFIX_SPEED, speedKey);
            // File.length() returns 0 for a missing file, so distance is then 0.
            mDistance = new File(inFile).length();
        }

        @Override
        public float distance() {
            return mDistance;
        }

        @Override
        public float speed() {
            return SdkPreference.get(mPrefKeySpeed, DEFAULT_SPEED);
        }

        public void actual(long timeMs) {
            // For example, a 10,240,000-byte input finishing in 5,000 ms stores 2048 bytes/ms, and
            // speed() returns that value on later runs.
            float speed = mDistance / timeMs;
            SdkPreference.set(mPrefKeySpeed, speed);
        }
    }
}
