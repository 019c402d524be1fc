/*
 * Gives two entry points into video editing. edit opens the editing fragment in a host activity,
 * passing the input and output paths as arguments. fastClip cuts a segment with stream copy,
 * without re-encoding. It runs on a VideoEditFun made for that one call, releases its executor
 * when the run ends, and turns the boolean outcome into an OK or BAD result.
 */
package cn.m4399.operate.video.edit;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.fun.VideoEditFun;
import cn.m4399.operate.video.edit.fun.VideoEditFunListener;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class ApiVideoEdit {

    // For edit fragment
    public static void edit(Activity activity, String inVideo, String outVideo) {
        // The fullscreen theme is chosen when the compatNotchScreen option is set; otherwise only
        // the title bar is hidden.
        AbsActivity.Launcher(activity, OperateActivity.class)
                .theme(AlContext.options().compatNotchScreen ?
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Black_NoTitleBar)
                .fragment(VideoEditFragment.class)
                .arg("input", inVideo)
                .arg("output", outVideo)
                .start();
    }

    // For fast clip tool: do lossless clip by ffmpeg
    public static void fastClip(
            String inputVideo, long startMs, long durationMs, String outputVideo,
            final AlListener<Void> alListener) {
        final VideoEditFun videoEditFun = new VideoEditFun();
        videoEditFun.fastClip(inputVideo, startMs, durationMs, outputVideo,
                new VideoEditFunListener() {
                    @Override
                    public void onFinished(boolean success, String cmd) {
                        // Releasing here shuts down the executor made for this single clip; the
                        // start and progress callbacks are ignored, and alListener may be null.
                        videoEditFun.release();
                        if (alListener != null) {
                            alListener.onFinished(success ? AlResult.OK : AlResult.BAD);
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(float progress) {

                    }
                });
    }
}
