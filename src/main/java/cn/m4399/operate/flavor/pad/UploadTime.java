/*
 * Reports play time after ownership is confirmed. Once reportUrl is set, startRecordTime schedules
 * a POST every 6 seconds with the uid, a duration of 6 and the game package name from
 * GameBoxCheck. Any tick is skipped while there is no network, the screen is locked, or the uid or
 * URL is empty.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class UploadTime {
    /**
     * Seconds between reports; the same number is sent as the duration, so each POST stands for
     * one interval.
     */
    private static final int INTERVAL = 6;

    private String reportUrl;
    private String uid;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * True for any tick that should not report; this is checked on every tick, so reporting
     * resumes by itself once the conditions clear.
     */
    private boolean ignoreReport(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inLockedScreen = keyguardManager.inKeyguardRestrictedInputMode();
        return !AlChecker.isNetworkValid()
                || inLockedScreen || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(reportUrl);
    }

    public void startRecordTime(final Context context) {
        // With no URL nothing is scheduled, so later ticks cannot start reporting.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        // Each call creates its own single-thread scheduler, so calling it twice sends two reports
        // per interval.
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        // The first run comes 6 seconds after the call, then every 6 seconds.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (ignoreReport(context)) {
                    return;
                }

                HashMap<String, String> reportParam = new HashMap<>();
                reportParam.put("uid", uid);
                reportParam.put("duration", String.valueOf(INTERVAL));
                reportParam.put("packag", GameBoxCheck.packageName);

                if (!TextUtils.isEmpty(reportUrl)) {
                    Request.post()
                            .api(reportUrl)
                            .body(reportParam)
                            .execute();
                }
            }
        }, INTERVAL, INTERVAL, TimeUnit.SECONDS);
    }
}
