/*
 * Wraps a private SharedPreferences file so that every key is passed through Crypt.desEncrypt
 * before lookup or storage, and String values are encrypted too. Writes go to one Editor cached
 * per instance and take effect only after apply(). The static set, get and rm shortcuts open a
 * fresh instance on the file named after the SDK program for each call, so each one is a complete
 * edit-and-apply on its own.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.security.Crypt;

import java.util.Set;

public class SdkPreference {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private SdkPreference() {
    }

    /**
     * Package-level so SdkProperties can encode its keys and values the same way.
     */
    static String decrypt(String enc) {
        return Crypt.desDecrypt(enc);
    }

    static String encrypt(String clear) {
        return Crypt.desEncrypt(clear);
    }

    /**
     * Every call builds a new wrapper with its own Editor, so pending changes on one instance are
     * not committed by apply() on another.
     */
    public static SdkPreference instance(String name) {
        SdkPreference instance = new SdkPreference();
        instance.pref = AlContext.appContext()
                .getSharedPreferences(name, Context.MODE_PRIVATE);
        return instance;
    }

    public static SdkPreference instance() {
        // The file name is the program name plus "_pref", e.g. "demo" gives "demo_pref".
        StringBuilder name = new StringBuilder();
        name.append(AlContext.options().sdkProgramName).append("_pref");
        return instance(name.toString());
    }

    public static void set(String key, String value) {
        instance().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        instance().putInt(key, value).apply();
    }

    public static void set(String key, float value) {
        instance().putFloat(key, value).apply();
    }

    public static String get(String key, String def) {
        return instance().getString(key, def);
    }

    public static boolean get(String key, boolean def) {
        return instance().getBoolean(key, def);
    }

    public static int get(String key, int def) {
        return instance().getInt(key, def);
    }

    public static float get(String key, float def) {
        return instance().getFloat(key, def);
    }

    public static void rm(String key) {
        instance().remove(key).apply();
    }

    private SharedPreferences.Editor edit() {
        // Created lazily and then reused, so chained put, remove and clear calls collect in one
        // Editor until apply().
        if (editor == null) {
            editor = pref.edit();
        }
        return editor;
    }

    /**
     * Checks whether the preferences contains a preference.
     *
     * @param key The name of the preference to check.
     * @return Returns true if the preference exists in the preferences,
     * otherwise false.
     */
    public boolean contains(String key) {
        // Lookups only match stored entries when encrypt returns the same text for a key as it did
        // when the entry was written.
        return pref.contains(encrypt(key));
    }

    public void apply() {
        edit().apply();
    }

    public SdkPreference clear() {
        edit().clear();
        return this;
    }

    public SdkPreference remove(String key) {
        edit().remove(encrypt(key));
        return this;
    }

    public boolean getBoolean(String key, boolean def) {
        // Non-string values are stored as plain values under an encrypted key.
        return pref.getBoolean(encrypt(key), def);
    }

    public float getFloat(String key, float def) {
        return pref.getFloat(encrypt(key), def);
    }

    public int getInt(String key, int def) {
        return pref.getInt(encrypt(key), def);
    }

    public long getLong(String key, long def) {
        return pref.getLong(encrypt(key), def);
    }

    public String getString(String key, String def) {
        // The stored value is decrypted only when the encrypted key exists; otherwise def is
        // returned untouched and never goes through decrypt.
        if (pref.contains(encrypt(key))) {
            String val = pref.getString(encrypt(key), def);
            return decrypt(val);
        } else {
            return def;
        }
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        // String sets are neither encrypted on write nor decrypted on read.
        return pref.getStringSet(encrypt(key), def);
    }

    public SdkPreference putBoolean(String key, boolean value) {
        edit().putBoolean(encrypt(key), value);
        return this;
    }

    public SdkPreference putFloat(String key, float value) {
        edit().putFloat(encrypt(key), value);
        return this;
    }

    public SdkPreference putInt(String key, int value) {
        edit().putInt(encrypt(key), value);
        return this;
    }

    public SdkPreference putLong(String key, long value) {
        edit().putLong(encrypt(key), value);
        return this;
    }

    public SdkPreference putString(String key, String value) {
        // A null value is ignored, so it neither stores nor removes the entry; remove does that.
        if (value != null) {
            edit().putString(encrypt(key), encrypt(value));
        }
        return this;
    }

    public SdkPreference putStringSet(String key, Set<String> values) {
        if (values != null) {
            edit().putStringSet(encrypt(key), values);
        }
        return this;
    }
}
