/*
 * Checks an under-age player in the afternoon: the shared minor helper verifies a child's card and
 * accepts the under-age confirmation, then the login goes through and play is cut off between 89
 * and 91 minutes. CurfewTest reuses the helper, and the clock property is cleared after each test.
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

/** A minor's card: the under-age confirmation, then 90 minutes of play in the afternoon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class MinorTest {
    @After
    public void clock() {
        System.clearProperty("standin.clock");
    }

    static Host minor(String state, String uid) {
        Host host = Player.start(state, uid);
        // A birth in 2015 makes the player a minor at the clocks these tests set.
        host.type("m4399_ope_id_edt_name", "Li Si").type("m4399_ope_id_edt_identify", Player.card("20150101"))
                .click("m4399_ope_id_tv_commit");
        assertNotNull(Player.showing(UnderAgeDialog.class));
        assertNull("hidden behind the confirmation", Player.showing(AuthDialog.class));
        // The negative button of the confirmation lets the login go on; the host comes back for
        // chaining.
        return host.click("m4399_id_tv_negative");
    }

    @Test
    public void afternoonPlayEndsAfterNinetyMinutes() {
        System.setProperty("standin.clock", "2026-12-15T15:00");
        Host host = minor("st-minor-day", "310000003");
        assertEquals("310000003", Player.loggedIn.getUid());
        assertNull(Player.showing(AgaDialog.class));

        // 89 and then 2 more minutes bracket the 90-minute limit: nothing at 89, the end dialog at
        // 91.
        Player.play(host, Duration.ofMinutes(89));
        assertNull(Player.showing(AgaDialog.class));
        Player.play(host, Duration.ofMinutes(2));
        AgaDialog end = Player.showing(AgaDialog.class);
        assertNotNull(end);
        assertTrue(end.contentText, end.contentText.contains("minor") || end.contentText.contains("90 minutes"));
    }
}
