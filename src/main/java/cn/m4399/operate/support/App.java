/*
 * Answers questions about the host app, other installed packages and this process through static
 * helpers built on the PackageManager, the ActivityManager and files in the app's files directory.
 * Facts about the app itself (label, package name, version code and version name) come from
 * MyApplicationInfo. Each is fetched once and kept in a volatile field, using double-checked
 * locking on App.class. Lookups of other packages go to the PackageManager on every call.
 * Foreground detection is handed to a ForegroundState, whose sync() turns the importance of this
 * app's process into a boolean, and foregroundTick replaces that object. Most calls read the
 * context from AlContext.appContext(), so it must be set before they run.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.m4399.operate.support.data.TimedDataSync;
import cn.m4399.operate.support.security.Crypt;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

public class App {
    /**
     * Labels returned by runtime(): the first two when a matching marker file exists in the files
     * directory, the last as the fallback.
     */
    private static final String RUNTIME_GAME_BOX = "GameBox";
    private static final String RUNTIME_YI_WAN = "YiWan";
    private static final String RUNTIME_ORIGIN = "Origin";

    /**
     * Last value stored by gameBoxVersion(). It is null until that method runs and an empty string
     * when the package isn't installed.
     */
    private static volatile String sGameBoxVersion;

    /**
     * Lazily filled facts about the app itself; volatile so the double-checked locking in their
     * getters publishes them to other threads.
     */
    private static volatile String sMyApplicationLabel;
    private static volatile String sMyPackageName;
    private static volatile Long sMyVersionCode;
    private static volatile String sMyVersionName;
    /**
     * Created by isForeground() with 5000 if still null, or replaced by foregroundTick().
     */
    private static volatile ForegroundState mForegroundState;
    /**
     * Cached only once a marker file is found; otherwise it stays null, so runtime() checks the
     * files again on each call.
     */
    private static volatile String sRuntime;
    /**
     * The empty string means both "not yet computed" and "failed", so a failed digest is tried
     * again on the next call.
     */
    private static volatile String sSignCertSha256;

    /**
     * Get current application information.
     *
     * @return Android application information.
     */
    public static ApplicationInfo applicationInfo() {
        // Returns null instead of throwing when AlContext has no application context yet.
        return AlContext.appContext() == null ? null : AlContext.appContext()
                .getApplicationInfo();
    }

    /**
     * Looks up another package; a missing package is logged and gives null.
     */
    public static ApplicationInfo applicationInfo(String packageName) {
        try {
            return AlContext.appContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e("Package '%s' not found, %s", packageName, e.getMessage());
        }

        return null;
    }

    public static String applicationLabel() {
        // isEmpty is used rather than a null check, so a null or empty label from
        // MyApplicationInfo is fetched again on the next call. The second check inside the lock
        // keeps two threads that both saw it empty from fetching twice.
        if (TextUtils.isEmpty(sMyApplicationLabel)) {
            synchronized (App.class) {
                if (TextUtils.isEmpty(sMyApplicationLabel)) {
                    sMyApplicationLabel = MyApplicationInfo.applicationLabel();
                }
            }
        }
        return AlText.safe(sMyApplicationLabel);
    }

    /**
     * Reads package metadata from an APK file on disk without installing it; GET_ACTIVITIES also
     * asks for its activities.
     */
    public static PackageInfo archivedPackageInfo(String filename) {
        PackageManager pm = AlContext.appContext().getPackageManager();
        return pm.getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Force quit application
     *
     * @param activity The activity to be finished.
     */
    public static void forceQuit(Activity activity) {
        // The activity is finished only if AlChecker accepts it; the process is killed either way.
        if (AlChecker.isActivityValid(activity)) {
            activity.finish();
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update timeout in seconds.
     *
     * @param timeout The timeout with unit second.
     */
    public static void foregroundTick(long timeout) {
        // Converts seconds to milliseconds, so a timeout of 3 becomes 3000; the previous state
        // object is dropped.
        mForegroundState = new ForegroundState(timeout * 1000);
    }

    public static String gameBoxVersion() {
        // Queries the package manager on every call and overwrites the cached value; the result is
        // an empty string when the package isn't installed.
        String version = "";
        final PackageInfo info = packageInfo("com.m4399.gamecenter");

        if (null != info) {
            version = info.versionName;
        }

        synchronized (App.class) {
            sGameBoxVersion = version;
        }

        return version;
    }

    /**
     * Returns -1 when the package isn't installed; otherwise the int versionCode is widened to
     * long.
     */
    public static long gameBoxVersionCode() {
        PackageInfo info = packageInfo("com.m4399.gamecenter");
        if (null == info) {
            return -1;
        }

        return info.versionCode;
    }

    public static String gameBoxVersionNonRealtime() {
        // Only the first call does a lookup. A missing package is cached as an empty string, not
        // null, so a later install isn't seen here until gameBoxVersion() runs again.
        if (null == sGameBoxVersion) {
            synchronized (App.class) {
                if (null == sGameBoxVersion) {
                    gameBoxVersion();
                }
            }
        }

        return sGameBoxVersion;
    }

    /**
     * Get the importance of the process the application is belonged.
     */
    private static int getImportance() {
        // Stays 0 when the service, the process list or a matching entry is missing, or when
        // anything throws. 0 matches none of the constants tested in isForeground(int), so these
        // cases count as background.
        int importance = 0;
        try {
            ActivityManager am = (ActivityManager) AlContext.appContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (null != am) {
                List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
                if (null != ps && ps.size() > 0) {
                    String mPN = AlContext.appContext().getPackageName();
                    for (ActivityManager.RunningAppProcessInfo info : ps) {
                        // Matches only the process named exactly like the package, which is the
                        // app's default process.
                        if (info.processName.equals(mPN)) {
                            importance = info.importance;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        return importance;
    }

    public static boolean install(File apkPath) {
        return install(apkPath.getAbsolutePath());
    }

    public static boolean install(String apkPath) {
        File apk = new File(apkPath);
        // A missing file returns false before any intent is built.
        if (!apk.exists()) {
            return false;
        }

        Context context = AlContext.appContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Android 7.0 and above need to adapt file authority, or the
            // `FileUriExposedException`(full name: android.os.FileUriExposedException)
            // will occur.
            Uri uri;
            // From API 24 a FileProvider content URI is used. The authority is the host package, a
            // dot, the configured authority and ".FileProvider", so package a.b with authority x
            // gives a.b.x.FileProvider. If no provider declared by the app matches it,
            // getUriForFile throws, and the catch returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String hostName = context.getApplicationInfo().packageName;
                final String authority = hostName + "." + AlContext.options().authority +
                        ".FileProvider";
                AlLog.i("Target apk path: %s, hostName: %s, authority: %s", apkPath, hostName,
                        authority);
                uri = FileProvider.getUriForFile(context, authority, apk);
                // Lets the installer activity read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                AlLog.i("Target apk path: %s, apk exists? %s", apkPath, apk.exists());
                uri = Uri.fromFile(apk);
            }

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            // True means the installer activity was started, not that the install succeeded.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, " +
                            "system version: %s", e.getMessage(), apkPath,
                    context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * Check if the process the application is belonged is in foreground.
     *
     * @return True if the process the application is belonged is in foreground,
     * otherwise false.
     */
    public static boolean isForeground() {
        if (null == mForegroundState) {
            mForegroundState = new ForegroundState(5000);
        }

        return mForegroundState.get();
    }

    private static boolean isForeground(int i) {
        // Foreground, visible and perceptible importance all count as foreground; any other value,
        // including the 0 from a failed lookup, does not.
        return ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == i
                || ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE == i
                || ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE == i;
    }

    public static boolean isInstalled(String packageName) {
        return packageInfo(packageName) != null;
    }

    public static boolean isInstalled(String packageName, int version) {
        final PackageInfo info = packageInfo(packageName);
        // Also requires the installed versionCode to be at least the given one, e.g. installed 120
        // against 100 gives true.
        return info != null && info.versionCode >= version;
    }

    /**
     * Launch main activity by package name.
     *
     * @param packageName The package name of the app to launch.
     */
    public static boolean launch(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Null when the package isn't installed or has no launcher activity, which leads to false.
        Intent i = manager.getLaunchIntentForPackage(packageName);

        if (i != null) {
            try {
                i.setPackage(null);
                // A context that isn't an Activity needs NEW_TASK to start an activity;
                // RESET_TASK_IF_NEEDED is added alongside it.
                if (!(context instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(i);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static PackageInfo packageInfo(String pkgName) {
        try {
            // A missing package is logged and mapped to null, which isInstalled relies on.
            return AlContext.appContext().getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e("Package '%s' not found, %s", pkgName, e.getMessage());
        }

        return null;
    }

    public static String packageName() {
        // Checks for null only: once a name is stored it is never fetched again, while a null
        // result is tried again on the next call.
        if (sMyPackageName == null) {
            synchronized (App.class) {
                if (sMyPackageName == null) {
                    sMyPackageName = MyApplicationInfo.packageName();
                }
            }
        }
        return AlText.safe(sMyPackageName);
    }

    public static String runtime() {
        Context context = AlContext.appContext();
        // A null context, or neither marker file in the files directory, leaves sRuntime null, so
        // the result is "Origin".
        if (sRuntime == null && context != null) {
            final File path = context.getFilesDir();
            if (new File(path, "com.m4399.gamecenter").exists()) {
                sRuntime = RUNTIME_GAME_BOX;
            } else if (new File(path, "com.diskplay.app").exists()) {
                sRuntime = RUNTIME_YI_WAN;
            }
        }

        return sRuntime == null ? RUNTIME_ORIGIN : sRuntime;
    }

    public static String signCertSha256() {
        if (!TextUtils.isEmpty(sSignCertSha256)) {
            return sSignCertSha256;
        }
        // Set before computing, so an exception leaves the empty string, which the check above
        // treats as not cached.
        sSignCertSha256 = "";
        try {
            Context context = AlContext.appContext();
            String packageName = context.getPackageName();
            Signature[] rawCertBuffers;
            // For Android's official version 9 above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                rawCertBuffers = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES);
                rawCertBuffers = packageInfo.signatures;
            }
            // To calculate the SHA-256 digest of the first signature certificate in the APK file
            byte[] certDigest = MessageDigest.getInstance("SHA256")
                    .digest(rawCertBuffers[0].toByteArray());
            // Only the first certificate is hashed. An empty signer array throws inside the try,
            // and the result stays empty.
            sSignCertSha256 = Crypt.byte2hex(certDigest);
        } catch (Exception e) {
            AlLog.e(e);
        }
        return sSignCertSha256;
    }

    /**
     * Get version information of the current application.
     *
     * @return Version information.
     */
    public static long versionCode() {
        // A null code from MyApplicationInfo leaves the field null, so -1 is returned and the
        // lookup repeats on the next call.
        if (sMyVersionCode == null) {
            synchronized (App.class) {
                if (sMyVersionCode == null) {
                    final Integer code = MyApplicationInfo.versionCode();
                    if (code != null) {
                        sMyVersionCode = code.longValue();
                    }
                }
            }
        }
        return sMyVersionCode != null ? sMyVersionCode : -1;
    }

    /**
     * Get version name of the current application.
     *
     * @return The version name.
     */
    public static String versionName() {
        // Same retry rule as applicationLabel: a null or empty name is fetched again on the next
        // call.
        if (TextUtils.isEmpty(sMyVersionName)) {
            synchronized (App.class) {
                if (TextUtils.isEmpty(sMyVersionName)) {
                    sMyVersionName = MyApplicationInfo.versionName();
                }
            }
        }

        return AlText.safe(sMyVersionName);
    }

    /**
     * Feeds the foreground flag to TimedDataSync; the constructor receives the millisecond value
     * from foregroundTick or isForeground.
     */
    private static class ForegroundState extends TimedDataSync<Boolean> {

        public ForegroundState(long defaultValue) {
            super(defaultValue);
        }

        @Override
        protected Boolean sync() {
            // Each sync queries the running process list anew through getImportance.
            return isForeground(getImportance());
        }
    }
}
