/*
 * Plays the device in recording tests. encoder() adds an AVC encoder to ShadowMediaCodecList.
 * allowMicrophone and allowCapture answer requests the activity has already made, and resume runs
 * the game through pause then resume. services() is the only instance method: it keeps one
 * ServiceController across calls, so the same RecordService runs every start until the code stops
 * it.
 */
package cn.m4399.operate.video;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.m4399.operate.video.record.container.RecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in screen recording, which Robolectric leaves to the test: an AVC encoder, the
 * user's answers to the microphone and capture requests (the capture answer carries the system's
 * projection), the record service run for each intent the code sends it, and the game resumed when
 * the system screens close.
 */
class Device {
    /**
     * Null while no service runs; created on the first start intent, reused after that, and
     * cleared once a stop is seen.
     */
    private ServiceController<RecordService> service;

    static void encoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // One encoder, at 1920 by 1080, High profile, level 5.1, taking surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /** The user allows the microphone the activity asked for. */
    static void allowMicrophone(Activity activity) {
        // Must come after the activity asked, since the request code and permissions answered are
        // those of the last request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Granted before the callback, so a permission check made inside
        // onRequestPermissionsResult sees it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The user allows the screen capture the activity asked for; the answer holds the projection. */
    static void allowCapture(Activity activity) {
        // The result intent carries the Projection's binder under this extra key.
        Intent consent = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",
                new Projection().asBinder());
        // Answers the latest startActivityForResult, so the activity must already have started the
        // consent screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, consent);
    }

    /** Brings the game back to the front, as when the screen above it closes. */
    static void resume(Activity game) {
        // Pause before resume, so the game goes through the same sequence it would when a screen
        // above it closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
    }

    /** Runs the record service for each start the code asked for, and stops it when asked to. */
    void services() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every start intent queued so far, in order.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // The first intent creates the service; later ones reuse it through withIntent, so it
            // is not created again.
            service = service == null ? Robolectric.buildService(RecordService.class, next).create()
                    : service.withIntent(next);
            service.startCommand(0, 0);
        }
        // Checked only after the starts are run; one stop request destroys the service.
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    /** A finger's tap on the view, at the part of its width given (0: left edge, 1: right edge). */
    static void tap(View view, float across) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // e.g. a view at x 100 that is 200 wide, with across 0.5, is tapped at x 200, halfway up
        // its height.
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the view sees a tap, not a move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The system's side of a granted projection. */
    private static class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) {
        }

        public void stop() {
        }

        public boolean canProjectAudio() {
            return false;
        }

        public boolean canProjectVideo() {
            return true;
        }

        public boolean canProjectSecureVideo() {
            return false;
        }

        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        public void registerCallback(IMediaProjectionCallback callback) {
        }

        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        public int getTaskId() {
            return -1;
        }

        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        public void setTaskId(int id) {
        }

        public boolean isValid() {
            return true;
        }

        public void notifyVirtualDisplayCreated(int id) {
        }
    }
}
