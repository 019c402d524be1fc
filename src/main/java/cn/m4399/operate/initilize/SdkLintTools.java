/*
 * Provides static helpers that read the host package's manifest data through PackageManager, plus
 * its assets, for the SdkLint checks. Component and permission lookups swallow any failure and
 * return an empty list, which callers treat as nothing missing or, for permissions, as nothing
 * requested. Resize-mode checking reads hidden ApplicationInfo and ActivityInfo fields by
 * reflection. When the app is not marked unresizeable, it falls back to whether the launcher
 * activity handles all listed configuration changes itself.
 */
package cn.m4399.operate.initilize;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Process;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manifest and asset checks used by {@link SdkLint}.
 */
class SdkLintTools {
    private static final String OperateFileProvider = "cn.m4399.operate.OpeFileProvider";
    /**
     * A non-final static with no initializer, so it holds 0 until assigned; the reflected
     * resizeMode is compared against it.
     */
    public static int RESIZE_MODE_UNRESIZEABLE;

    /**
     * The bit tested in the reflected ApplicationInfo.privateFlags.
     */
    public static final int PRIVATE_FLAG_ACTIVITIES_RESIZE_MODE_UNRESIZEABLE = 0x00000800;

    static boolean checkFileProvider(PackageManager pM, String packageName) {
        String fileProviderAuthorities = packageName + ".operate.FileProvider";
        // Only providers of this package running under the current process uid are listed.
        List<ProviderInfo> providers = pM.queryContentProviders(packageName, Process.myUid(), 0);
        try {
            if (providers != null && providers.size() > 0) {
                for (ProviderInfo provider : providers) {
                    // Fails only when OpeFileProvider is declared with an authority other than
                    // package + ".operate.FileProvider"; if absent or matching, the result is
                    // true.
                    if (OperateFileProvider.equals(provider.name)
                            && !fileProviderAuthorities.equals(provider.authority)) {
                        return false;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    static boolean checkActivitySizeMode(PackageManager pM, String packageName) {

        ApplicationInfo info;
        // Starts true, so if package info cannot be read the check passes without looking at the
        // launcher activity.
        boolean appResizeableActivityFalse = true;
        boolean launcherResizeableActivityFalse = false;
        try {
            //1.获取manifest中window的Resizable属性值
            PackageInfo packageInfo = pM.getPackageInfo(packageName, 0);
            info = packageInfo.applicationInfo;
            // ApplicationInfo is not an ActivityInfo, so this resolves to the Object overload,
            // which tests privateFlags.
            appResizeableActivityFalse = setResizeableActivityFalse(info);
            AlLog.v("*************** appResizeableActivityFalse : %s", appResizeableActivityFalse);
        } catch (Exception ignored) {

        }

        // The launcher activity is examined only when the app as a whole is not marked
        // unresizeable.
        if (!appResizeableActivityFalse) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            List<ResolveInfo> resolveInfos = pM.queryIntentActivities(intent, 0);

            // Only the first launcher match is used; with none, the method falls through to true.
            ResolveInfo resolveInfo = resolveInfos.isEmpty() ? null : resolveInfos.iterator().next();
            if (resolveInfo != null) {
                ActivityInfo launcherActivityInfo = resolveInfo.activityInfo;
                // This resolves to the ActivityInfo overload, which reads resizeMode.
                launcherResizeableActivityFalse = setResizeableActivityFalse(launcherActivityInfo);
                AlLog.v("*************** launcherResizeableActivityFalse: %s", launcherResizeableActivityFalse);
                if (!launcherResizeableActivityFalse) {

                    // A resizeable launcher activity passes only if it declares every required
                    // configChanges bit.
                    boolean orientationStable = checkActivityStable(launcherActivityInfo);
                    return orientationStable;
                }
            }
        }

        return true;
    }

    private static boolean checkActivityStable(ActivityInfo launcherActivityInfo) {
        boolean isCurrentActivityHasTargetConfigChange = true;

        int[] activityMustHasConfigChange = {
                ActivityInfo.CONFIG_ORIENTATION,
                ActivityInfo.CONFIG_SCREEN_SIZE,
                ActivityInfo.CONFIG_KEYBOARD_HIDDEN,
                ActivityInfo.CONFIG_SCREEN_LAYOUT,
                ActivityInfo.CONFIG_NAVIGATION,
                ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE,
                ActivityInfo.CONFIG_FONT_SCALE
        };
        for (Integer integer : activityMustHasConfigChange) {
            // OR-ing a bit already set leaves configChanges unchanged; with
            // ORIENTATION|SCREEN_SIZE only, the loop stops at KEYBOARD_HIDDEN and returns false.
            if ((launcherActivityInfo.configChanges | integer) != launcherActivityInfo.configChanges) {
                isCurrentActivityHasTargetConfigChange = false;
                break;
            }
        }
        return isCurrentActivityHasTargetConfigChange;
    }

    static List<String> checkRequiredActivities(PackageManager pM, String packageName, String[] required) {
        try {
            // Any failure, such as the package not being found, yields an empty missing list.
            return checkRequiredComponents(pM.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities, required);
        } catch (Throwable ignored) {
        }
        return new ArrayList<String>();
    }

    static List<String> checkRequiredAssets(String[] required) {
        List<String> missedAssets = new ArrayList<>();
        for (String assets : required) {
            try {
                Context appContext = AlContext.appContext();
                // Without an app context nothing is opened, so no asset is reported missing.
                if (appContext != null) {
                    AssetManager assetManager = appContext.getResources().getAssets();
                    // Opening and closing the stream shows the asset exists; only an IOException
                    // marks it missing.
                    assetManager.open(assets).close();
                }

            } catch (IOException e) {
                missedAssets.add(assets);
            }
        }
        return missedAssets;
    }

    private static List<String> checkRequiredComponents(PackageItemInfo[] declared, String[] required) {
        List<String> missed = new ArrayList<>();
        // When the declared array is null or empty, the returned list is empty.
        if (declared != null && declared.length > 0) {
            for (String dst : required) {
                boolean match = false;
                for (PackageItemInfo src : declared) {
                    // Matching is by the fully qualified class name declared in the manifest.
                    if (dst.equals(src.name)) {
                        match = true;
                        break;
                    }
                }
                if (!match) missed.add(dst);
            }
        }
        return missed;
    }

    static List<String> checkRequiredServices(PackageManager pM, String packageName, String[] required) {
        try {
            // Same pattern as activities: read failure gives an empty list.
            PackageItemInfo[] services = pM.getPackageInfo(packageName, PackageManager.GET_SERVICES).services;
            return checkRequiredComponents(services, required);
        } catch (Throwable ignored) {
        }
        return new ArrayList<String>();
    }

    static List<String> getRequestedPermission(PackageManager pM, String packageName) {
        try {
            // Arrays.asList throws NullPointerException when requestedPermissions is null, which
            // the catch turns into an empty list.
            return Arrays.asList(pM.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (Throwable ignored) {
        }
        return new ArrayList<>();
    }

    private static boolean setResizeableActivityFalse(ActivityInfo activityInfo) {

        boolean active;
        try {
            //1.获取manifest中window的Resizable属性值
            Class<?> aInfo = activityInfo.getClass();
            Field field = aInfo.getDeclaredField("resizeMode");
            field.setAccessible(true);
            int resizeMode = field.getInt(activityInfo);
            // Equal means unresizeable and yields true; any reflection failure yields false.
            if (resizeMode == RESIZE_MODE_UNRESIZEABLE) {
                active = true;
            } else {
                active = false;
            }
        } catch (Exception exception) {
            active = false;
        }

        return active;
    }

    private static boolean setResizeableActivityFalse(Object activityInfo) {

        boolean active = false;
        try {
            //1.获取manifest中window的Resizable属性值
            Class aInfo = activityInfo.getClass();
            Field field = aInfo.getDeclaredField("privateFlags");
            field.setAccessible(true);
            int privateFlags = field.getInt(activityInfo);
            // Any set bit means unresizeable; an exception leaves the result false.
            if ((privateFlags & PRIVATE_FLAG_ACTIVITIES_RESIZE_MODE_UNRESIZEABLE) != 0) {
                active = true;
            } else {
                active = false;
            }
        } catch (Exception exception) {
        }

        return active;
    }

}
