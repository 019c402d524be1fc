/*
 * Checks that authenticate answers with a review wait for an account whose real-name card was
 * refused three times. Player.start opens the real-name form for the account. The form is
 * submitted three times, then closed and the close confirmed. Only then is authenticate called,
 * its dialog read and its main button pressed. FrameClock is installed as a shadow for the whole
 * class.
 */
package cn.m4399.operate.main.authenticate;

import android.widget.TextView;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.anti.Player;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.samples.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * authenticate answers from the account's real-name record: cards refused three times wait for a
 * review (a card verified passes, see BindPhoneTest; none asks for one, see UserCenterTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class AuthenticateTest {
    @Test
    public void cardsRefusedThreeTimesWaitForTheReview() {
        Host host = Player.start("st-auth", "310000007");
        // The same name and number are sent three times, and each is refused.
        for (int i = 0; i < 3; i++) {
            host.type("m4399_ope_id_edt_name", "Zhou Jiu").type("m4399_ope_id_edt_identify", "110101199001011234")
                    .click("m4399_ope_id_tv_commit");
        }
        // Closes the form and confirms leaving it, so authenticate starts from the game screen.
        host.click("m4399_ope_id_iv_close").click("m4399_id_tv_positive");

        GameHost.Events auth = new GameHost.Events();
        OperateCenter.getInstance().authenticate(host.top(), auth::add);
        host.settle();
        assertEquals("Under review", ((TextView) host.find("m4399_id_tv_dialog_title")).getText().toString());
        host.click("m4399_ope_auth_logic_main_btn");
        // The main button ends the call with code 54, the first value the callback passed.
        assertEquals(54, auth.last()[0]);
    }
}
