package cn.m4399.operate.extension.index;

import android.view.Window;

/**
 * Both methods call Window APIs added in API level 29, so callers must be on that level or newer.
 */
public final class WindowContrastHelper {
    /**
     * Turns off the enforced contrast behind the status bar.
     *
     * @param window the window to change
     */
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /**
     * Turns off the enforced contrast behind the navigation bar.
     *
     * @param window the window to change
     */
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
