/*
 * Finds the installed package's channel id by scanning its zip entries for the channel marker, and
 * caches it in the SDK preference. init reads the package only while no id is stored. readPref
 * serves the cached value, which is empty when none was found.
 */
package cn.m4399.operate.provider;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The distribution channel of the game package.
 * <p>
 * A channel package carries an empty entry named "META-INF/channel_&lt;id&gt;". The first id found
 * is kept in the preference, so the channel of the first install sticks.
 */
class ChannelIdProvider {
    private static final String KEY_CHANNEL_ID = "ChannelIdProvider.KEY_CHANNEL_ID";
    private static final String ENTRY_PREFIX = "META-INF/channel_";

    /**
     * Returns the text after the prefix of the first matching entry, in zip order. Missing app
     * info, any read error or no match gives an empty string.
     */
    private String readPackage() {
        ApplicationInfo info = App.applicationInfo();
        if (info == null || TextUtils.isEmpty(info.sourceDir)) {
            return "";
        }

        ZipFile apk = null;
        try {
            apk = new ZipFile(info.sourceDir);
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(ENTRY_PREFIX)) {
                    // Example: the entry META-INF/channel_abc gives abc. An entry named exactly
                    // the prefix gives an empty id, which init does not store.
                    return name.substring(ENTRY_PREFIX.length());
                }
            }
        } catch (Exception e) {
            AlLog.v("Read channel id failed: %s", e.getMessage());
        } finally {
            // The finally block closes the file on every path, including the early return from
            // inside the loop.
            if (apk != null) {
                try {
                    apk.close();
                } catch (Exception ignored) {
                }
            }
        }

        return "";
    }

    void init() {
        if (!TextUtils.isEmpty(readPref())) {
            return;
        }

        String channelId = readPackage();
        // An empty result is not stored, so a later init scans the package again.
        if (!TextUtils.isEmpty(channelId)) {
            SdkPreference.set(KEY_CHANNEL_ID, channelId);
        }
    }

    String readPref() {
        return SdkPreference.get(KEY_CHANNEL_ID, "");
    }
}
