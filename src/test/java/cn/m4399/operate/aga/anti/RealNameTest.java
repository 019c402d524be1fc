/*
 * Checks the real-name dialog at login: the warning row is hidden at first, a card with a wrong
 * check digit is refused and shows the warning while the login waits, and the right card closes
 * the dialog, shows a toast and logs the player in.
 */
package cn.m4399.operate.aga.anti;

import android.view.View;

import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.samples.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The real-name dialog at login: a card the server refuses keeps it open, an adult's card lets the game in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class RealNameTest {
    @Test
    public void adultCardLetsTheLoginThrough() {
        Host host = Player.start("st-realname", "310000002");
        assertNotNull(Player.showing(AuthDialog.class));
        assertEquals(View.GONE, host.find("m4399_ope_id_ll_warn_tip").getVisibility());

        // A wrong check digit: the server refuses, the dialog stays and shows its message.
        String card = Player.card("19900101");
        // Replaces the last character with a different one: for this birth the check character is
        // 7, so the wrong card ends in 1.
        String wrong = card.substring(0, 17) + (card.charAt(17) == '1' ? '2' : '1');
        host.type("m4399_ope_id_edt_name", "Zhao Liu").type("m4399_ope_id_edt_identify", wrong)
                .click("m4399_ope_id_tv_commit");
        assertNotNull(Player.showing(AuthDialog.class));
        assertEquals(View.VISIBLE, host.find("m4399_ope_id_ll_warn_tip").getVisibility());
        assertNull(Player.loggedIn);

        // Only the id field is typed again; the name from the first try stays.
        host.type("m4399_ope_id_edt_identify", card).click("m4399_ope_id_tv_commit");
        assertNull(Player.showing(AuthDialog.class));
        // Only the prefix up to the name's first letter is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Real name verified for Z"));
        assertEquals("310000002", Player.loggedIn.getUid());
    }
}
