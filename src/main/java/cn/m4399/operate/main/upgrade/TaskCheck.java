/*
 * Runs the upgrade check off the main thread. onStart fires first; then the worker finds the
 * installed apk path, picks a folder for downloads, hashes the apk with MD5 and asks
 * UpgradeProvider for an UpgradeModel. The result's code, message and data go to onFinished on the
 * main thread. Without an apk path it stops early with code 3 and never touches storage.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

// Checking for upgrade in the background.
class TaskCheck extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {

    private final UpgradeProgress<UpgradeInfo> mProgress;

    TaskCheck(UpgradeProgress<UpgradeInfo> progress) {
        mProgress = progress;
    }

    @Override
    protected void onPreExecute() {
        mProgress.onStart();
    }

    /**
     * Null when the app info is unavailable, which doInBackground turns into its early failure.
     */
    private String checkSourceDir() {
        ApplicationInfo ai = App.applicationInfo();
        return ai != null ? ai.sourceDir : null;
    }

    /*
     * Check available space for patching in local storage or caches.
     */
    private String checkStorage(String sourceDir) {
        // Generate path
        String folderName = AlContext.options().sdkProgramName;
        Context context = AlContext.appContext();
        String storageState = Environment.getExternalStorageState();
        String displayPath;
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File extStorageDir = context.getExternalFilesDir(null);

            if (extStorageDir != null && extStorageDir.exists()) {
                StatFs stats = new StatFs(extStorageDir.getPath());
                // Both factors are divided by 1024 before multiplying, giving megabytes; e.g.
                // 2,048,000 blocks of 4096 bytes give 2000 * 4 = 8000 MB.
                long freespace = stats.getAvailableBlocks() / 1024 * (stats.getBlockSize() / 1024); // in MB
                long appSize = new File(sourceDir).length() >> 20;
                displayPath = extStorageDir.getAbsolutePath();
                // External storage is used only with room for more than 1.5 times the apk size,
                // e.g. a 50 MB apk needs over 75 MB free; otherwise the app cache is used.
                if (freespace > 1.5 * appSize) {
                    return displayPath + File.separator + folderName; // in external storage
                }
            }
        }

        displayPath = context.getCacheDir().getAbsolutePath();
        String targetPath = displayPath + File.separator + folderName; // in cache
        // Keep up the directories
        SdkFileIO.mkdirs(targetPath);
        SdkFileIO.chmod(targetPath);

        return targetPath;
    }

    @Override
    protected AlResult<UpgradeModel> doInBackground(Void... params) {
        String sourceDir = checkSourceDir();
        if (sourceDir == null) {
            return new AlResult<>(3, false, R.string.m4399_ope_upd_check_source_error);
        }
        String storage = checkStorage(sourceDir);

        return UpgradeProvider.provide(sourceDir, Sign.md5(new File(sourceDir)), storage);
    }

    @Override
    protected void onPostExecute(AlResult<UpgradeModel> result) {
        mProgress.onFinished(result.code(), result.message(), result.data());
    }
}
