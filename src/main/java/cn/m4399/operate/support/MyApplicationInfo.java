/*
 * Reads the host app's own label, package name and version data from the PackageManager. Any
 * failure becomes null, and App's cached getters then try again on a later call.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class MyApplicationInfo {

    public static String applicationLabel() {
        try {
            Context context = AlContext.appContext();
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Looks up the app's own package; every getter that uses it runs a new PackageManager query.
     */
    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        Context context = AlContext.appContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_CONFIGURATIONS);
    }

    public static String packageName() {
        try {
            return packageInfo().packageName;
        } catch (Exception e) {
            AlLog.e(e);
            return null;
        }
    }

    public static Integer versionCode() {
        try {
            // The int versionCode is boxed so that failure can be signalled with null, which App
            // turns into -1.
            return packageInfo().versionCode;
        } catch (Exception e) {
            AlLog.e(e);
            return null;
        }
    }

    public static String versionName() {
        try {
            return packageInfo().versionName;
        } catch (Exception e) {
            AlLog.e(e);
            return null;
        }
    }
}
