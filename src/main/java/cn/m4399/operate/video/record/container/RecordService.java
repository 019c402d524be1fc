/*
 * Runs screen recording as a foreground service driven by intents whose KEY_ACTION extra selects
 * create, start, pause or stop. Create shows the foreground notification, obtains the media
 * projection from the consent result and builds a RecordContainer; start checks storage, starts
 * the recorder and schedules storage checks; pause detaches the display surface and stops the
 * recorder; stop releases everything and stops the service. The handlers share mContainer,
 * mediaProjection, scheduler and the recordStop and insufficient flags, and they report progress
 * through the status field of the ApiRecordImpl singleton. Create has to run first, because it
 * creates the scheduler and container that the other actions use. When the service stops while a
 * container still exists, onDestroy tears it down, registers the output file with storage and, if
 * space ran out, shows a dialog with the recorded duration.
 */
package cn.m4399.operate.video.record.container;

import compat.ServiceStarter;

import util.OperateUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.CheckStorageSpace;
import cn.m4399.operate.video.record.sus.SusController;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordService extends Service {
    /**
     * Values for the KEY_ACTION extra. A missing extra reads as -1, which matches none of them, so
     * such an intent does nothing.
     */
    static final int ACTION_CREATE = 1;
    static final int ACTION_START = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;

    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    /**
     * These two keys carry the result code and data intent from the screen capture consent;
     * parseMediaProjection reads them back.
     */
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    /**
     * Used both as the notification id and as the channel id string. It is static so that
     * onDestroy cancels the same id that startForeground used.
     */
    private static int CHANNEL_INT;

    private NotificationManager mNtfMgr;
    private RecordContainer mContainer;
    private MediaProjection mediaProjection;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Set by the periodic storage check when space runs out; onDestroy then shows the insufficient
     * storage dialog.
     */
    private boolean insufficient;
    /**
     * True after a pause has stopped the recorder. ACTION_STOP then only releases the display and
     * recorder instead of calling destroy.
     */
    private boolean recordStop;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The container is still present only if ACTION_STOP has not already torn it down.
        // Examples are a stop caused by the storage check, or the system destroying the service.
        if (mContainer != null) {
            // The output path is read before destroy because mContainer is cleared immediately
            // afterwards.
            String output = mContainer.output;

            mContainer.destroy();
            mContainer = null;
            mediaProjection.stop();
            mediaProjection = null;
            scheduler.shutdownNow();

            // The recording is passed to storage only if the output file can be accessed.
            if (SdkFileIO.accessible(output)) {
                record().storage.onNewFile(output, 0);
            }

            // After 400 ms the floating controller is removed and a dialog shows how much was
            // recorded.
            if (insufficient) {
                record().postDelay(
                        new Runnable() {
                            @Override
                            public void run() {
                                SusController.singleton().destroy();
                                // The duration is 0 when storage has no entry for this output
                                // file; otherwise it comes from the newest entry. The green font
                                // tag is rendered by Html.fromHtml in popStorageDialog.
                                String duration =
                                        OperateUtils.concat(
                                                "<font color='#27c089'>",
                                                record()
                                                        .storage
                                                        .duration(
                                                                record()
                                                                                .storage
                                                                                .queryByMp4(output)
                                                                        == null
                                                                ? 0
                                                                : record()
                                                                        .storage
                                                                        .queryNew()
                                                                        .duration()),
                                                "</font>");
                                popStorageDialog(
                                        OperateProvider.get().gameActivity(),
                                        getString(
                                                R.string
                                                        .m4399_record_insufficient_storage_space_content,
                                                duration));
                            }
                        },
                        400);
            }
        }

        // Removes the foreground notification that showNotification posted under CHANNEL_INT.
        if (mNtfMgr != null) {
            mNtfMgr.cancel(CHANNEL_INT);
            mNtfMgr = null;
        }

        // Record finished
        if (record().status != 6) {
            // Status 6 is left unchanged; any other status is overwritten with 2.
            record().status = 2;
        }
    }

    /**
     * Runs the synchronous space check against the storage root and reports the outcome to the
     * listener as OK or BAD.
     */
    private void check(CheckStorageSpace checkStorageSpace, AlListener<Void> listener) {
        boolean check = checkStorageSpace.checkStorageSpace(record().storage.rootDir());
        listener.onFinished(check ? AlResult.OK: AlResult.BAD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is dispatched.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int action = intent.getIntExtra(KEY_ACTION, -1);
        // Entry for service
        if (action == ACTION_CREATE) {
            // The scheduler is created even if setup fails, because stop and onDestroy call
            // shutdownNow on it. Status 3 is set only when setup succeeded.
            boolean started = onServiceStart(intent);
            scheduler = new ScheduledThreadPoolExecutor(1);
            if (started) {
                record().status = 3;
            }
            // Start record
        } else if (action == ACTION_START) {
            // The check runs with the game activity and reports asynchronously. The same checker
            // is reused later by the periodic check.
            CheckStorageSpace checkStorageSpace = new CheckStorageSpace();

            checkStorageSpace.check(
                    OperateProvider.get().gameActivity(),
                    record().storage.rootDir(),
                    new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            // mContainer is null if setup during create failed; in that case, and
                            // when storage is short, the floating controller is removed and
                            // recording does not start.
                            if (result.success() && mContainer != null) {
                                try {
                                    mContainer.recorder.start();
                                    recordStop = false;
                                    record().status = 4;

                                    // Periodically check the storage space, stop when it runs out
                                    scheduler.scheduleAtFixedRate(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    check(
                                                            checkStorageSpace,
                                                            new AlListener<Void>() {
                                                                @Override
                                                                public void onFinished(
                                                                        AlResult<Void> result) {
                                                                    if (!result.success()) {
                                                                        insufficient = true;
                                                                        stopSelf();
                                                                    }
                                                                }
                                                            });
                                                }
                                            },
                                            5,
                                            10,
                                            TimeUnit.MINUTES);
                                } catch (final Exception e) {
                                    // If start or scheduling throws, the floating controller is
                                    // removed and an error toast is shown. Status stays at its
                                    // previous value.
                                    SusController.singleton().destroy();
                                    ActivityExt.toast(R.string.m4399_record_msg_error_recording);
                                    e.printStackTrace();
                                }
                            } else {
                                SusController.singleton().destroy();
                            }
                        }
                    });
            // Pause
        } else if (action == ACTION_PAUSE) {
            try {
                // The surface is detached first, so the virtual display no longer renders into the
                // recorder's surface before the recorder is stopped. Exceptions, including a
                // missing container, are caught below.
                mContainer.display.setSurface(null);
                mContainer.recorder.stop();
                recordStop = true;
                scheduler.shutdownNow();
            } catch (Exception e) {
                // If the pause failed, recordStop stays false, so a later stop uses the full
                // destroy path.
                recordStop = false;
                e.printStackTrace();
            }

            // Stop recorder
        } else if (action == ACTION_STOP) {
            if (mContainer != null) {
                // After a successful pause the recorder is already stopped, so only the display
                // and recorder are released.
                if(recordStop){
                    mContainer.display.release();
                    mContainer.recorder.release();
                }else{
                    mContainer.destroy();
                }
                // Clearing the container makes onDestroy skip its teardown block, so on this path
                // no file is registered and no dialog is shown.
                mContainer = null;

                mediaProjection.stop();
                mediaProjection = null;
                scheduler.shutdownNow();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Packs the consent result into an ACTION_CREATE intent and starts the service through start.
     */
    static void create(Activity activity, int resultCode, Intent data) {
        Intent service = new Intent(activity, RecordService.class);
        service.putExtra(KEY_PERMISSION_CODE, resultCode);
        service.putExtra(KEY_PERMISSION_DATA, data);
        service.putExtra(KEY_ACTION, ACTION_CREATE);
        start(activity, service);
    }

    /**
     * Start the record service.
     *
     * @param intent The intent with args.
     * @return True if to start, false otherwise.
     */
    private boolean onServiceStart(Intent intent) {
        // The notification is shown before the projection is requested, so the service is already
        // in the foreground even if parsing fails.
        showNotification();

        MediaProjection mp = parseMediaProjection(intent);
        if (mp == null) {
            return false;
        }

        try {
            // The output name comes from storage, and the container is bound to the projection.
            mContainer =
                    new RecordContainer(getApplicationContext())
                            .output(record().storage.nameVideoFile(true))
                            .create(mp);
            // Recorder errors only show a toast and log what and extra; recording is not stopped
            // here.
            mContainer.recorder.setOnErrorListener(
                    new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                            ActivityExt.toast(R.string.m4399_record_msg_error_recording);
                            AlLog.e(
                                    Res.getString(
                                            R.string.m4399_record_msg_cap_error_recording,
                                            new Object[]{what, extra}));
                        }
                    });

        } catch (final Exception e) {
            e.printStackTrace();
            // On setup failure the service stops itself. Returning false keeps the status from
            // being set to 3.
            stopSelf();
            return false;
        }

        return true;
    }

    private MediaProjection parseMediaProjection(Intent intent) {
        // The projection is created once from the consent extras, and the result code defaults to
        // -1 if absent. Later calls reuse it until stop or onDestroy clears it.
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int code = intent.getIntExtra(KEY_PERMISSION_CODE, -1);
            mediaProjection =
                    ((MediaProjectionManager)
                                    getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                            .getMediaProjection(code, data);
        }

        return mediaProjection;
    }

    private void popStorageDialog(final Activity activity, final String content) {
        // The dialog cannot be cancelled, so it closes only through the positive button or the
        // close action. Both of these simply dismiss it.
        AbsDialog.Builder builder =
                (new AbsDialog.Builder())
                        .width(R.dimen.m4399_dialog_width_medium)
                        .layout(R.layout.m4399_ope_insufficient_storage_space_dialog)
                        .cancelable(false)
                        .positiveButton(
                                R.string
                                        .m4399_record_insufficient_storage_space_positive_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
        new ActionDialog(activity, builder) {
            @Override
            protected void onViewCreated() {
                setText(R.id.m4399_record_id_check_content, Html.fromHtml(content));
                setText(
                        R.id.m4399_record_id_check_tip,
                        R.string.m4399_record_insufficient_storage_space_tip);
                setAction(
                        R.id.m4399_ope_id_ib_close,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });
            }
        }.show();
    }

    /**
     * Shortcut to the shared recording state that holds status and storage.
     */
    private ApiRecordImpl record() {
        return ApiRecordImpl.singleton();
    }

    /** Show notification to make the Service foreground. */
    private void showNotification() {
        // Runs only once while mNtfMgr is set. onDestroy clears it, so a new service instance
        // posts a fresh notification.
        if (mNtfMgr == null) {
            mNtfMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Show notification
            CharSequence title = getString(R.string.m4399_record_ntf_title_fallback);
            try {
                // Falls back to the string resource title if the application label cannot be read.
                title = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignored) {
            }

            // nextInt(8999) returns 0 to 8998, so the id lies between 4399 and 13397; for example,
            // 0 gives 4399.
            String ntfChannel =
                    String.valueOf(CHANNEL_INT = (new Random().nextInt(8999) + 4399));
            Notification notification = null;
            // On O and later, the notification needs a channel with this id. The channel is
            // registered before startForeground posts the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification to stay foreground.
                notification =
                        new Notification.Builder(this, ntfChannel)
                                .setSmallIcon(R.drawable.m4399_ope_share_gamebox_icon)
                                .setContentTitle(title)
                                .setContentText(
                                        getString(R.string.m4399_record_ntf_content))
                                .build();
                // Channel
                NotificationChannel channel =
                        new NotificationChannel(ntfChannel, title, NotificationManager.IMPORTANCE_DEFAULT);
                mNtfMgr.createNotificationChannel(channel);
            } else {
                notification =
                        new Notification.Builder(this)
                                .setSmallIcon(R.drawable.m4399_ope_share_gamebox_icon)
                                .setContentTitle(title)
                                .setContentText(
                                        getString(R.string.m4399_record_ntf_content))
                                .build();
            }
            startForeground(CHANNEL_INT, notification);
        }
    }

    /**
     * On Q and later, the service is started through ServiceStarter; earlier versions call
     * startService directly.
     */
    static void start(final Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceStarter.start(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
