/*
 * Collects ffmpeg command-line tokens in call order and returns them as a String array for the
 * Ffmpeg.exec calls. Each option method appends its flag and value and returns this for chaining.
 * ffmpeg applies options by position, so callers must add input-side options before input() and
 * output options before output(), which appends a bare path. Nothing checks duplicates, and
 * clear() empties the list so one builder can be reused.
 */
package cn.m4399.operate.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FfmpegArgsBuilder {
    private final List<String> mArgs = new ArrayList<>();

    /**
     * Uses ffmpeg's millisecond time suffix, so 1500 becomes "1500ms" for both seek and duration.
     */
    private String formatMs(long ms) {
        return ms + "ms";
    }

    public FfmpegArgsBuilder arg(String arg) {
        mArgs.add(arg);
        return this;
    }

    public FfmpegArgsBuilder audioCodec(String acodec) {
        mArgs.add("-acodec");
        mArgs.add(acodec);
        return this;
    }

    public String[] build() {
        // Passing an empty array makes toArray allocate a new array sized to the list.
        return mArgs.toArray(new String[0]);
    }

    public void clear() {
        mArgs.clear();
    }

    public FfmpegArgsBuilder duration(long duration) {
        mArgs.add("-t");
        mArgs.add(formatMs(duration));
        return this;
    }

    public FfmpegArgsBuilder forceKeyFrames(String pts) {
        mArgs.add("-force_key_frames");
        mArgs.add(pts);
        return this;
    }

    public FfmpegArgsBuilder format(String format) {
        mArgs.add("-f");
        mArgs.add(format);
        return this;
    }

    public FfmpegArgsBuilder input(String inputfile) {
        mArgs.add("-i");
        mArgs.add(inputfile);
        return this;
    }

    public FfmpegArgsBuilder output(String outputfile) {
        mArgs.add(outputfile);
        return this;
    }

    public FfmpegArgsBuilder overwrite() {
        mArgs.add("-y");
        return this;
    }

    public FfmpegArgsBuilder r(float fps) {
        mArgs.add("-r");
        // Float.toString turns 30f into "30.0".
        mArgs.add(Float.toString(fps));
        return this;
    }

    public FfmpegArgsBuilder seek(long position) {
        mArgs.add("-ss");
        mArgs.add(formatMs(position));
        return this;
    }

    public FfmpegArgsBuilder size(int width, int height) {
        mArgs.add("-s");
        // For example, 1280 and 720 give "1280x720".
        mArgs.add(width + "x" + height);
        return this;
    }

    public FfmpegArgsBuilder threads(int threads) {
        mArgs.add("-threads");
        mArgs.add(Integer.toString(threads));
        return this;
    }

    public FfmpegArgsBuilder videoCodec(String vcodec) {
        mArgs.add("-vcodec");
        mArgs.add(vcodec);
        return this;
    }

    public FfmpegArgsBuilder vsync(String vsync) {
        mArgs.add("-vsync");
        mArgs.add(vsync);
        return this;
    }
}
