/*
 * Checks whether the volume at a path has at least a minimum number of free bytes and reports OK
 * or BAD to the caller's listener straight away. When space is short, it also posts a dialog to
 * the main thread whose button opens the system internal-storage settings. While shown, the dialog
 * follows its activity's lifecycle: on each resume of that activity it measures the same path
 * again and closes once enough space is free. The close button and the activity's destruction both
 * remove the lifecycle callback.
 */
package cn.m4399.operate.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;

public class CheckStorageSpace {
    /**
     * Decimal megabyte: 1,000,000 bytes, so _50M is 50,000,000 bytes, not 50 × 1,048,576.
     */
    public static final long M = 1_000_000L;
    public static final long _50M = 50 * M;
    private final long mMinBytes;

    public CheckStorageSpace() {
        this(_50M);
    }

    /**
     * @param minBytes minimum required for keeping you from running out of storage.
     */
    public CheckStorageSpace(long minBytes) {
        // The check is spaceBytes >= mMinBytes, so having exactly this many bytes free passes.
        mMinBytes = minBytes;
    }

    /**
     * The dialog is not cancelable, so back or outside taps do not close it; the close button and
     * the resume re-check do.
     */
    private void popInsufficientStorageSpaceDialog(Activity activity, String path) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(R.dimen.m4399_dialog_width_medium)
                .layout(R.layout.m4399_ope_insufficient_storage_space_dialog)
                .cancelable(false)
                .positiveButton(R.string.m4399_ope_video_clean_space,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent toInternalStorage = new Intent();
                                // The action names the Android internal-storage settings screen;
                                // it is started from the activity that shows the dialog.
                                toInternalStorage.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                                ActivityExt.start(activity, toInternalStorage);
                            }
                        });

        new ActionDialog(activity, builder) {
            @Override
            protected void onViewCreated() {
                // Registered on the whole application, so it hears every activity; the identity
                // checks on act limit it to the one that showed this dialog.
                ActivityLifecycle activityLifecycle = new ActivityLifecycle() {
                    @Override
                    public void onActivityDestroyed(Activity act) {
                        super.onActivityDestroyed(act);
                        if (activity == act) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity act) {
                        super.onActivityResumed(act);
                        // Coming back from settings resumes the activity; the dialog is dismissed
                        // only if the path now meets the minimum, otherwise it stays up for the
                        // next resume.
                        if (activity == act && checkStorageSpace(path)) {
                            dismiss();
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                };
                activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);

                setAction(R.id.m4399_ope_id_ib_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
                    }
                });
            }
        }.show();
    }

    /**
     * Main entrance to check storage space.
     */
    public void check(final Activity activity, final String path, AlListener<Void> listener) {
        AlResult<Void> r;

        // The listener gets its result synchronously, before the dialog appears, because the
        // dialog is only posted to the main looper; this lets check run off the main thread.
        if (checkStorageSpace(path)) {
            r = AlResult.OK;
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    popInsufficientStorageSpaceDialog(activity, path);
                }
            });

            r = AlResult.BAD;
        }

        listener.onFinished(r);
    }

    public boolean checkStorageSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            long spaceBytes;

            // From API 18 the long getters are used; the older branch casts the block count to
            // long before multiplying, so 4096-byte blocks × 1,000,000 blocks gives 4,096,000,000
            // without wrapping past int range.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                spaceBytes = statFs.getBlockSizeLong() * statFs
                        .getAvailableBlocksLong();
                /* now spaceBytes is available size in bytes */
            } else {
                spaceBytes = statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
                /* now spaceBytes is in bytes */
            }

            // For example, 4096 × 20,000 = 81,920,000 bytes passes the default 50,000,000 minimum,
            // while 4096 × 10,000 = 40,960,000 fails.
            return spaceBytes >= mMinBytes;
        } catch (Throwable t) {
            AlLog.e(t);

            // Treat the space as enough when it can't be read.
            return true;
        }
    }
}
