/*
 * Decides whether notch handling applies, and measures the game window's cutout. The gate
 * compact() combines a static override flag with the SDK option, and each apply method checks it
 * before delegating to the support class of the same simple name. Measurement reads the game
 * activity's decor view insets, so it yields nothing below Android 9 or before that view is
 * attached. hasNotch() prefers the display's own cutout on Android 10 and later.
 */
package cn.m4399.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;

/**
 * Notch (display cutout) handling for the SDK's screens and floating windows. The window work is
 * done by {@link cn.m4399.operate.support.app.NotchScreenCompat}; this class decides when it
 * applies and measures the notch of the game window.
 */
public class NotchScreenCompat {

    /**
     * Static, so the screen that sets it must reset it when it goes away.
     */
    private static boolean sForceCompact;

    /**
     * Notch compat is on when the SDK options ask for it or a screen forces it.
     */
    private static boolean compact() {
        // Either source is enough, so a forced flag wins over an option set to false.
        return sForceCompact || AlContext.options().compatNotchScreen;
    }

    /**
     * The cutout the game window reaches into, from its decor view's insets. Null below Android
     * 9, with no game activity, before the decor view is attached, or when the window is kept
     * clear of the cutout.
     */
    private static DisplayCutout cutout() {
        Activity game = OperateProvider.get().gameActivity();
        // WindowInsets.getDisplayCutout exists from API 28 (P), so older devices and a missing
        // game activity both give null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || game == null) {
            return null;
        }
        WindowInsets insets = game.getWindow().getDecorView().getRootWindowInsets();
        // Insets can be present with no cutout, in which case getDisplayCutout also gives null.
        return insets == null ? null : insets.getDisplayCutout();
    }

    /**
     * Sets the static override read by compact(); passing false leaves the SDK option as the only
     * source.
     */
    public static void forceCompact(boolean force) {
        sForceCompact = force;
    }

    /**
     * Lays the activity's full-screen window into the cutout for its current orientation, when
     * notch compat is on. A null or finishing activity is skipped.
     */
    public static void supportActivity(FragmentActivity activity) {
        if (compact() && AlChecker.isActivityValid(activity)) {
            // The full class name is needed because this class has the same simple name,
            // NotchScreenCompat.
            cn.m4399.operate.support.app.NotchScreenCompat.supportActivity(activity);
        }
    }

    /**
     * Applies the notch handling to a fragment's host activity once its views exist.
     */
    public static void applyOn(FragmentActivity activity) {
        // Only forwards to supportActivity, so the same compat and validity checks apply.
        supportActivity(activity);
    }

    /**
     * Same as {@link #applyOn(FragmentActivity)} for a full-screen dialog; the orientation is
     * taken from its owner activity.
     */
    public static void applyOn(Dialog dialog) {
        // Only the compat gate is checked here before delegating.
        if (compact()) {
            cn.m4399.operate.support.app.NotchScreenCompat.supportDialog(dialog);
        }
    }

    /**
     * Lets a floating window extend into the cutout when notch compat is on (Android 9+).
     */
    public static void addNotchFlags(WindowManager.LayoutParams params) {
        // Both conditions are needed: the layoutInDisplayCutoutMode field and SHORT_EDGES were
        // added in API 28.
        if (compact() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window draw into a cutout on the short edges of the screen, in
            // either orientation.
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Depth of the cutout the game window extends into: the top inset in portrait, the side one
     * in landscape. 0 when the window does not reach a cutout.
     */
    public static int notchWidth() {
        DisplayCutout cutout = cutout();
        if (cutout == null) {
            return 0;
        }
        // Takes the largest of the four safe insets, so the orientation need not be known. E.g. a
        // top inset of 80 with the others 0 gives 80 in portrait, and a left inset of 80 gives 80
        // in landscape.
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    /**
     * Whether the display has a cutout, even one the game window is kept clear of. On Android 9
     * only the game window's insets tell, so there a cutout the window avoids is not seen.
     */
    public static boolean hasNotch() {
        Activity game = OperateProvider.get().gameActivity();
        // From Android 10 the display reports its cutout whatever the window's layout mode, so
        // this path also sees cutouts the window avoids.
        if (game != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return game.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        // Below Android 10, or with no game activity, falls back to the window insets; with no
        // game activity these also give null.
        return cutout() != null;
    }

    /**
     * The system status bar height, 0 if the platform does not define it.
     */
    public static int statusHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework dimen by name at run time because it is not in the public R
        // class; getIdentifier returns 0 when the name is unknown.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Any positive id is a real resource. E.g. a device that defines it as 24dp at density 3
        // gives 72 pixels.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
