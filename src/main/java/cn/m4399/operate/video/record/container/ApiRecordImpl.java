/*
 * Controls one shared screen-recording session: the menu path checks storage space, startRecord
 * shows the permission flow and registers activity callbacks, and those callbacks start
 * RecordService once the game activity resumes in the created state. Commands reach RecordService
 * as Intents carrying an integer "RecordService.KEY_ACTION". When recording pauses, the file's
 * duration is read and reported, and the file is either stored as is or trimmed by fastClip first.
 * The status field drives these decisions, and every delayed step runs on the main thread through
 * mHandler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.R;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.CheckStorageSpace;
import cn.m4399.operate.video.edit.ApiVideoEdit;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.Storage;
import cn.m4399.operate.video.record.sus.SusController;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRecordImpl {
    public static final int STATUS_INITIALIZE = -1, STATUS_ENTER = 1, STATUS_PENDING = 2, STATUS_CREATED = 3,
            STATUS_STARTED = 4, STATUS_PAUSED = 5, STATUS_EXIT = 6;
    private static final ApiRecordImpl SINGLETON = new ApiRecordImpl();
    /**
     * Bound to the main looper, so every postDelay task runs on the UI thread whichever thread
     * schedules it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Package-visible so other classes here can move it through the STATUS_ values; status() is
     * its synchronized reader.
     */
    int status = STATUS_INITIALIZE;
    public final Storage storage = new Storage();
    private boolean mRequireCut;
    /**
     * Non-null while callbacks are registered; startRecord registers only when this is null and
     * stopRecord clears it, so this class installs at most one set at a time.
     */
    private ActivityLifecycle mActivityLifecycle;

    private ApiRecordImpl() {
    }

    public static ApiRecordImpl singleton() {
        return SINGLETON;
    }

    public boolean support() {
        return Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean allow() {
        int msg;
        // Recording is refused when the provider's current game activity differs from the one the
        // floating ball controller tracks.
        if (OperateProvider.get().gameActivity() != OperateProvider.get().getBallController().gameActivity())
            msg = R.string.m4399_record_msg_current_not_support;
        else if (status == STATUS_INITIALIZE || status == STATUS_EXIT)
            return true;
        else
            msg = R.string.m4399_record_msg_already_started;
        ActivityExt.toast(msg);
        return false;
    }

    public void finish() {
        status = STATUS_EXIT;
    }

    public boolean isFirst() {
        return HelpDialog.isFirstEnter(false);
    }

    public synchronized int status() {
        return status;
    }

    public void showRecordMenu(final Activity activity) {
        // The menu opens only if the space check on storage.rootDir() reports success.
        new CheckStorageSpace().check(activity, storage.rootDir(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) Menu.show(activity);
            }
        });
    }

    public void startRecord(Activity activity) {
        // Creates the floating controller with true, then sends action 1 followed by action 2
        // through the same Intent, changing only the extra between starts.
        SusController.singleton().create(true);
        Intent recording = new Intent(activity, RecordService.class);
        recording.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.start(activity, recording);
        recording.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.start(activity, recording);
    }

    public void startRecord(Activity activity, boolean clip, boolean reset) {
        // Below Lollipop nothing happens; reset forces PENDING so a start is possible from any
        // state, otherwise only PENDING or PAUSED proceed.
        if (!support()) return;
        if (reset) status = STATUS_PENDING;
        if (status == STATUS_PENDING || status == STATUS_PAUSED) {
            mRequireCut = clip;
            new Grant().showConfirm(activity);
            if (mActivityLifecycle == null) handleLifecycle(activity);
        }
    }

    public void stopRecord(Activity activity, boolean delete) {
        if (delete) {
            SdkFileIO.rm(storage.nameVideoFile(false));
        }
        // Only a started recording unregisters the callbacks and stops the service; the file
        // deletion above happens in any state.
        if (status == STATUS_STARTED) {
            if (mActivityLifecycle != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycle);
                mActivityLifecycle = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void stopRecord(final Activity activity, final String result) {
        // Marks the session paused before sending action 3, so lifecycle callbacks firing
        // meanwhile see it as paused.
        status = STATUS_PAUSED;
        Intent pause = new Intent(activity, RecordService.class);
        pause.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.start(activity, pause);
        // After 100 ms the duration in milliseconds is read from the file; a failed read or
        // non-positive value ends here with nothing reported or stored.
        postDelay(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(result);
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mmr.release();
                    duration = Long.parseLong(durationStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (duration <= 0) return;
                // One JSON object serves both reports: event 74 gets the raw duration, then
                // "duration" is overwritten for event 75 with the stored length.
                JSONObject value = new JSONObject();
                try {
                    value.put("duration", String.valueOf(duration));
                    EventReport.reportOnce(74, String.valueOf(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: a 90000 ms file with selectDur() of 60 gives target 60000, so fastClip
                // starts at 30000 and keeps the last 60000 ms; a 45000 ms file is stored whole
                // with flag 0.
                long target = Set.selectDur() * 1000L;
                if (duration > target) {
                    fastClip(result, duration - target, target);
                } else storage.onNewFile(result, 0);

                try {
                    value.put("duration", duration > target ? String.valueOf(target) : String.valueOf(duration));
                    EventReport.reportOnce(75, String.valueOf(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    private void fastClip(final String raw, final long pos, final long seconds) {
        // The output path is fixed before the 1000 ms delay; only a successful clip deletes the
        // raw file and stores the result with flag 2, otherwise the raw file stays unstored.
        final String target = storage.output();
        postDelay(new Runnable() {
            @Override
            public void run() {
                ApiVideoEdit.fastClip(raw, pos, seconds, target, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            SdkFileIO.rm(raw);
                            storage.onNewFile(target, 2);
                        }
                    }
                });
            }
        }, 1000);
    }

    public void saveDrafts(String file) {
        // Drafts use flag 1, unclipped recordings 0 and clipped ones 2.
        storage.onNewFile(file, 1);
    }

    public void showPublish(Activity activity, String file, AlListener<Void> listener) {
        PublishDialog.showDialog(activity, file, listener);
    }

    public void postDelay(Runnable action, long delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }

    private void startIntent(final Activity activity) {
        // After 10 ms, creates the floating controller with the current cut choice and sends only
        // action 2.
        postDelay(new Runnable() {
            @Override
            public void run() {
                SusController.singleton().create(mRequireCut);
                Intent recording = new Intent(activity, RecordService.class);
                recording.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.start(activity, recording);
            }
        }, 10);
    }

    private void handleLifecycle(final Activity gameActivity) {
        // Registered on the Application, so these callbacks see every activity: resume acts only
        // for the game activity, pause for any.
        mActivityLifecycle = new ActivityLifecycle() {
            // Stops a second ffmpeg load from starting if the game activity resumes again before
            // the first reports back.
            boolean loading;

            @Override
            public void onActivityResumed(final Activity activity) {
                if (status == STATUS_CREATED && activity.equals(gameActivity)) {
                    if (mRequireCut) {
                        if (!loading) {
                            loading = true;
                            new FfmpegDynamicLoadHelper(gameActivity).waitLoadFinished(new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    loading = false;
                                    if (result.success())
                                        startIntent(gameActivity);
                                    else {
                                        // 动态加载失败
                                        Menu.show(gameActivity);
                                        SdkFileIO.rm(storage.nameVideoFile(false));
                                        ActivityExt.toast(R.string.m4399_record_container_sus_dynamic_load_failure);
                                        // Going back to PENDING lets a later startRecord pass its
                                        // status check without reset.
                                        status = STATUS_PENDING;
                                    }
                                }
                            });
                        }
                    } else {
                        startIntent(gameActivity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A paused session sends action 4 when cutting and destroys the floating
                // controller; a still-started one is saved via interruptSave.
                if (status == STATUS_PAUSED) {
                    stopClipService(activity);
                    SusController.singleton().destroy();
                }
                if (status == STATUS_STARTED) interruptSave(activity);
            }
        };
        gameActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycle);
    }

    private void stopClipService(Activity activity) {
        if (mRequireCut) {
            Intent cut = new Intent(activity, RecordService.class);
            cut.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.start(activity, cut);
        }
    }

    public void interruptSave(final Activity activity) {
        if (status == STATUS_STARTED) {
            // With cutting, the String stopRecord pauses the session and processes the file, then
            // action 4 follows 200 ms later; without cutting, the service stops and the file is
            // kept.
            if (mRequireCut) {
                stopRecord(activity, storage.nameVideoFile(false));
                postDelay(new Runnable() {
                    @Override
                    public void run() {
                        stopClipService(activity);
                    }
                }, 200);
            } else {
                stopRecord(activity, false);
            }
            ActivityExt.toast(R.string.m4399_record_suspension_interrupt_save);
        }
        // The floating controller is destroyed whatever the status.
        SusController.singleton().destroy();
    }
}
