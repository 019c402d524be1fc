/*
 * Public entry points for the upgrade flow, each handing work to a helper: doCheck runs TaskCheck
 * on the shared thread pool and reports an UpgradeInfo result, doQuickCheck hands a listener to
 * UpgradeProvider, and doUpgrade shows the dialog chosen by UpgradeController. doDownload fetches
 * either the patch or the full apk into model.tempFilePath(). doInstall reads that same path
 * later, either launching the installer on it or passing it to TaskMerge as the patch to merge
 * with the installed apk. Callers get results through UpgradeProgress callbacks, which wrap the
 * lower-level task callbacks.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

public class ApiUpgrade {
    /**
     * Float so that byte counts divide into fractional megabytes, e.g. 15,728,640 / 1,048,576 =
     * 15.0.
     */
    static final float BYTES_PER_MB = 1024 * 1024f;

    // Check for upgrade in the background
    public static void doCheck(final UpgradeProgress<UpgradeInfo> progress) {
        new TaskCheck(progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Provide the upgrade model to the listener
    public static void doQuickCheck(AlListener<UpgradeModel> listener) {
        new UpgradeProvider().provide(listener);
    }

    public static void doUpgrade(UpgradeModel registry, DialogInterface.OnDismissListener listener) {
        UpgradeController.showUpgradeDialog(registry, listener);
    }

    // Download with interior progress bar
    public static void doDownload(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        UpgradeStatistics.upgradeFromInsideDownLoad();

        String savePath = model.tempFilePath();
        // The wrapper forwards start and progress unchanged; on finish, codes 0 and -1 both run
        // model.postDownload() before the caller sees the code, message and data.
        final AsyncTask<String, Long, AlResult<Void>> task = new TaskDownload(new AlProgress<Void>() {

            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                if (code == 0 || code == -1) {
                    model.postDownload();
                }
                progress.onFinished(code, result.message(), result.data());
            }
        });

        // The task starts only if the save file exists or can be created; otherwise the caller
        // gets code 3 and an IO message at once, with no onStart before it.
        if (SdkFileIO.touchIfNeed(savePath)) {
            SdkFileIO.chmod(savePath);
            // Both branches pass the task three strings in the order url, save path, expected MD5;
            // only where the url and hash come from differs.
            if (model.usePatch()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.patchUrl(), savePath, model.patchMd5());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.apkUrl(), savePath, model.apkMd5());
            }
        } else {
            progress.onFinished(3, Res.getString(R.string.m4399_download_error_io), null);
        }
    }

    public static void doInstall(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        // Count
        UpgradeStatistics.upgradeFromInsideInstall();

        // Checked in order: a full local apk wins over a patch, and with neither the caller gets
        // code 3. In this first branch onFinished is sent only when the installer fails to launch.
        if (model.haveLocalApk()) {
            // have full installed package in local path, launch installer directly
            progress.onProgress(5);
            final File desDir = new File(model.tempFilePath());
            if (!App.install(desDir)) {
                progress.onFinished(3, Res.getString(R.string.m4399_ope_upd_error_launch_apk_installer), null);
            }
        } else if (model.haveLocalPatch()) {
            // have only patch in local path, merge it !
            TaskMerge task = new TaskMerge();
            task.setUpgradeProgress(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... values) {
                    progress.onProgress(values);
                    // TaskMerge reports 4 before merging and 5 after a successful merge, so 5 is
                    // the point to call preInstall, just before it launches the installer.
                    if (values[0] == 5) {   // actually is merge finished
                        model.preInstall();
                    }
                }

                @Override
                public void onFinished(int code, String msg, Void data) {
                    progress.onFinished(code, msg, null);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.sourceDir(), model.tempFilePath());
        } else {
            // no local installation files
            progress.onFinished(3, Res.getString(R.string.m4399_ope_upd_error_no_file), null);
        }
    }
}
