/*
 * Rebuilds a full apk from the installed apk plus a downloaded patch with the native applyPatch,
 * then launches the installer on the result. Progress value 4 marks the start of the merge and 5 a
 * successful merge; failures go to onFinished and remove the partial output file.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
    /**
     * Optional; with no listener the merge still runs, but the outcome is only logged and no
     * install is launched.
     */
    UpgradeProgress<Void> mProgress;
    private String destPath;

    @Override
    protected void onPreExecute() {
        if (mProgress != null)
            mProgress.onProgress(4);
    }

    @Override
    protected AlResult<Void> doInBackground(String... paths) {
        // The caller passes the installed apk first and the patch second, an order that differs
        // from applyPatch's parameter order.
        String source = paths[0];   // /path/to/sourceDir , the path of installed apk
        String patchLocation = paths[1];    // /path/to/patchLocation.patch, the path of cached patch
        if (!SdkFileIO.accessible(patchLocation) || !SdkFileIO.accessible(source)) {
            return new AlResult<>(1, false, R.string.m4399_ope_upd_error_file_access);
        }

        // Every ".patch" in the path is removed, e.g. /d/temp.apk.patch becomes /d/temp.apk; any
        // earlier file there is deleted before the new one is created.
        destPath = patchLocation.replace(".patch", "");  // /path/to/temp.apk
        SdkFileIO.rm(destPath);     // remove old
        if (!SdkFileIO.touchIfNeed(destPath)) {
            return new AlResult<>(1, false, R.string.m4399_ope_upd_error_merge_io);
        }
        SdkFileIO.chmod(destPath);

        AlLog.v("%s, %s, %s", patchLocation, source, destPath);
        int mergeResult = applyPatch(patchLocation, source, destPath);
        return mergeResult == 0 ? AlResult.OK : new AlResult<>(2, false, R.string.m4399_ope_upd_error_merge_xdelta3);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (mProgress == null) {
            AlLog.v("Patch merge finished, bug progress listener is null");
            return;
        }

        if (result.success()) {
            mProgress.onProgress(5);
            if (!App.install(new File(destPath))) {
                mProgress.onFinished(3, Res.getString(R.string.m4399_ope_upd_error_launch_apk_installer), null);
            }
        } else {
            mProgress.onFinished(result.code(), result.message(), null);
            // Null when the access check failed before destPath was set.
            if (destPath != null) {
                SdkFileIO.rm(destPath);
            }
        }
    }


    // native xdelta3 patch merge
    public static native int applyPatch(String patchFile, String oldApkFilePath, String newApkFileSavePath);

    public void setUpgradeProgress(UpgradeProgress<Void> mProgress) {
        this.mProgress = mProgress;
    }
}
