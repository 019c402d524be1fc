/*
 * Wraps two Android calls used for screen recording: creating an auto-mirroring virtual display
 * that renders a media projection into a given surface, and testing whether a network's
 * capabilities include cellular transport.
 */
package cn.m4399.operate.video.record.container;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.net.NetworkCapabilities;
import android.view.Surface;

/**
 * Provides helper tools.
 */
public final class RecordHelper {

    public static VirtualDisplay createVirtualDisplay(
            MediaProjection mediaProjection, int width, int height, int densityDpi, Surface surface) {
        // Passes null for the callback and the handler, so no virtual display state changes are
        // reported back.
        return mediaProjection.createVirtualDisplay(
                "op-recorder",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                null);
    }

    public static boolean isCellularNetwork(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
