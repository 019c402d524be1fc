/*
 * Plays an input video on a SurfaceView with a MediaPlayer and lets the user choose a start and
 * end range on VideoEditSeekBarView. It then either publishes the file or saves it as a draft,
 * clipping the chosen range to the output path with ffmpeg first when the range has changed. A
 * clip runs only after a storage-space check and after the ffmpeg library has finished loading.
 * The player is built in surfaceCreated and released in surfaceDestroyed, and the playback
 * position is carried across through mOldMediaPlayerCurrentPosition. Two shared flags keep the
 * flow in order: mOperation blocks overlapping back and publish actions, and mExitExecuted makes
 * teardown run once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.CheckStorageSpace;
import cn.m4399.operate.video.TipsProvider;
import cn.m4399.operate.video.edit.fun.VideoEditFun;
import cn.m4399.operate.video.edit.fun.VideoEditFunListener;
import cn.m4399.operate.video.edit.task.FfmpegTask;
import cn.m4399.operate.video.record.ApiRecord;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频编辑 fragment.
 */
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Argument keys read in initModel: ARG_INPUT is the source video that gets played and clipped,
     * and ARG_OUTPUT is where a clip is written.
     */
    public static final String ARG_INPUT = "input";
    public static final String ARG_OUTPUT = "output";

    /**
     * Tolerance in milliseconds for closeToEnd. For example, with the end at 8000 and the cursor
     * at 7950, the distance is 50, which is at most 100, so the cursor counts as at the end.
     */
    private static final int CLOSE_TO_END_SCOPE = 100;

    /**
     * Bound to the main looper, so the sync runnable and the delayed operation release run on the
     * UI thread alongside the view and player calls.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private FrameLayout mFlVideo;
    private SurfaceView mSvVideo;

    private FrameLayout mFlTips;
    private ImageButton mIbtnPlay;
    private VideoEditSeekBarView mSbSeekBar;

    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Busy flag for back and publish. acquireOperation sets it, and it is cleared when the dialog
     * closes, the clip finishes or fails, or a delay expires. A second tap while it is set is
     * ignored.
     */
    private final AtomicBoolean mOperation = new AtomicBoolean(false);
    /**
     * Guards exit so teardown and finishing the activity happen once. This matters because exit
     * can be reached from the ffmpeg load failure, the error dialog, a successful publish and the
     * back dialog.
     */
    private final AtomicBoolean mExitExecuted = new AtomicBoolean(false);
    /**
     * Null between surfaceDestroyed and the next surfaceCreated, and after exit; every use checks
     * for null first.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * 释放 {@link #mMediaPlayer} 时记录的播放位置，重新创建并准备完成后恢复到该位置。
     *
     * @see #transitionSeekTo(int)
     */
    private int mOldMediaPlayerCurrentPosition;

    /**
     * true - 已开始播放；
     * <p>
     * false - 未播放、已暂停或已播放结束。
     */
    private boolean mPlayStarted;

    /**
     * While playback runs, copies the player position to the seek bar cursor and reposts itself.
     */
    private final Runnable mSyncCurrentRunnable = new Runnable() {

        @Override
        public void run() {
            if (null != mMediaPlayer) {
                int end = mSbSeekBar.calcEndMs();
                int position = mMediaPlayer.getCurrentPosition();
                if (position < end) {
                    mSbSeekBar.currentSeekTo(position);
                    // The delay is min(33, remaining), so the last tick lands near the end. For
                    // example, at position 7980 with the end at 8000, the next run is 20 ms later.
                    long next = Math.min(33, (end - position));
                    mHandler.postDelayed(this, next);
                } else if (end != mMediaPlayer.getDuration()) {
                    pause();
                }
            }
        }
    };

    /**
     * Runs the ffmpeg clip and returns a cancellable FfmpegTask; released in exit.
     */
    private VideoEditFun mVideoEditFun;

    /**
     * ffmpeg 动态加载 so 库
     */
    FfmpegDynamicLoadHelper mFfmpegDynamicLoadHelper;

    /**
     * 上次剪辑成功的参数，相同参数不再重复剪辑
     */
    VideoEditClipParams mClippedVideoEditClipParams;

    private String mInput;
    private String mOutput;

    /**
     * Returns true only for the caller that switches the flag from false to true. That caller must
     * later call releaseOperation or delayReleaseOperation.
     */
    private boolean acquireOperation() {
        return mOperation.compareAndSet(false, true);
    }

    /**
     * Exits at once if neither end of the range moved. Otherwise a dialog offers three choices:
     * exit without saving, clip then save as a draft and exit, or close the dialog. Every path
     * releases the operation. A failed clip releases it without exiting, so the user stays on the
     * screen.
     */
    private void back() {
        if (acquireOperation()) {
            if (isChanged()) {
                AbsDialog.Builder builder = new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_video_edit_exit_dialog)
                        .width(R.dimen.m4399_dialog_width_medium)
                        .title(R.string.m4399_ope_video_edit_exit_dialog_title)
                        .cancelable(false)
                        .negativeButton(
                                R.string.m4399_ope_video_edit_exit_dialog_negative_text,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        exit();
                                        releaseOperation();
                                    }
                                })
                        .positiveButton(
                                R.string.m4399_ope_video_edit_exit_dialog_positive_text,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // The draft is saved and the editor closed only after a
                                        // successful clip; requestClip skips the clip if the same
                                        // range was already produced.
                                        requestClip(new AlListener<Void>() {

                                            @Override
                                            public void onFinished(AlResult<Void> result) {
                                                if (result.success()) {
                                                    ApiRecord.saveDrafts(mOutput);

                                                    exit();
                                                }
                                                releaseOperation();
                                            }
                                        });
                                    }
                                });
                // An anonymous ActionDialog so the close icon can get its action once the dialog
                // view exists. Closing releases the operation without exiting.
                new ActionDialog(nonNullActivity(), builder) {

                    @Override
                    protected void onViewCreated() {
                        final Dialog dialog = this;

                        setAction(
                                R.id.m4399_ope_id_ib_close,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        releaseOperation();
                                    }
                                });
                    }
                }.show();
            } else {
                exit();
                releaseOperation();
            }
        }
    }

    /**
     * Stops an animated seek in progress, so its remaining frames do not override a newer seek
     * target.
     */
    private void cancelTransitionSeekTo() {
        if (null != mSeekToValueAnimator && mSeekToValueAnimator.isStarted()) {
            mSeekToValueAnimator.cancel();
        }
    }

    /**
     * Shows a non-cancelable progress dialog and starts the ffmpeg clip from its onViewCreated. On
     * finish it fills the bar, dismisses the dialog, reports the new duration on success and
     * passes OK or BAD to the listener.
     */
    final void clip(final VideoEditClipParams params, final AlListener<Void> listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_video_edit_progress_dialog)
                .width(R.dimen.m4399_dialog_width_medium)
                .theme(R.style.m4399_Theme_Dialog_Base)
                .cancelable(false)
                .title(R.string.m4399_ope_video_edit_progress_bar_dialog_title);
        new ProgressBarDialog(nonNullActivity(), builder) {
            // Set by the cancel button, so a failure that follows a user cancel shows no failure
            // toast.
            private boolean mCanceled = false;

            @Override
            protected void onViewCreated() {
                super.onViewCreated();

                // Fractional progress from 0 to 1 is scaled to this maximum. For example, 0.25
                // becomes 2500 out of 10000.
                setMax(10000);
                setProgress(0);

                final FfmpegTask ffmpegTask = mVideoEditFun.clip(
                        params.input,
                        params.seekMs,
                        params.durationMs,
                        params.output,
                        new VideoEditFunListener() {

                            @Override
                            public void onStart() {
                                setProgress(0);
                            }

                            @Override
                            public void onProgress(float progress) {
                                int current = (int) (getMax() * progress);

                                setProgress(current);
                            }

                            @Override
                            public void onFinished(boolean successful, String message) {
                                int max = getMax();
                                setProgress(max);

                                dismiss();

                                // The toast appears only for real failures, while the listener is
                                // told the result in every case, including after a cancel.
                                if (!mCanceled && !successful) {
                                    ActivityExt.toast(R.string.m4399_ope_video_clip_failed);
                                }

                                if (successful) {
                                    reportClipNewVideoDuration(params.durationMs);
                                }

                                listener.onFinished(successful ? AlResult.OK : AlResult.BAD);
                            }
                        });

                setAction(
                        R.id.m4399_ope_id_btn_cancel,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mCanceled = true;

                                // Cancellation goes through the task; the result still reaches the
                                // listener through onFinished if the task reports it.
                                ffmpegTask.cancel();
                            }
                        });
            }
        }.show();
    }

    /**
     * Uses the seek bar cursor rather than the player position, so it works even when the player
     * has not started.
     */
    private boolean closeToEnd() {
        return closeToEnd(mSbSeekBar.calcCurrentMs());
    }

    /**
     * Absolute distance, so a cursor slightly past the end also counts as close. For example, an
     * end of 5000 and a cursor of 5080 gives 80, which is true.
     */
    private boolean closeToEnd(int position) {
        int end = mSbSeekBar.calcEndMs();
        int scope = Math.abs(position - end);

        return scope <= CLOSE_TO_END_SCOPE;
    }

    /**
     * Keeps the busy flag set for a while after a successful publish starts, so repeated taps
     * during that time are ignored.
     */
    private void delayReleaseOperation(long delayMillis) {
        mHandler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        releaseOperation();
                    }
                },
                delayMillis);
    }

    /**
     * Teardown order: pause, release the player, then release the edit function. The activity
     * finishes only after ffmpeg loading completes, so finishing never happens while the library
     * is still loading.
     */
    private void exit() {
        if (mExitExecuted.compareAndSet(false, true)) {
            pause();
            releaseMediaPlayer();
            mVideoEditFun.release();
            mFfmpegDynamicLoadHelper.waitLoadFinished(new AlListener<Void>() {

                @Override
                public void onFinished(AlResult<Void> result) {
                    finishActivity();
                }
            });
        }
    }

    private void hideIbtnPlay() {
        mIbtnPlay.setVisibility(View.INVISIBLE);
    }

    /**
     * With no tips shown, the video area gets equal 40dp top and bottom margins.
     */
    private void hideTips() {
        mFlTips.setVisibility(View.GONE);

        // 无提示时 fl_video 上下边距一致
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFlVideo.getLayoutParams();
        int margin = Res.dip2px(40f);
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        mFlVideo.setLayoutParams(lp);
    }

    /**
     * Builds a fresh player for the given surface. It uses media/movie AudioAttributes on API 21
     * and above and the music stream type below that, sets the data source and listeners, then
     * prepares asynchronously. Exceptions, for example from setDataSource, reach the caller, which
     * shows the error dialog.
     */
    private void initMediaPlayer(SurfaceHolder holder) throws Exception {
        mMediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build();
            mMediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // 设置 SurfaceHolder 之后才能正常渲染
        mMediaPlayer.setDisplay(holder);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        // mInput comes from the fragment arguments in initModel.
        mMediaPlayer.setDataSource(mInput);

        mMediaPlayer.setOnVideoSizeChangedListener(
                new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        // The video size is stored so later layout changes can re-fit the surface.
                        mVideoWidth = width;
                        mVideoHeight = height;

                        measureSvVideoSize();
                    }
                });
        mMediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // 加载完后清除背景
                        mSvVideo.setBackgroundColor(Color.alpha(0));

                        // The seek bar range spans the whole file, from 0 to the duration.
                        mSbSeekBar.setRange(0, mMediaPlayer.getDuration(), 1000);
                        // Restores the position saved by releaseMediaPlayer, or 0 for the first
                        // player. If that position equals the range end, the restore is animated.
                        transitionSeekTo(mOldMediaPlayerCurrentPosition);
                    }
                });

        mMediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Acts only after a real play. It stops the sync, snaps the cursor to the
                        // range end and shows the play button.
                        if (mPlayStarted) {
                            stopSyncCurrent();

                            mSbSeekBar.currentSeekTo(mSbSeekBar.calcEndMs());
                            showIbtnPlay();
                            mPlayStarted = false;
                        }
                    }
                });
        mMediaPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (AlLog.debuggable()) {
                            AlLog.e("video error: what %d, extra %d", what, extra);
                        }
                        videoError();
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });

        mMediaPlayer.prepareAsync();
    }

    /**
     * Animates a seek target over 500 ms with deceleration. Each frame calls seekToImpl with no
     * listener, which also clears any listener set earlier.
     */
    private ValueAnimator mSeekToValueAnimator;

    private void initSeekToValueAnimator() {
        mSeekToValueAnimator = new ValueAnimator();
        mSeekToValueAnimator.setDuration(500);
        mSeekToValueAnimator.setInterpolator(new DecelerateInterpolator());
        mSeekToValueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        seekToImpl(value, null);
                    }
                });
    }

    /**
     * The range counts as changed if either handle has moved from its initial position. This
     * decides whether back asks to save and whether publish clips.
     */
    private boolean isChanged() {
        return mSbSeekBar.isStartChanged() || mSbSeekBar.isEndChanged();
    }

    /**
     * Persisted flag set when the user confirms the tips; it defaults to false, so tips are
     * requested on first use.
     */
    private boolean isTipsOkayed() {
        return SdkPreference.get(PREF_KEY_VIDEO_EDIT_TIPS_OKAYED, false);
    }

    /**
     * Fits the surface inside its parent while keeping the video aspect ratio. It compares the
     * cross-multiplied ratios so no division happens until a side is chosen. It returns early when
     * any size is still 0.
     */
    private void measureSvVideoSize() {
        ViewGroup parent = (ViewGroup) mSvVideo.getParent();

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // 尺寸未知时不测量
        if (0 == mVideoWidth || 0 == mVideoHeight || 0 == parentWidth || 0 == parentHeight) {
            return;
        }

        ViewGroup.LayoutParams lp = mSvVideo.getLayoutParams();

        // Example: video 1920x1080 in a 1000x1000 parent. Since 1920*1000 > 1000*1080, the width
        // is 1000 and the height is 1000*1080/1920 = 562.
        if (mVideoWidth * parentHeight > parentWidth * mVideoHeight) {
            lp.width = parentWidth;
            lp.height = parentWidth * mVideoHeight / mVideoWidth;
        } else {
            lp.width = mVideoWidth * parentHeight / mVideoHeight;
            lp.height = parentHeight;
        }

        mSvVideo.setLayoutParams(lp);
    }

    /**
     * Does nothing unless the player is playing. Otherwise it clears the started flag, stops the
     * cursor sync and fades the play button in.
     */
    private void pause() {
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayStarted = false;
            stopSyncCurrent();
            showIbtnPlay();
        }
    }

    /**
     * If the cursor is within 100 ms of the range end, playback restarts from the range start, and
     * start() is called only once that seek completes. Otherwise playback resumes where it is. The
     * cursor sync is started right away in both cases.
     */
    private void play() {
        if (null != mMediaPlayer && !mMediaPlayer.isPlaying()) {
            if (closeToEnd()) {
                seekTo(mSbSeekBar.calcStartMs(), new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        hideIbtnPlay();
                        mMediaPlayer.start();
                        mPlayStarted = true;
                    }
                });
            } else {
                hideIbtnPlay();
                mMediaPlayer.start();
                mPlayStarted = true;
            }
            startSyncCurrent();
        }
    }

    /**
     * With an unchanged range, publishes the input file directly. With a changed range, clips
     * first and then publishes the output. Success keeps the busy flag set for 500 ms, and a
     * failed clip releases it at once.
     */
    private void publish() {
        if (acquireOperation()) {
            if (isChanged()) {
                requestClip(
                        new AlListener<Void>() {

                            @Override
                            public void onFinished(AlResult<Void> result) {
                                if (result.success()) {
                                    showPublish(mOutput);
                                    delayReleaseOperation(500);
                                } else {
                                    releaseOperation();
                                }
                            }
                        });
            } else {
                showPublish(mInput);
                delayReleaseOperation(500);
            }
        }
    }

    /**
     * Saves the current position before reset and release, so the next player built on
     * surfaceCreated can restore it in onPrepared.
     */
    private void releaseMediaPlayer() {
        if (null != mMediaPlayer) {
            mOldMediaPlayerCurrentPosition = mMediaPlayer.getCurrentPosition();

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void releaseOperation() {
        mOperation.set(false);
    }

    /**
     * Sends the clipped duration in milliseconds, as a string under the duration key, through
     * EventReport.reportOnce.
     */
    private void reportClipNewVideoDuration(long newDuration) {
        try {
            String duration = Long.toString(newDuration);
            JSONObject params = new JSONObject().put("duration", duration);

            // 只上报一次
            EventReport.reportOnce(77, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds clip parameters from the seek bar: seek is the range start and duration is end minus
     * start. For example, a start of 2000 and an end of 9000 give a seek of 2000 and a duration of
     * 7000.
     */
    private void requestClip(final AlListener<Void> listener) {
        final VideoEditClipParams params =
                new VideoEditClipParams(
                        mInput,
                        mSbSeekBar.calcStartMs(),
                        mSbSeekBar.calcEndMs() - mSbSeekBar.calcStartMs(),
                        mOutput);

        // The same range was already clipped successfully, so the existing output is reused
        // without running ffmpeg again.
        if (params.equals(mClippedVideoEditClipParams)) {
            listener.onFinished(AlResult.OK);
        } else {
            // The space needed is the input file size plus 50,000,000 bytes, checked against the
            // directory of the output path.
            long spaceBytes = new File(mInput).length() + 50_000_000;
            String parentDirPath = "" + new File(mOutput).getParent();
            new CheckStorageSpace(spaceBytes)
                    .check(
                            nonNullActivity(),
                            parentDirPath,
                            new AlListener<Void>() {

                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    if (result.success()) {
                                        // 等待 ffmpeg so 库加载结束
                                        mFfmpegDynamicLoadHelper.waitLoadFinished(new AlListener<Void>() {

                            @Override
                            public void onFinished(AlResult<Void> result) {
                                if (result.success()) {
                                    clip(params, new AlListener<Void>() {

                                        @Override
                                        public void onFinished(AlResult<Void> result) {
                                            if (result.success()) {
                                                // Only a successful clip is remembered, so a failed
                                                // or cancelled one is retried next time.
                                                mClippedVideoEditClipParams = params;
                                            }

                                            listener.onFinished(result);
                                        }
                                    });
                                } else {
                                    // Any failure along the chain, whether storage or library
                                    // loading, reports BAD to the caller, which then releases its
                                    // operation.
                                    listener.onFinished(AlResult.BAD);
                                }
                            }
                        });
                                    } else {
                                        listener.onFinished(AlResult.BAD);
                                    }
                                }
                            });
        }
    }

    /**
     * Tips are shown only when the request succeeds and the text is non-empty; otherwise the tips
     * area stays hidden.
     */
    private void requestShowTips() {
        TipsProvider.requestTips(
                new AlListener<TipsProvider.TipsModel>() {

                    @Override
                    public void onFinished(AlResult<TipsProvider.TipsModel> result) {
                        if (result.success()) {
                            String tips = result.data().editTips;

                            if (AlText.nonEmpty(tips)) {
                                showTips(tips);
                            }
                        }
                    }
                });
    }

    /**
     * A direct seek cancels any animated seek first, so the two do not compete.
     */
    private void seekTo(int msec, MediaPlayer.OnSeekCompleteListener listener) {
        cancelTransitionSeekTo();
        seekToImpl(msec, listener);
    }

    /**
     * Sets the seek-complete listener before seeking, so a null argument clears the callback left
     * by an earlier play. API 26 and above seek with SEEK_CLOSEST, while older versions use the
     * single-argument seekTo.
     */
    private void seekToImpl(int msec, MediaPlayer.OnSeekCompleteListener listener) {
        if (null != mMediaPlayer) {
            mMediaPlayer.setOnSeekCompleteListener(listener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mMediaPlayer.seekTo((long) msec, MediaPlayer.SEEK_CLOSEST);
            } else {
                mMediaPlayer.seekTo(msec);
            }
        }
    }

    private void setTipsOkayed() {
        SdkPreference.set(PREF_KEY_VIDEO_EDIT_TIPS_OKAYED, true);
    }

    /**
     * Fades the play button in over 300 ms whenever playback stops.
     */
    private void showIbtnPlay() {
        mIbtnPlay.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        mIbtnPlay.startAnimation(animation);
    }

    /**
     * Leaves the editor only when publishing reports success; otherwise the user stays on the
     * editing screen.
     */
    private void showPublish(final String file) {
        ApiRecord.showPublish(
                nonNullActivity(),
                file,
                new AlListener<Void>() {

                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            exit();
                        }
                    }
                });
    }

    /**
     * Shows the tips text and narrows the video area's margins to 16dp on top and 22dp at the
     * bottom to make room.
     */
    private void showTips(String tips) {
        setText(R.id.m4399_ope_id_tv_tips_text, tips);
        mFlTips.setVisibility(View.VISIBLE);

        // 显示提示时调整 fl_video 上下边距
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFlVideo.getLayoutParams();
        lp.topMargin = Res.dip2px(16f);
        lp.bottomMargin = Res.dip2px(22f);
        mFlVideo.setLayoutParams(lp);
    }

    /**
     * Posting runs the first sync on the next loop pass; the runnable then schedules itself.
     */
    private void startSyncCurrent() {
        mHandler.post(mSyncCurrentRunnable);
    }

    /**
     * Removes pending sync runs so the cursor stops moving once playback stops.
     */
    private void stopSyncCurrent() {
        mHandler.removeCallbacks(mSyncCurrentRunnable);
    }

    /**
     * 目标位置为末尾时用动画过渡 seek，否则直接 seek。
     *
     * @param msec 目标位置
     */
    private void transitionSeekTo(int msec) {
        cancelTransitionSeekTo();

        if (null != mMediaPlayer) {
            if (null != mSeekToValueAnimator && msec == mSbSeekBar.calcEndMs()) {
                // 最多从末尾前 5000 ms 开始过渡
                int start = Math.max(mMediaPlayer.getCurrentPosition(), (msec - 5000));

                // The animation starts at max(current, end - 5000). For example, with the end at
                // 20000, current 1000 animates from 15000 to 20000, and current 18000 animates
                // from 18000 to 20000.
                mSeekToValueAnimator.setIntValues(start, msec);
                mSeekToValueAnimator.start();
            } else {
                // Any other target, or an animator not yet created, seeks immediately without a
                // listener.
                seekToImpl(msec, null);
            }
        }
    }

    /**
     * A non-cancelable dialog whose only button leaves the editor. It is used for player errors
     * and for failures while building the player.
     */
    private void videoError() {
        AbsDialog.Builder builder =
                new AbsDialog.Builder()
                        .title(R.string.m4399_ope_video_edit_video_error_dialog_title)
                        .width(R.dimen.m4399_dialog_width_medium)
                        .cancelable(false)
                        .positiveButton(
                                R.string.m4399_action_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        exit();
                                    }
                                });
        new ConfirmDialog(
                nonNullActivity(), builder, R.string.m4399_ope_video_edit_video_error_dialog_message)
                .show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_video_edit;
    }

    /**
     * Starts loading the ffmpeg library and exits the editor if loading fails, then creates the
     * clip function and reads the input and output paths. Returns true.
     */
    @Override
    protected boolean initModel() {
        mFfmpegDynamicLoadHelper = new FfmpegDynamicLoadHelper(nonNullActivity());
        // 加载 ffmpeg so 库
        mFfmpegDynamicLoadHelper.waitLoadFinished(
                false,
                new AlListener<Void>() {

                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (!result.success()) {
                            // 加载失败直接退出
                            exit();
                        }
                    }
                });

        mVideoEditFun = new VideoEditFun();

        // 获取入参
        Bundle bundle = getArguments();
        mInput = bundle.getString(ARG_INPUT);
        mOutput = bundle.getString(ARG_OUTPUT);

        return true;
    }

    /**
     * Finds the views, wires the back, publish and tips buttons, seek bar changes, tap-to-toggle
     * and surface callbacks. The player itself is built later, in surfaceCreated.
     */
    @Override
    protected void initView() {
        mFlVideo = (FrameLayout) findViewById(R.id.m4399_ope_id_fl_video);
        mSvVideo = (SurfaceView) findViewById(R.id.m4399_ope_id_sv_video);

        mFlTips = (FrameLayout) findViewById(R.id.m4399_ope_id_fl_tips);
        mIbtnPlay = (ImageButton) findViewById(R.id.m4399_ope_id_ibtn_play);
        mSbSeekBar = (VideoEditSeekBarView) findViewById(R.id.m4399_ope_id_sb_seek_bar);

        initSeekToValueAnimator();

        // 操作区
        setAction(
                R.id.m4399_ope_id_ibtn_back,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
        setAction(
                R.id.m4399_ope_id_btn_publish,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publish();
                    }
                });

        // 操作详情区
        hideTips();

        // 确认过的提示不再显示
        if (!isTipsOkayed()) {
            requestShowTips();
        }

        setAction(
                R.id.m4399_ope_id_btn_tips_ok,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setTipsOkayed();
                        hideTips();
                    }
                });

        // Relies on mInput having been set in initModel.
        mSbSeekBar.setPath(mInput);
        mSbSeekBar.setOnChangedListener(
                new VideoEditSeekBarView.OnChangedListener() {
                    @Override
                    public void onCurrentChanged(int newValue, boolean fromUser) {
                        // Only changes made by the user pause playback and seek; dragging to the
                        // range end triggers the animated seek.
                        if (fromUser) {
                            pause();
                            // 用户拖动进度条时过渡 seek
                            transitionSeekTo(newValue);
                        }
                    }
                });

        mFlVideo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap toggles between play and pause; taps before the player exists are
                        // ignored.
                        if (null != mMediaPlayer) {
                            if (mMediaPlayer.isPlaying()) {
                                pause();
                            } else {
                                play();
                            }
                        }
                    }
                });

        mSvVideo.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            View v,
                            int left,
                            int top,
                            int right,
                            int bottom,
                            int oldLeft,
                            int oldTop,
                            int oldRight,
                            int oldBottom) {
                        // Re-fits the video only when the surface bounds actually change.
                        if (left != oldLeft
                                || top != oldTop
                                || right != oldRight
                                || bottom != oldBottom) {
                            measureSvVideoSize();
                        }
                    }
                });

        mSvVideo.getHolder().addCallback(
                new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            initMediaPlayer(holder);
                        } catch (Exception e) {
                            AlLog.e(e);
                            videoError();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    // Saves the position and frees the player; the next surfaceCreated builds a
                    // new one and restores that position.
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        pause();
                        releaseMediaPlayer();
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The editor is shown in portrait orientation.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press and runs the same flow as the back button, including the
        // save prompt.
        back();

        return true;
    }

    /**
     * 提示确认后不再提示，持久记录
     */
    public static final String PREF_KEY_VIDEO_EDIT_TIPS_OKAYED = "video_edit_tips_okayed";

    /**
     * Value holder for one clip request. equals is used to skip a clip whose parameters match the
     * last successful one.
     */
    static class VideoEditClipParams {
        public final String input;
        public final long seekMs;
        public final long durationMs;
        public final String output;

        public VideoEditClipParams(
                String input, long seekMs, long durationMs, String output) {
            this.input = input;
            this.seekMs = seekMs;
            this.durationMs = durationMs;
            this.output = output;
        }

        @Override
        public boolean equals(Object obj) {
            // A null or different type returns false, so the first request, when no clip has been
            // made yet, always clips. TextUtils.equals treats two null paths as equal.
            if (obj instanceof VideoEditClipParams) {
                VideoEditClipParams params = (VideoEditClipParams) obj;

                return TextUtils.equals(this.input, params.input)
                        && this.seekMs == params.seekMs
                        && this.durationMs == params.durationMs
                        && TextUtils.equals(this.output, params.output);
            }

            return false;
        }
    }
}
