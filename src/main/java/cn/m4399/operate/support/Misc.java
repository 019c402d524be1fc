/*
 * Small static helpers: closing a Closeable quietly, parsing JSON with a fallback, and printing a
 * Bundle in readable form.
 */
package cn.m4399.operate.support;

import android.os.Bundle;

import java.io.Closeable;

import org.json.JSONObject;

public final class Misc {

    public static void close(Closeable target) {
        if (target == null) {
            return;
        }

        try {
            // A null target does nothing, and any Throwable from close is swallowed.
            target.close();
        } catch (Throwable ignored) {
        }
    }

    public static JSONObject mockJSON(String jsonString, JSONObject defaultValue) {
        // Any exception while parsing leaves defaultValue as the result.
        JSONObject out = defaultValue;
        try {
            out = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Describe the entries of a bundle.
     *
     * @param bundle Bundle data
     * @return A string like {key=value, key=value}.
     */
    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }

        StringBuilder builder = new StringBuilder("{");
        // Tracks the first entry so ", " goes only between entries, e.g. {a=1, b=2}; an empty
        // bundle gives {}.
        boolean ff = true;
        for (String key : bundle.keySet()) {
            if (ff) {
                builder.append(String.format("%s=%s", key, bundle.get(key)));
                ff = false;
            } else {
                builder.append(String.format(", %s=%s", key, bundle.get(key)));
            }
        }
        return builder + "}";
    }
}
