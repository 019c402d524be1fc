/*
 * Walks an account without a real name through the login: closing the real-name dialog offers the
 * guest dialog, whose negative button goes back and whose positive one lets the login finish, and
 * a minute past the hour the end-of-play dialog names the guest case.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.samples.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An account without a real name: the real-name dialog holds the login, the guest dialog lets it go on for an hour. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class GuestTest {
    @Test
    public void guestPlaysUntilTheHourIsUp() {
        Host host = Player.start("st-guest", "310000001");
        assertNotNull(Player.showing(AuthDialog.class));
        assertNull("the login waits for the real name", Player.loggedIn);

        // Closing the real-name dialog replaces it with the guest dialog rather than stacking the
        // two.
        host.click("m4399_ope_id_iv_close");
        assertNotNull(Player.showing(GuestDialog.class));
        assertNull(Player.showing(AuthDialog.class));
        host.click("m4399_id_tv_negative");
        assertNotNull("pop_back shows the real-name dialog again", Player.showing(AuthDialog.class));
        assertNull(Player.showing(GuestDialog.class));

        // Close again and accept this time; click returns the host, so the two steps chain.
        host.click("m4399_ope_id_iv_close").click("m4399_id_tv_positive");
        assertEquals("310000001", Player.loggedIn.getUid());
        assertNull(Player.showing(GuestDialog.class));

        // 61 minutes is one minute past the guest's hour.
        Player.play(host, Duration.ofMinutes(61));
        AgaDialog end = Player.showing(AgaDialog.class);
        assertNotNull("the hour's end is shown", end);
        assertTrue(end.contentText, end.contentText.contains("guest"));
    }
}
