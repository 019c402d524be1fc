/*
 * Shows an upgrade prompt and moves it through checking, downloading and installing a new game
 * package. Each step is a State whose render() rewrites the same shared views (title, state text,
 * info and progress containers, positive button). ApiUpgrade callbacks (UpgradeProgress) drive the
 * changes between states: a successful check picks PendingDownload or PendingInstall, a finished
 * download enters PendingInstall, and install progress updates the button. The fields mGui,
 * mRetryPolicy and the static pending-install flag are shared by all these callbacks. A compulsory
 * upgrade removes the "next time" button, blocks cancelling and turns a double back press into
 * quitting the game.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 升级弹框
 */
class UpgradeDialog extends AbsDialog {
    /**
     * Window in milliseconds within which a second back press on a compulsory upgrade quits the
     * game.
     */
    private static final long THRESHOLD_BACK_PRESSED = 2000;

    /**
     * 标识：下载安装包成功，但未更新
     */
    private static boolean isPendingInstallState = false;
    /**
     * 升级信息
     */
    private UpgradeModel mGui;
    private long mLastBackPressAt = 0;

    /**
     * One policy is shared by the download and install callbacks, so failures of either count
     * against the same budget.
     */
    private final RetryPolicy mRetryPolicy = new RetryPolicy();

    private final View.OnClickListener mDownloadHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On a mobile data connection the download only starts after the user confirms in a
            // warning dialog; cancelling just closes that dialog and leaves this one as it was.
            if (Device.networkTypeIsMobile()) {
                // 提醒用户使用流量更新
                new ConfirmDialog(getOwnerActivity(),
                        new Builder()
                                .title(R.string.m4399_ope_warning)
                                .negativeButton(R.string.m4399_action_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which) {
                                                dlg.dismiss();
                                            }
                                        })
                                .positiveButton(R.string.m4399_action_goon,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which) {
                                                dlg.dismiss();
                                                doDownload();
                                            }
                                        }),
                        R.string.m4399_ope_upd_traffic_tip
                ).show();
            } else {
                doDownload();
            }
        }
    };

    /**
     * The progress controller is created lazily on the first progress report because only then are
     * the current and total byte counts known.
     */
    private final UpgradeProgress<Void> mDownloadProgress = new UpgradeProgress<Void>() {
        private ProgressController controller;

        @Override
        public void onStart() {
            setVisible(R.id.m4399_ope_upd_ll_container_info, false);
        }

        @Override
        public void onProgress(long... progress) {
            if (null == controller) {
                // The first report must carry at least two values: downloaded bytes so far, then
                // the total size.
                controller = new ProgressController(progress[0], progress[1]);
                controller.initView();
            }

            controller.onProgress(progress[0]);
        }

        @Override
        public void onFinished(int code, String message, Void data) {
            // Both 0 and -1 lead straight to PendingInstall with installNow set, which starts
            // installing after a one-second delay.
            if (code == 0 || code == -1) {
                onStateChanged(new PendingInstall(true));
                return;
            }

            setProgressVisible(false);
            ActivityExt.toast(message);

            // While retries remain, the positive button restarts the download through the same
            // handler (including the mobile data check); once they run out the button only shows a
            // toast.
            if (mRetryPolicy.canRetry()) {
                mRetryPolicy.retry();
                inflatePositiveBan(R.string.m4399_action_retry, mDownloadHandler);
            } else {
                inflatePositiveBan(R.string.m4399_action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityExt.toast(R.string.m4399_ope_upd_retry_exceed);
                    }
                });
            }

        }
    };

    private final View.OnClickListener mInstallHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 执行安装过程
            ApiUpgrade.doInstall(mGui, mInstallProgress);
        }
    };
    private final UpgradeProgress<Void> mInstallProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            setText(R.id.m4399_ope_upd_tv_state,
                    R.string.m4399_ope_upd_install_state_preparing);
        }

        @Override
        public void onProgress(long... progress) {
            // 4: merging the patch; 5: ready to install
            if (progress[0] == 4L) {
                setText(R.id.m4399_ope_upd_tv_state, R.string.m4399_ope_upd_state_merge);
            } else if (progress[0] == 5L) {
                setProgressVisible(false);
                setText(R.id.m4399_ope_upd_tv_state, "");
                inflatePositiveBan(R.string.m4399_ope_upd_install_now, mInstallHandler);
            }
        }

        @Override
        public void onFinished(int code, String message, Void data) {
            // A zero code ends quietly; otherwise the message is shown and, while the retry budget
            // allows, the install button comes back. This path does not consume a retry.
            if (code == 0) {
                return;
            }

            ActivityExt.toast(message);
            if (mRetryPolicy.canRetry()) {
                setProgressVisible(false);
                inflatePositiveBan(R.string.m4399_ope_upd_install_now, mInstallHandler);
            }
        }
    };

    public UpgradeDialog(Activity activity, UpgradeModel upgrade) {
        // A compulsory upgrade makes the dialog non-cancelable, which works with the back-press
        // handling below.
        super(activity, new Builder()
                .cancelable(!upgrade.isCompel())
                .width(R.dimen.m4399_dialog_width_medium)
                .layout(R.layout.m4399_ope_upgrade_dialog_native));
        setOwnerActivity(activity);
        mGui = upgrade;
    }

    /**
     * 加载并开始下载文件
     */
    private void doDownload() {
        // The same event number is also reported when the user goes through the game box button.
        EventReport.reportOnce(68);
        ApiUpgrade.doDownload(mGui, mDownloadProgress);

        // The progress container is shown here, but the download callback's onStart hides the info
        // container, so the progress views take its place.
        setVisible(R.id.m4399_ope_upd_ll_container_progress, true);
        setProgressVisible(true);
    }

    private String formatFloat(String fmt, Object... values) {
        return String.format(Locale.getDefault(), fmt, values);
    }

    /**
     * Reused by every state: re-enables the shared positive button and swaps its label and click
     * action, replacing whatever listener the previous state set.
     */
    private void inflatePositiveBan(int resId, View.OnClickListener listener) {
        TextView btn = (TextView) findViewById(R.id.m4399_id_tv_positive);
        btn.setEnabled(true);
        btn.setText(resId);
        btn.setOnClickListener(listener);
    }

    private void onStateChanged(State state) {
        state.render();
    }

    private void setProgressVisible(boolean show) {
        // the progress indicator replaces the positive button while busy
        setVisible(R.id.m4399_id_tv_positive, !show);

        ImageView cpb = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        if (show) {
            CircleProgressController.apply(cpb);
            setVisible(R.id.m4399_id_iv_cpb, true);
        } else {
            setVisible(R.id.m4399_id_iv_cpb, false);
            // Clearing the drawable stops showing the animated spinner once it is hidden.
            cpb.setImageDrawable(null);
        }
    }

    @Override
    protected void applyParams() {
        setCanceledOnTouchOutside(false);
        // The positive button stub is always inflated; the negative button and its divider exist
        // only when the upgrade is optional, so compulsory dialogs have no way to dismiss from a
        // button.
        inflateViewStub(R.id.m4399_id_stub_positive_container);
        if (!mGui.isCompel()) {
            inflateViewStub(R.id.m4399_id_stub_negative_container);
            inflateViewStub(R.id.m4399_id_stub_vertical_divider);

            TextView btn = (TextView) findViewById(R.id.m4399_id_tv_negative);
            btn.setText(R.string.m4399_ope_upd_action_next_time);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // Use a single style action button
            findViewById(R.id.m4399_id_tv_positive).setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
        }
    }

    @Override
    public void onBackPressed() {
        // For example, a first press at 10000 ms only toasts and stores the time; a second press
        // at 11500 ms is 1500 ms later, below 2000, so the dialog closes and the game activity is
        // force-quit. Because the stored time starts at 0, the first press always only toasts.
        if (mGui.isCompel()) {
            long now = System.currentTimeMillis();
            // exit the game totally if user press 'back' twice
            if (now - mLastBackPressAt < THRESHOLD_BACK_PRESSED) {
                dismiss();
                App.forceQuit(OperateProvider.get().gameActivity());
            } else {
                ActivityExt.toast(R.string.m4399_ope_upd_force_hint);
                // update time for next
                mLastBackPressAt = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onViewCreated() {
        /**
         * 按需显示游戏盒升级按钮
         */
        View box = findViewById(R.id.m4399_ope_id_ll_box_upgrade);
        box.setVisibility(mGui.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);

        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeStatistics.upgradeFromYxh(1);
                EventReport.reportOnce(68);
                new GameBoxAction()
                        .fromPath(R.string.m4399_ope_upd_check_external_update_trace)
                        .gameDetail()
                        .start(getOwnerActivity());
            }
        });

        ((TextView) findViewById(R.id.m4399_ope_upd_tv_message)).setText(
                Html.fromHtml(mGui.upgradeMsg().replaceAll("\r\n", "<br/>"))
        );

        // The dateline is passed to Date, so it is read as milliseconds since the epoch.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ((TextView) findViewById(R.id.m4399_ope_upd_tv_time)).setText(
                Res.getString(R.string.m4399_ope_upd_time,
                        dateFormat.format(new Date(mGui.dateline()))));

        // Every dialog starts in the checking state; downloading or installing is reached only
        // after the user taps the button and the check succeeds.
        onStateChanged(new CheckingVersion());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView cpb = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        if (cpb != null && cpb.getVisibility() == View.VISIBLE) {
            // The spinner is re-applied whenever focus returns so its animation restarts after the
            // window was covered.
            CircleProgressController.apply(cpb);
        }

        // Once any dialog has reached the pending-install state, each focus change rewrites the
        // state text with the downloaded size, e.g. after returning from the system installer.
        if (isPendingInstallState) {
            int colorPrimary = Res.getColor(R.color.m4399_ope_color_primary);
            // Bytes to megabytes with one decimal: 15728640 bytes / 1048576 = 15.0, shown as
            // "15.0M".
            String size = formatFloat("%.1fM", mGui.upgradeSize() / 1048576f);

            setText(R.id.m4399_ope_upd_tv_state,
                    AlText.spanFormat(R.string.m4399_ope_upd_fmt_apk_size_downloaded,
                            new Pair<>(size, new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}),
                            new Pair<>(Res.getString(R.string.m4399_ope_upd_fmt_downloaded),
                                    new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)})));
        }
    }

    /**
     * 打开进度框前，检查版本，并提供检查进度
     */
    private class CheckingVersion implements State {

        @Override
        public void render() {
            setVisible(R.id.m4399_ope_upd_ll_container_info, true);
            setText(R.id.m4399_ope_upd_tv_state, "");
            setVisible(R.id.m4399_ope_upd_ll_container_progress, false);
            setTitle(Res.getString(R.string.m4399_ope_upd_title, mGui.apkVersionName()));
            inflatePositiveBan(R.string.m4399_ope_upd_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays bound to checkVersion after a failed check, so tapping the
                    // relabelled retry button checks again.
                    checkVersion();
                }
            });
        }

        private void checkVersion() {
            ApiUpgrade.doCheck(new UpgradeProgress<UpgradeInfo>() {

                @Override
                public void onStart() {
                    setProgressVisible(true);
                    setText(R.id.m4399_ope_upd_tv_state, R.string.m4399_ope_upd_check_state);
                }

                @Override
                public void onFinished(int code, String message, UpgradeInfo data) {
                    // These two codes are only logged; the spinner and state text from onStart
                    // stay as they are.
                    if (code == 10501 || code == 610) {
                        AlLog.wtf(message);
                    } else if (code == 200) {
                        // The returned info is cast to UpgradeModel; a prepared file on disk skips
                        // the download and goes directly to the install state without
                        // auto-starting.
                        mGui = (UpgradeModel) data;
                        onStateChanged(mGui.havePreparedFile()
                                ? new PendingInstall(false) : new PendingDownload());
                    } else {
                        ActivityExt.toast(message);
                        setText(R.id.m4399_id_tv_positive, R.string.m4399_action_retry);
                        setProgressVisible(false);
                    }
                }
            });
        }
    }

    /**
     * 显示下载信息
     */
    private class PendingDownload implements State {

        @Override
        public void render() {
            setVisible(R.id.m4399_ope_upd_ll_container_info, true);
            setTitle(Res.getString(R.string.m4399_ope_upd_title, mGui.apkVersionName()));
            setVisible(R.id.m4399_ope_upd_ll_container_progress, false);

            TextView sizeView = (TextView) findViewById(R.id.m4399_ope_upd_tv_state);
            sizeView.setText(buildSizeText());

            // Hides the checking spinner and brings back the positive button, now bound to the
            // download handler.
            setProgressVisible(false);
            inflatePositiveBan(R.string.m4399_ope_upd_action_download, mDownloadHandler);
        }

        private CharSequence buildSizeText() {
            String originalSize = formatFloat("%.1fM", mGui.apkSizeByte() / 1048576f);
            int colorPrimary = Res.getColor(R.color.m4399_ope_color_primary);
            // With a patch, the patch size is highlighted and the full package size is shown
            // struck through, e.g. "3.2M" next to a crossed-out "48.0M".
            if (mGui.usePatch()) {
                String size = formatFloat("%.1fM", mGui.patchSizeByte() / 1048576f);
                return AlText.spanFormat(R.string.m4399_ope_upd_fmt_patch_size,
                        new Pair<>(size, new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}),
                        new Pair<>(originalSize, new CharacterStyle[]{new ForegroundColorSpan(colorPrimary),
                                new StrikethroughSpan()}));
            }

            return AlText.spanFormat(R.string.m4399_ope_upd_fmt_apk_size,
                    new Pair<>(originalSize, new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}));
        }
    }

    /**
     * 等待安装
     */
    private class PendingInstall implements State {
        private final boolean installNow;

        public PendingInstall(boolean installNow) {
            this.installNow = installNow;
            // Setting the shared static flag in the constructor means the pending-install text is
            // redrawn on focus changes from this point on.
            isPendingInstallState = true;
        }

        @Override
        public void render() {
            setTitle(Res.getString(R.string.m4399_ope_upd_install_title, mGui.apkVersionName()));

            setVisible(R.id.m4399_ope_upd_ll_container_info, true);
            setVisible(R.id.m4399_ope_upd_ll_container_progress, false);

            TextView sizeView = (TextView) findViewById(R.id.m4399_ope_upd_tv_state);
            String size = formatFloat("%.1fM", mGui.upgradeSize() / 1048576f);
            int colorPrimary = Res.getColor(R.color.m4399_ope_color_primary);
            sizeView.setText(AlText.spanFormat(R.string.m4399_ope_upd_fmt_apk_size_downloaded,
                    new Pair<>(size, new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)}),
                    new Pair<>(Res.getString(R.string.m4399_ope_upd_fmt_downloaded),
                            new CharacterStyle[]{new ForegroundColorSpan(colorPrimary)})));

            if (installNow) {
                // After a download the install starts on the main thread one second later, after
                // the downloaded text has been drawn; the progress indicator stays visible until
                // install progress step 5 hides it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 执行安装过程
                        ApiUpgrade.doInstall(mGui, mInstallProgress);
                    }
                }, 1000);
            } else {
                setProgressVisible(false);
                inflatePositiveBan(R.string.m4399_ope_upd_install_now,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 执行安装过程
                                ApiUpgrade.doInstall(mGui, mInstallProgress);
                            }
                        });
            }
        }
    }

    private interface State {
        void render();
    }

    private static class RetryPolicy {
        /**
         * mConsumed starts at 0 and canRetry holds while it is at most 5, so after six calls to
         * retry() it reaches 6 and canRetry returns false.
         */
        private static final int MaxRetries = 5;
        private int mConsumed;

        public boolean canRetry() {
            return mConsumed <= MaxRetries;
        }

        public void retry() {
            mConsumed++;
        }
    }

    private class ProgressController {
        /**
         * Refresh period in milliseconds; formatSpeed's divisor is derived from it.
         */
        public static final int INTERVAL_REFRESH = 600;

        //实时速度
        private final TextView tvSpeed;
        //已完成大小
        private final TextView tvCompletedSize;
        private final ProgressBar psbDownload;

        /**
         * lValue is the byte count at the previous refresh and rValue the latest reported count;
         * their difference is the bytes loaded during one interval.
         */
        private long lValue;
        private long rValue;

        private final float total;

        public ProgressController(long progress, float total) {
            this.total = total;

            tvSpeed = (TextView) findViewById(R.id.m4399_ope_upd_tv_speed);
            tvCompletedSize = (TextView) findViewById(R.id.m4399_ope_upd_tv_completed_size);
            psbDownload = (ProgressBar) findViewById(R.id.m4399_ope_upd_progress);

            lValue = progress;
            rValue = progress;
        }

        private String formatSpeed() {
            // bytes downloaded within one refresh interval, as KB per second
            float s = (rValue - lValue) / 614.4f;

            return s < 1024 ?
                    UpgradeDialog.this.formatFloat("%.1f KB/S", s) :
                    UpgradeDialog.this.formatFloat("%.1f M/S", s / 1024f);
        }

        private void refreshView() {
            tvSpeed.setText(formatSpeed());
            tvCompletedSize.setText(UpgradeDialog.this.formatFloat("%.1fM / %.1fM",
                    rValue / 1048576f, total / 1048576f));
            // Percentage from bytes: 5242880 of 10485760 gives 0.5 * 100 = 50.
            psbDownload.setProgress((int) (rValue / total * 100));
        }

        void initView() {
            // The refresh loop runs on the speed view's message queue; it draws, moves the
            // baseline to the latest count, and re-posts itself every 600 ms until the reported
            // bytes reach the total.
            tvSpeed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                    lValue = rValue;
                    if (rValue < total) {
                        tvSpeed.postDelayed(this, INTERVAL_REFRESH);
                    }
                }
            }, 0);
        }

        /**
         * 记录最新的已下载字节数
         *
         * @param progress downloaded bytes so far
         */
        void onProgress(long progress) {
            // Only stores the count; the view is redrawn by the refresh loop, so progress reports
            // can arrive faster than the screen updates.
            rValue = progress;
        }
    }
}
