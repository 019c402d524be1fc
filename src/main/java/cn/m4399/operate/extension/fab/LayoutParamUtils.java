/*
 * Computes the usable screen content size and builds window parameters for the floating assist
 * window. getContentSize starts from the default display size; on API 28 and above it may switch
 * to the real size and subtract status or nav bar heights according to notch, nav state and brand,
 * and below 28 it uses the aspect-ratio test in isNotchScreen instead. createLayoutParams chooses
 * flags and a window type according to the kind of context, the SDK level and the manufacturer.
 */
package cn.m4399.operate.extension.fab;

import util.OperateUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.component.VirtualKey;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.Device;

public class LayoutParamUtils {

    /**
     * Returns width first and height second, with defaultWeight holding the width. Only the axis
     * that isPort selects is adjusted: height in portrait, width in landscape.
     */
    public static Pair<Integer, Integer> getContentSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int defaultHeight = wm.getDefaultDisplay().getHeight();
        int defaultWeight = wm.getDefaultDisplay().getWidth();
        boolean isPort = OperateUtils.isPortrait();
        int statusBarHeight = NotchScreenCompat.statusHeight(context);
        boolean navPresent = VirtualKey.hideNav();
        String manufacturer = Build.BRAND;

        if (Device.SDK_INT >= 28) {
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            // True when the real size exceeds the default size by more than the status bar, e.g.
            // 2340 > 2200 + 80. Because && binds tighter than ?:, the brand check below replaces
            // only a true value, and it replaces it with VirtualKey.hasNav.
            boolean hasStatusBar = isPort
                    ? point.y > (defaultHeight + statusBarHeight)
                    : point.x > (defaultWeight + statusBarHeight);
            // On ZTE, use the nav bar state from VirtualKey.
            hasStatusBar = hasStatusBar && "ZTE".equals(manufacturer) ? VirtualKey.hasNav
                    : hasStatusBar;
            if (NotchScreenCompat.notchWidth() != 0
                    || (hasStatusBar && navPresent)
                    || ("ZTE".equals(manufacturer) && !hasStatusBar)) {
                // Full screen content, use entire display size.
                defaultHeight = point.y;
                defaultWeight = point.x;
                // Subtract statusbar if notch is nonpresent and manufacturer is not special.
                if (NotchScreenCompat.notchWidth() == 0
                        && !"blackshark".equals(manufacturer)
                        && !"HONOR".equals(manufacturer)) {
                    if (isPort) {
                        defaultHeight -= statusBarHeight;
                    } else {
                        defaultWeight -= statusBarHeight;
                    }
                }
            }
            // Subtract nav bar if notch present and does not use hide nav mode.
            if (NotchScreenCompat.notchWidth() != 0 && hasStatusBar && !navPresent) {
                // Example with a notch and a visible nav bar: the height first becomes the real
                // 2400 and skips the status bar step, then loses a 120 nav bar to give 2280.
                int navBarHeight = VirtualKey.navBarHeight(true, context);
                if (isPort) {
                    defaultHeight -= navBarHeight;
                } else {
                    defaultWeight -= navBarHeight;
                }
            }
        }

        if (Device.SDK_INT < 28) {
            if (isNotchScreen(context)) {
                // Subtract status bar, add nav bar when it is hidden.
                if (isPort) {
                    // Example: a default of 2040, a status bar of 80 and a hidden nav bar of 120
                    // give 2040 - 80 + 120 = 2080.
                    defaultHeight =
                            defaultHeight - statusBarHeight
                                    + (navPresent ? VirtualKey.navBarHeight(true, context) : 0);
                } else {
                    defaultWeight =
                            defaultWeight - statusBarHeight
                                    + (navPresent ? VirtualKey.navBarHeight(true, context) : 0);
                }
            } else if ("ZTE".equals(manufacturer) && !VirtualKey.hasNav) {
                // ZTE without nav bar: enlarge by twice the status bar height.
                if (isPort) {
                    defaultHeight += statusBarHeight * 2;
                } else {
                    defaultWeight += statusBarHeight * 2;
                }
            }
        }
        return new Pair<>(defaultWeight, defaultHeight);
    }

    /**
     * 创建悬浮窗的参数。
     *
     * @param context 上下文
     * @return 参数对象
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // The window never takes focus and lets outside touches pass to the windows behind it
        // while still receiving ACTION_OUTSIDE. FLAG_LAYOUT_NO_LIMITS lets it move past the screen
        // edges.
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && VirtualKey.hideNav()) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // An Activity context uses a plain application window; any other context needs an overlay
        // type, chosen below by SDK level.
        if (context instanceof Activity) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KITKAT up to but not including N_MR1 the type is TYPE_TOAST, or TYPE_PHONE for
            // one manufacturer. N_MR1 and anything below KITKAT use TYPE_PHONE, and O and above
            // use TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        NotchScreenCompat.addNotchFlags(params);
        return params;
    }

    /**
     * Counts a display as notched when its real long side is at least 1.97 times its short side,
     * in either orientation. Returns false below LOLLIPOP or when there is no WindowManager.
     */
    private static boolean isNotchScreen(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return false;

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        float width;
        float height;
        if (size.x < size.y) {
            width = size.x;
            height = size.y;
        } else {
            width = size.y;
            height = size.x;
        }

        // Example: 1080x2160 gives 2.0 and counts as notched; 1080x1920 gives about 1.78 and does
        // not.
        return height / width >= 1.97f;
    }
}
