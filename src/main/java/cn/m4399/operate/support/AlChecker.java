/*
 * Answers environment questions before the SDK acts: whether an intent or action resolves to an
 * activity, whether an activity is still usable, whether a package is installed, whether a network
 * is active and whether runtime permissions are granted. Package and intent checks go through
 * AlContext.appContext() and App.applicationInfo, so they need the global context set first. The
 * installed-app helpers only pass their package constants to isAppInstalled.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class AlChecker {
    public static final String PKG_WECHAT = "com.tencent.mm";
    public static final String PKG_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PKG_GAME_BOX = "com.m4399.gamecenter";

    /**
     * Runtime permissions exist only from API 23 (M), and isPermissionGranted relies on this
     * check.
     */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean higherAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isActionSupported(final String action) {
        return !TextUtils.isEmpty(action) && isIntentSupported(new Intent(action));
    }

    /**
     * Limiting the intent to packageName makes it resolve only to activities in that package. A
     * null or empty action returns false without querying the package manager.
     */
    public static boolean isActionSupported(final String action, final String packageName) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            return isIntentSupported(intent);
        }
        return false;
    }

    public static boolean isActivityValid(final Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Non-activity contexts, such as the application context, always count as invalid.
     */
    public static boolean isActivityValid(final Context context) {
        if (context instanceof Activity) {
            return isActivityValid((Activity)context);
        }
        return false;
    }

    /**
     * Relies on App.applicationInfo returning null when the package is not found.
     */
    public static boolean isAppInstalled(final String packageName) {
        return App.applicationInfo(packageName) != null;
    }

    public static boolean isGameBoxInstalled() {
        return isAppInstalled(PKG_GAME_BOX);
    }

    public static boolean isIntentSupported(final Intent intent) {
        return intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }

    /**
     * Returns false when the connectivity service is missing or there is no active network; the
     * active network must also report itself available.
     */
    public static boolean isNetworkValid() {
        final ConnectivityManager connectivity = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        }

        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Below API 23, permissions are granted at install time, so this returns true without
     * checking. From API 23 on, any denied permission gives false, and an empty argument list
     * gives true.
     */
    public static boolean isPermissionGranted(final String... permissions) {
        if (higherAndroidM()) {
            for (final String permission : permissions) {
                if (ContextCompat.checkSelfPermission(AlContext.appContext(), permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(PKG_MOBILE_QQ);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(PKG_WECHAT);
    }
}
