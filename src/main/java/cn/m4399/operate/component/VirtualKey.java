/*
 * Static helpers that decide whether a navigation bar is hidden or shown and how tall it is, for
 * layout offsets. init reads the activity's system UI flags into hideNav, which stays true once
 * set, and recomputes hasNav from currentNavBarHeight. hideNav() runs init on the game activity
 * lazily. navBarHeight combines a display-size comparison, a brand-specific gesture setting and
 * the platform navigation_bar_height dimension. Both static flags are shared by every caller.
 */
package cn.m4399.operate.component;

import util.OperateUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Device;

public class VirtualKey {

    /**
     * Sticky: init only recomputes it while it is false and nothing resets it, so one
     * hidden-navigation reading lasts for the process.
     */
    private static boolean hideNav;

    /**
     * Recomputed on every init, even when hideNav is already true.
     */
    public static boolean hasNav;

    /**
     * Returns 0 when the bar is not shown or when the platform dimension is missing, since
     * getIdentifier returns 0 for an unknown name.
     */
    private static int currentNavBarHeight(Activity activity) {
        if (!isNavBarShown(activity)) {
            return 0;
        }
        int resourceID = activity.getResources().getIdentifier(
                "navigation_bar_height", "dimen", "android");
        if (resourceID > 0) {
            return activity.getResources().getDimensionPixelSize(resourceID);
        }
        return 0;
    }

    public static boolean hideNav() {
        // While the flag is false, every call runs init again, which also refreshes hasNav.
        if (!hideNav) {
            init(OperateProvider.get().gameActivity());
        }
        return hideNav;
    }

    public static void init(Activity activity) {
        if (!hideNav) {
            Window window = activity.getWindow();
            // The flag is set when either the decor view's flags or the window attributes carry
            // HIDE_NAVIGATION.
            hideNav = ((window.getDecorView().getSystemUiVisibility() | window.getAttributes().systemUiVisibility)
                    & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }

        hasNav = currentNavBarHeight(activity) > 0;
    }

    /**
     * Judge if the screen navigation bar is showing or not.
     *
     * @param context context
     * @return nav bar is showing or not
     */
    private static boolean isNavBarShown(Activity context) {
        // A non-zero notch width counts as a shown bar without any view check.
        int notchWidth = NotchScreenCompat.notchWidth();
        if (notchWidth != 0) {
            return true;
        }

        View navBarBackground = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navBarBackground = context.findViewById(android.R.id.navigationBarBackground);
        }

        // Before API 21, or when the background view is absent, the answer is the current hideNav
        // value.
        if (navBarBackground == null) {
            return hideNav;
        }

        int vis = navBarBackground.getVisibility();
        return !(vis == View.GONE || vis == View.INVISIBLE);
    }

    public static int navBarHeight(boolean force, Context context) {
        // force skips the size check but still yields 0 when gesture navigation is on; the context
        // must be an Activity for the casts here and in hasNav.
        if (!force && !VirtualKey.hasNav(context)) {
            return 0;
        }

        return navGestureEnabled(context) ? 0 :
                VirtualKey.currentNavBarHeight((Activity) context);
    }

    /**
     * Example in portrait: real height 2340, app height 2200 and status height 80 give 2340 >
     * 2280, so a bar is assumed; an app height of 2260 gives 2340 > 2340, false. Landscape
     * compares widths the same way.
     */
    private static boolean hasNav(Context context) {
        boolean hasNavigationBar = false;
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // Portrait if either the shared helper says so or the activity requested portrait.
            boolean isVerticalScreen = OperateUtils.isPortrait() || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            int statusHeight = NotchScreenCompat.statusHeight(context);
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            if (isVerticalScreen) {
                if (point.y > height + statusHeight)
                    hasNavigationBar = true;
            } else {
                if (point.x > width + statusHeight)
                    hasNavigationBar = true;
            }
        }

        return hasNavigationBar;
    }

    private static boolean navGestureEnabled(Context context) {
        // Stays 0, meaning gestures off, below API 17 or when the setting is absent.
        int val = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 判断是否开启了全面屏手势
            val = Settings.Global.getInt(context.getContentResolver(), navInfo(), 0);
        }
        return val != 0;
    }

    private static String navInfo() {
        String brand = Build.BRAND;
        // Brand matching ignores case; an empty or unlisted brand uses the same key as the first
        // listed brand.
        if (TextUtils.isEmpty(brand))
            return "navigationbar_is_min";
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }
}
