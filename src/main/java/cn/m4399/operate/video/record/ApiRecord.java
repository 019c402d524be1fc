/*
 * Static entry points that forward every call to the shared ApiRecordImpl singleton, so callers
 * never hold the recorder themselves; opening the menu is gated by its allow() check.
 */
package cn.m4399.operate.video.record;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

public class ApiRecord {
    public static boolean isFirst() {
        return record().isFirst();
    }

    public static boolean support() {
        return record().support();
    }

    public static void showRecordMenu(Activity activity) {
        if (record().allow()) record().showRecordMenu(activity);
    }

    public static void quitRm() {
        // Removes the storage's video file only while recording is in the started state; in any
        // other state quitting leaves files untouched.
        if (record().status() == ApiRecordImpl.STATUS_STARTED)
            SdkFileIO.rm(record().storage.nameVideoFile(false));
    }

    public static void saveDrafts(String file) {
        record().saveDrafts(file);
    }

    public static void showPublish(Activity activity, String file,
                                   AlListener<Void> listener) {
        record().showPublish(activity, file, listener);
    }

    private static ApiRecordImpl record() {
        return ApiRecordImpl.singleton();
    }
}
