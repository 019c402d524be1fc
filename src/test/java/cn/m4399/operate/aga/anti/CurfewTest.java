/*
 * Checks the night curfew for a minor: with the clock property at 07:50 the curfew dialog shows
 * and holds the login back, and once the clock reads 08:00 and its countdown has run out the
 * player is logged in and the dialog closes. The property is process-wide, so it is cleared after
 * each test.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.samples.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A minor's card at night: the curfew dialog holds the game and lets it go on at eight. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class CurfewTest {
    @After
    public void clock() {
        System.clearProperty("standin.clock");
    }

    @Test
    public void curfewHoldsTheGameUntilEight() {
        System.setProperty("standin.clock", "2026-12-15T07:50");
        Host host = MinorTest.minor("st-minor-night", "310000004");
        AgaDialog curfew = Player.showing(AgaDialog.class);
        assertNotNull(curfew);
        assertTrue(curfew.contentText.contains("22:00 and 08:00"));
        // 600 is the ten minutes from 07:50 to 08:00, in seconds.
        assertEquals(600, curfew.beforeStart);
        assertNull(Player.loggedIn);

        // At eight the dialog's countdown asks again, and the game goes on.
        System.setProperty("standin.clock", "2026-12-15T08:00");
        // 601 seconds is one past the countdown, so its end has run on the main looper.
        Player.play(host, Duration.ofSeconds(601));
        // Settles at most 40 times for 500 ms each, and stops as soon as the login has arrived.
        for (int i = 0; i < 40 && Player.loggedIn == null; i++) {
            host.settle(500);
        }
        // The dialog's dismiss is deferred by 800 ms of the looper's clock.
        Player.play(host, Duration.ofSeconds(1));
        assertNull(Player.showing(AgaDialog.class));
        assertEquals("310000004", Player.loggedIn.getUid());
    }
}
