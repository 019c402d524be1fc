/*
 * Reads and writes String, boolean and int values in the app's default SharedPreferences, which
 * are fetched again from the application context on every call. Writes, removal and clearing are
 * committed asynchronously with apply(). Each method falls back to the given default, to false or
 * to doing nothing when no preferences object is returned.
 */
package cn.m4399.operate.support.persist;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

public class PublicSetting {
    /**
     * Uses the default preference file, so keys here share one namespace with anything else the
     * app keeps there, and keys are stored as plain text.
     */
    private static SharedPreferences publicPreference() {
        return PreferenceManager.getDefaultSharedPreferences(
                AlContext.appContext());
    }

    public static void set(String key, String value) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            pref.edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            pref.edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            pref.edit().putInt(key, value).apply();
    }

    public static String get(String key, String def) {
        SharedPreferences pref = publicPreference();
        if (pref != null) {
            // A stored empty string counts as missing: if "" was saved, def is returned instead.
            String val = pref.getString(key, def);
            if (!TextUtils.isEmpty(val))
                return val;
        }
        return def;
    }

    public static boolean get(String key, boolean def) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            return pref.getBoolean(key, def);
        return def;
    }

    public static int get(String key, int def) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            return pref.getInt(key, def);
        return def;
    }

    /**
     * Unlike set and get, contains, clear and remove are instance methods and need a PublicSetting
     * object to be called.
     */
    public boolean contains(String key) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            return pref.contains(key);
        return false;
    }

    public void clear() {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            pref.edit().clear().apply();
    }

    public void remove(String key) {
        SharedPreferences pref = publicPreference();
        if (pref != null)
            pref.edit().remove(key).apply();
    }
}
