/*
 * Keeps one integer duration per uid string in a private SharedPreferences file,
 * "sdk_anti_module". Every method does nothing, and get returns 0, when no application context is
 * available. Writes use apply, so they are written to disk asynchronously.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

/**
 * 用 SharedPreferences 的形式记录心跳失效时间
 */
final class AntiPref {
    /**
     * Adds onto the stored value, starting from 0; adding 30 and then 45 stores 75.
     */
    static void add(String uid, int duration) {
        SharedPreferences preferences = pref();
        if (preferences == null) return;
        int lastDuration = preferences.getInt(uid, 0);
        lastDuration += duration;
        preferences.edit().putInt(uid, lastDuration).apply();
    }

    /**
     * Removes the values of every uid, not just one.
     */
    static void clear() {
        SharedPreferences preferences = pref();
        if (preferences == null) return;
        preferences.edit().clear().apply();
    }

    static int get(String uid) {
        SharedPreferences preferences = pref();
        if (preferences == null) return 0;
        return preferences.getInt(uid, 0);
    }

    private static SharedPreferences pref() {
        Context context = AlContext.appContext();
        if (context == null) return null;
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    static void set(String uid, int duration) {
        SharedPreferences preferences = pref();
        if (preferences == null) return;
        preferences.edit().putInt(uid, duration).apply();
    }
}
