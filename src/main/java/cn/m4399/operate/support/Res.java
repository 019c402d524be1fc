/*
 * Looks up Android resource ids by name and type at runtime, through Resources.getIdentifier
 * against the application context's package, and reads values, strings and drawables from them.
 * Display metrics come from the game activity's default display when OperateProvider supplies an
 * activity, and from the application resources otherwise. The dp/px conversions and screen sizes
 * are built on those metrics. Each call looks up the context, resources and activity again, so
 * nothing is cached between calls.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cn.m4399.operate.provider.OperateProvider;

/**
 * This class holds the resources entries.
 */

public class Res {
    /**
     * May return null; getDisplayMetrics checks this before touching the window manager.
     */
    private static Activity activity() {
        return OperateProvider.get().gameActivity();
    }

    public static int anim(String name) {
        return resourceId(name, "anim");
    }

    public static int array(String name) {
        return resourceId(name, "array");
    }

    public static int bool(String name) {
        return resourceId(name, "bool");
    }

    public static int color(String name) {
        return resourceId(name, "color");
    }

    private static Context context() {
        return AlContext.appContext();
    }

    public static int dimen(String name) {
        return resourceId(name, "dimen");
    }

    public static int dip2px(float dpValue) {
        // applyDimension multiplies by the density, and the cast truncates: 10.5 dp at density 2.0
        // gives 21, while 1.25 dp at density 1.5 gives 1.875, which becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getDisplayMetrics());
    }

    public static int drawable(String name) {
        return resourceId(name, "drawable");
    }

    public static boolean getBoolean(String name) {
        return resource().getBoolean(resourceId(name, "bool"));
    }

    public static int getColor(int id) {
        return resource().getColor(id);
    }

    public static int getColor(String name) {
        return resource().getColor(color(name));
    }

    public static int getDimen(int id) {
        // getDimensionPixelOffset truncates the scaled dimension to a whole pixel count rather
        // than rounding it.
        return resource().getDimensionPixelOffset(id);
    }

    public static int getDimen(String name) {
        return resource().getDimensionPixelOffset(resourceId(name, "dimen"));
    }

    public static DisplayMetrics getDisplayMetrics() {
        // With no activity, the application's resource metrics are used; otherwise fresh metrics
        // are measured from the activity window's default display on every call.
        if (activity() == null) {
            return resource().getDisplayMetrics();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id);
    }

    public static Drawable getDrawable(String name) {
        return resource().getDrawable(drawable(name));
    }

    public static int getInteger(int id) {
        return resource().getInteger(id);
    }

    public static int getInteger(String name) {
        return resource().getInteger(resourceId(name, "integer"));
    }

    public static String getString(int id) {
        return context().getString(id);
    }

    public static String getString(int id, Object... args) {
        return context().getString(id, args);
    }

    public static String getString(String name) {
        return context().getString(resourceId(name, "string"));
    }

    /**
     * 可格式化输出的 getString
     */
    public static String getString(String name, Object... args) {
        // The name resolves to a string id, and args fill that string's format placeholders.
        return context().getString(string(name), args);
    }

    public static int id(String name) {
        return resourceId(name, "id");
    }

    public static int integer(String name) {
        return resourceId(name, "integer");
    }

    public static int layout(String name) {
        return resourceId(name, "layout");
    }

    public static int px2dip(float px) {
        final float scale = getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative results to the nearest integer: 45 px at
        // density 2.0 is 22.5, plus 0.5 is 23.
        return (int) (px / scale + 0.5f);
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package,
     * and the getters above pass that 0 straight on to Resources.
     */
    private static int resourceId(String name, String defType) {
        return resource().getIdentifier(
                name,
                defType,
                context().getPackageName()
        );
    }

    public static int raw(String name) {
        return resourceId(name, "raw");
    }

    public static Resources resource() {
        return context().getResources();
    }

    /**
     * Height in pixels of whichever metrics getDisplayMetrics chose, so it can differ with and
     * without a game activity.
     */
    public static int screenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int screenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int string(String name) {
        return resourceId(name, "string");
    }

    public static int style(String name) {
        return resourceId(name, "style");
    }
}
