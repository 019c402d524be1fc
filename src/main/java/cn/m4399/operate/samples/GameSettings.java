/*
 * Two static helpers for the demo games: one sets up an activity's window for full screen, the
 * other makes random order marks.
 */
package cn.m4399.operate.samples;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Settings the demo games share.
 */
class GameSettings {

    /**
     * Lays the game out full screen, into the notch area on devices that have one (API 28+).
     */
    static void compactNotch(Activity activity) {
        Window window = activity.getWindow();
        // Hides the status bar on every API level; the cutout mode below only applies from Android
        // 9 on.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets content extend into the cutout on the short edges. The changed
            // attributes only take effect once they are set back on the window.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * A new order mark: 32 hex digits, the longest mark an order accepts.
     */
    static String createUniqueMark() {
        // A random UUID text is 36 characters with 4 hyphens; removing the hyphens leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
