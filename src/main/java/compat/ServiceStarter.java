/*
 * Picks startForegroundService or startService by API level.
 */
package compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service the way the running API level allows.
 */
public class ServiceStarter {

    /**
     * From Android 8.0 a background app may only start a foreground service, which must then call
     * startForeground itself.
     */
    public static void start(Context context, Intent intent) {
        // VERSION_CODES.O is API 26; below it, startForegroundService does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
