/*
 * Builds WindowManager parameters for the SDK's overlay views on the game activity:
 * application-level, wrap-content windows anchored at the top-left that don't take focus and let
 * outside touches pass through. Device branches keyed by Build.BRAND give the window a title
 * matching the listed vendor's screen-recorder overlay, and on some brands they add extra flags;
 * other brands get an empty title. Notch flags are added last.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.component.notch.NotchScreenCompat;

import java.lang.reflect.Field;

public class RecorderFake {

    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // The brand string drives both branches, but the HUAWEI check here reads
        // Build.MANUFACTURER instead.
        String m = Build.BRAND;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && ("blackshark".equals(m) || "HUAWEI".equals(Build.MANUFACTURER))) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Window title of the vendor's screen recorder overlay, empty for other brands
        params.setTitle(getFakeRecordTitle(params, m));
        NotchScreenCompat.addNotchFlags(params);

        return params;
    }

    /**
     * Brand strings are matched exactly and by case, so "xiaomi" and "Xiaomi" each need their own
     * case; a null or unlisted brand returns "" and leaves the flags unchanged.
     */
    @SuppressLint("WrongConstant")
    private static String getFakeRecordTitle(WindowManager.LayoutParams params, String model) {
        if (model == null) {
            return "";
        }

        String title = "";
        switch (model) {
            case "Meizu":
                setMeizuParams(params, 8 * 1024);
                title = "SysScreenRecorder";
                break;
            case "xiaomi":
            case "Xiaomi":
            case "blackshark":
                // The raw bits 4096, 32 and 8 are ORed onto the flags already set by
                // createLayoutParams.
                params.flags = params.flags | 4096 | 32 | 8;
                title = "com.miui.screenrecorder";
                break;
            case "HUAWEI":
            case "HONOR":
                title = "ScreenRecoderTimer";
                break;
            case "OPPO":
                title = "com.coloros.screenrecorder.FloatView";
                break;
            case "vivo":
                title = "screen_record_menu";
                break;
        }
        return title;
    }

    /**
     * Sets the flags field of a newly created android.view.MeizuLayoutParams to value (8 * 1024 =
     * 8192) and assigns it to lp.meizuParams by reflection. If either type or field is missing,
     * the exception is printed and lp stays unchanged.
     */
    private static void setMeizuParams(WindowManager.LayoutParams lp, int value) {
        try {
            Field f;
            Object lparams;
            Class<?> lpm = Class.forName("android.view.MeizuLayoutParams");

            f = lpm.getDeclaredField("flags");
            f.setAccessible(true);

            lparams = lpm.newInstance();
            f.setInt(lparams, value);

            f = lp.getClass().getField("meizuParams");
            f.set(lp, lparams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
