/*
 * Shadows AnimationUtils so that every read of the animation clock moves the system clock one
 * frame forward.
 */
package cn.m4399.operate.extension;

import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Lets a frame pass each time an animation reads its clock. Robolectric's paused clock stands still
 * while the main looper runs, so an animation that re-posts itself until its time is up (the
 * ball's Scroller) would never end; on a device each post runs a frame later.
 */
@Implements(AnimationUtils.class)
public class FrameClock {
    @Implementation
    protected static long currentAnimationTimeMillis() {
        // 16 ms is about one frame at 60 frames per second; two reads in a row return times 16 ms
        // apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        return android.os.SystemClock.uptimeMillis();
    }
}
