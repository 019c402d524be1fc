/*
 * Enables drawing into the display cutout on API 28 and later for full-screen windows.
 * supportActivity and supportDialog are the entry points: each checks the API level, works out the
 * orientation through isPort and passes the window to supportWindow. supportWindow skips windows
 * whose theme is not full screen, sets short-edges cutout mode and then adjusts the decor view's
 * layout flags by orientation.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AlChecker;

public class NotchScreenCompat {

    /**
     * Reads android:windowFullscreen from the window's theme. Only a boolean-typed, nonzero value
     * counts as full screen; a value of any other type gives false.
     */
    private static boolean isFullScreen(Window window) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = window.getContext().getTheme();

        TypedArray typedArray = theme.obtainStyledAttributes(new int[] {
                android.R.attr.windowFullscreen
        });
        typedArray.getValue(0, typedValue);
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        return false;
    }

    /**
     * Portrait means a rotation of 0 or 180 degrees, or an explicit portrait orientation request
     * even while rotated. An activity that fails the validity check counts as not portrait.
     */
    public static boolean isPort(Activity activity) {
        if (AlChecker.isActivityValid(activity)) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ||
                    activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return false;
    }

    public static void supportActivity(Activity activity) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            return;
        }

        Window window = activity.getWindow();
        supportWindow(window, isPort(activity));
    }

    public static void supportDialog(Dialog dialog) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            return;
        }

        // The owner activity only decides orientation; the dialog's own window is the one changed.
        Activity activity = dialog.getOwnerActivity();
        Window window = dialog.getWindow();
        supportWindow(window, isPort(activity));
    }

    /**
     * Acts only on API 28+ and only on windows whose theme is full screen; a null window is
     * ignored. The params are read, set to short-edges cutout mode, then written back, because
     * setAttributes is what makes the change take effect.
     */
    private static void supportWindow(Window window, boolean isPort) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            return;
        }

        if (window == null || !isFullScreen(window)) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);

        // Portrait lays the content out behind the status bar; otherwise those layout flags are cleared
        final int EXPAND_VIEW = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        View decorView = window.getDecorView();
        int newUiFlags = decorView.getSystemUiVisibility();
        // In portrait the existing flags are replaced outright, so any other set flag is dropped.
        // Otherwise only the two layout bits are cleared and the rest are kept.
        newUiFlags = isPort ? EXPAND_VIEW : newUiFlags & ~EXPAND_VIEW;
        decorView.setSystemUiVisibility(newUiFlags);
    }

}
