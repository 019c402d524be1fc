/*
 * Hands WebView download requests to a UrlProjection and follows their progress through the system
 * DownloadManager. One static map keyed by URL, sDownloadMemo, is shared by two parts. The
 * receiver registered by init refreshes the status and file path of every entry in it, and
 * getProjection reads from it. onDownloadStart and startDownload build a fresh projection and pass
 * it to downloadImpl, which picks a toast and either installs the finished file or starts a
 * download. init must run before any completion broadcast can update an entry.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WebView 下载封装类
 */
public class WebkitDownloader implements DownloadListener {

    /**
     * Zero marks an already installed package; DownloadManager's own status codes are the powers
     * of two from 1 to 16, so it never collides with them.
     */
    public static final int STATUS_INSTALLED = 0;
    /**
     * @see DownloadManager#STATUS_PENDING
     */
    public static final int STATUS_PENDING = DownloadManager.STATUS_PENDING;
    /**
     * @see DownloadManager#STATUS_RUNNING
     */
    public static final int STATUS_RUNNING = DownloadManager.STATUS_RUNNING;
    /**
     * @see DownloadManager#STATUS_PAUSED
     */
    public static final int STATUS_PAUSED = DownloadManager.STATUS_PAUSED;
    /**
     * @see DownloadManager#STATUS_SUCCESSFUL
     */
    public static final int STATUS_SUCCESSFUL = DownloadManager.STATUS_SUCCESSFUL;
    /**
     * @see DownloadManager#STATUS_FAILED
     */
    public static final int STATUS_FAILED = DownloadManager.STATUS_FAILED;

    /**
     * 监听下载完成的 {@link BroadcastReceiver}
     */
    private static class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 通过 {@code DownloadManager#query} 来获取 {@link Cursor}
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Every completion broadcast re-queries all remembered downloads, not only the one
            // that finished, so each entry's status is refreshed whenever any download ends.
            for (Map.Entry<String, UrlProjection> e : sDownloadMemo.entrySet()) {
                UrlProjection proj = e.getValue();

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(proj.downloadId);
                Cursor cursor = manager.query(query);

                // An empty cursor, for example for a download that was removed, leaves that entry
                // unchanged.
                if (cursor.moveToFirst()) {
                    proj.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath = null;
                    // From Android N on, the local filename column is deprecated, so the path is
                    // parsed from the local file URI; older releases read the filename column
                    // directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        final String fileUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (fileUrl != null) {
                            filePath = Uri.parse(fileUrl).getPath();
                        }
                    } else {
                        filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    // filename is the text after the last slash: "/sdcard/Download/game.apk" gives
                    // "game.apk"; with no slash lastIndexOf returns -1, so the whole path is kept.
                    if (filePath != null) {
                        proj.filepath = filePath;
                        proj.filename = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }

                    AlLog.v("Receive download completed: %s", proj);
                }
                cursor.close();
            }
        }
    }

    /**
     * Keyed by download URL and read both by the receiver's loop and by getProjection;
     * LinkedHashMap keeps insertion order for that loop.
     */
    static final Map<String, UrlProjection> sDownloadMemo = new LinkedHashMap<String, UrlProjection>();

    /**
     * 初始化，注册一个广播
     */
    public static void init(Context context) {
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context so the receiver outlives the calling activity;
        // each call adds another receiver, so repeated calls make every broadcast be processed
        // once per registration.
        context.getApplicationContext().registerReceiver(new DownloadReceiver(), completeFilter);
    }

    /**
     * Returns the remembered projection for the URL, or a new one that is not stored in the map.
     */
    public static UrlProjection getProjection(String url) {
        UrlProjection proj = sDownloadMemo.get(url);
        return proj != null ? proj : new UrlProjection(url);
    }

    /**
     * Same lookup as getProjection(url), but the package name is applied only to a newly created
     * projection; a remembered one is returned as it is.
     */
    public static UrlProjection getProjection(String url, String pkgName) {
        UrlProjection proj = sDownloadMemo.get(url);
        if (proj != null) {
            return proj;
        } else {
            UrlProjection projection = new UrlProjection(url);
            projection.pkgName(pkgName);
            return projection;
        }
    }

    protected void downloadImpl(UrlProjection proj) {
        // The status comes from the remembered projection for this URL, while the file path
        // checked below is that of proj itself.
        int status = getProjection(proj.url).status();
        int resId;
        if (status == STATUS_INSTALLED) {
            resId = R.string.m4399_download_toast_install_already;
        } else if (status == STATUS_RUNNING) {
            resId = R.string.m4399_download_toast_running;
        } else if (status == STATUS_SUCCESSFUL && new File(proj.filepath).exists()) {
            boolean success = App.install(proj.filepath);
            resId = success ? R.string.m4399_download_toast_success : R.string.m4399_download_toast_open_file;
        } else {
            // Successful but the file is gone: download again, with the pending toast shown before
            // the download starts. Pending, paused, failed and any other status fall through to a
            // plain new download.
            if (status == STATUS_SUCCESSFUL) {
                ActivityExt.toast(R.string.m4399_download_toast_pending);
                proj.download();
                return;
            }

            proj.download();
            resId = R.string.m4399_download_toast_pending;
        }
        ActivityExt.toast(resId);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Only the URL is used; user agent, content disposition, MIME type and content length are
        // ignored.
        startDownload(url);
    }

    public void startDownload(String url) {
        downloadImpl(new UrlProjection(url));
    }

    public void startDownload(String url, String pkgName) {
        UrlProjection projection = new UrlProjection(url);
        projection.pkgName(pkgName);
        downloadImpl(projection);
    }

}
