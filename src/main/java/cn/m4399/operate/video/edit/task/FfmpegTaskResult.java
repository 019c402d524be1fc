/*
 * Immutable ffmpeg run outcome: exit state (-1 if never started), elapsed milliseconds, and log
 * path or null.
 */
package cn.m4399.operate.video.edit.task;

public class FfmpegTaskResult {
    public final int state;
    public final long duration;
    public final String logPath;

    public FfmpegTaskResult(int state, long duration, String logPath) {
        this.state = state;
        this.duration = duration;
        this.logPath = logPath;
    }
}
