/*
 * Tracks one URL download: it takes a file name from the URL's last path segment, starts the
 * download through the system DownloadManager or, failing that, a VIEW intent, and records itself
 * in WebkitDownloader.sDownloadMemo under its URL. status() returns 0 when a set package is
 * installed, otherwise the stored status, with 8 reported as 1 once the file at filepath is gone.
 */
package cn.m4399.operate.support.download;

import util.OperateUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

public class UrlProjection {
    /**
     * Stored as downloadId when the URL went to an intent instead of the DownloadManager.
     */
    private static final long ID_DOWNLOAD_BY_INTENT = -1;

    final String url;
    long downloadId;
    String filepath;
    String filename;
    String pkgName;
    /**
     * Starts at 1 and download() sets 2; status() treats 8 as valid only while the file exists.
     */
    int status = 1;

    /**
     * Saves into the app's external files dir under a folder named by sdkProgramName, visible in
     * the notification and Downloads UI, on Wi-Fi or mobile data. A null manager or any exception
     * from enqueue falls back to the intent and its marker id.
     */
    private static long downloadByRequest(String url, String filename) {
        // Use system's DownloadManager.
        DownloadManager manager =
                (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(AlContext.appContext(),
                OperateUtils.join(new StringBuilder().append(File.separator),
                        AlContext.options().sdkProgramName, File.separator), filename);
        request.setDescription(Res.getString(R.string.m4399_download_message_download_dir));
        request.addRequestHeader("User-Agent", Headers.userAgent());
        // Show progress
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Network type
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);
        try {
            if (manager != null) {
                return manager.enqueue(request);
            }
            AlLog.v("DownloadManager invalid, use system intent instead");
            return downloadByIntent(url);
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.v("Downloading by DownloadManager failed, use system intent instead");
            return downloadByIntent(url);
        }
    }

    UrlProjection(String url) {
        this.url = url;
        // E.g. a URL ending in /a/game.apk gives game.apk; with no '/' the whole URL is used, and
        // a trailing '/' gives an empty name.
        filename = url.substring(url.lastIndexOf('/') + 1);
        filepath = AlContext.options().mainDir() + File.separator + filename;
    }

    private static long downloadByIntent(String url) {
        // Let the system open the url.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);

        return ID_DOWNLOAD_BY_INTENT;
    }

    public void download() {
        if (SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir())) {
            downloadId = downloadByRequest(url, filename);
        } else {
            // Main dir unavailable, fall back to system intent.
            downloadId = downloadByIntent(url);
        }

        // Set on either route, so the memo also holds intent downloads with id -1.
        status = 2;
        WebkitDownloader.sDownloadMemo.put(url, this);

        AlLog.v("Download start: %s, %s, %s", url, downloadId, filename);
    }

    public String filepath() {
        return filepath;
    }

    public void pkgName(String pkg) {
        pkgName = pkg;
    }

    /**
     * An installed package outranks every stored status; e.g. status 8 with the file deleted
     * reports 1.
     */
    public int status() {
        if (!TextUtils.isEmpty(pkgName) && App.isInstalled(pkgName)) {
            return 0;
        }

        int res = status;
        if (status == 8) {
            res = (filepath != null && new File(filepath).exists())
                    ? 8 : 1;
        }

        return res;
    }

    /**
     * With isSdk true the installed-package check is skipped, leaving only the stored status and
     * the file check.
     */
    public int status(boolean isSdk) {
        if (!isSdk && !TextUtils.isEmpty(pkgName) && App.isInstalled(pkgName)) {
            return 0;
        }

        int res = status;
        if (status == 8) {
            res = (filepath != null && new File(filepath).exists())
                    ? 8 : 1;
        }

        return res;
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + downloadId +
                ", filepath='" + filepath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }

    public String url() {
        return url;
    }
}
