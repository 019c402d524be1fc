/*
 * Registered through @Config, this shadow answers CompatChanges.isChangeEnabled for one change id
 * from the app's targetSdkVersion and hands every other id on to Compatibility.
 */
package cn.m4399.operate.video;

import android.app.compat.CompatChanges;
import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gates MediaProjection's "register a callback before capture" by the app's target SDK, as a device
 * does: it applies to apps targeting Android 14 and later, while Robolectric enables it for all.
 */
@Implements(CompatChanges.class)
public class TargetSdkCompat {
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK) {
            // A target of 33 gives false, so capture can start without a callback; 34 or more
            // gives true.
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
        return Compatibility.isChangeEnabled(changeId);
    }
}
