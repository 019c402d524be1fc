/*
 * Plays a login whose real-name form is given a card built from the birth date 19500101, which
 * makes the server require face verification before the game may continue. One FVBaseDialog
 * appears, first offering to verify and then, once the face SDK passes, to enter the game;
 * Player.loggedIn stays null until that second button is pressed. The same host is then used to
 * call FaceVerifier.doVerify with an unknown order and FaceVerifier.createOrder, and each reply is
 * copied into a shared array. FrameClock is applied as a shadow for the run.
 */
package cn.m4399.operate.fv;

import cn.m4399.operate.aga.anti.Player;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.fv.port.api.FaceVerifier;
import cn.m4399.operate.fv.port.api.FvCallback;
import cn.m4399.operate.samples.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server asks a holder of an elderly person's card to show the face: the face SDK stand-in logs in and
 * passes, the result goes to the server, and the success dialog lets the game in. A caller's own order is
 * made by createOrder for the user and alliance it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class FaceVerifyTest {
    @Test
    public void faceVerificationLetsTheGameIn() {
        Host host = Player.start("st-face", "310000005");
        host.type("m4399_ope_id_edt_name", "Chen Qi").type("m4399_ope_id_edt_identify", Player.card("19500101"))
                .click("m4399_ope_id_tv_commit");
        assertNotNull(Player.showing(FVBaseDialog.class));
        assertEquals("Verify now", ((android.widget.TextView) host.find("m4399_id_tv_positive")).getText().toString());
        assertNull("held until the face is verified", Player.loggedIn);

        host.click("m4399_id_tv_positive");
        // The verification dialog is still up after the face check, now offering entry to the
        // game.
        assertNotNull(Player.showing(FVBaseDialog.class));
        assertEquals("Enter the game", ((android.widget.TextView) host.find("m4399_id_tv_negative")).getText().toString());
        host.click("m4399_id_tv_negative");
        assertNull(Player.showing(FVBaseDialog.class));
        // The session that was held back is now the uid the login started with.
        assertEquals("310000005", Player.loggedIn.getUid());

        // A caller's order the server doesn't know: its code and message, with the order sent back.
        final Object[] result = new Object[3];
        // Client 900005 asks for user 310000005 with an order number the server has no record of.
        FaceVerifier.doVerify(host.top(), "900005", "310000005", "FV-unknown", new FvCallback() {
            @Override
            public void onResult(int code, String message, String agreementNo) {
                result[0] = code;
                result[1] = message;
                result[2] = agreementNo;
            }
        });
        // Runs the request to completion so the callback has filled the array before it is
        // compared.
        host.settle();
        assertArrayEquals(new Object[]{301, "No such order for this user.", "FV-unknown"}, result);

        // An order of the caller's own, for the user and alliance sent.
        FaceVerifier.createOrder("310000005", 12, (code, message, orderNo) -> {
            result[0] = code;
            result[1] = message;
            result[2] = orderNo;
        });
        host.settle();
        assertEquals(200, result[0]);
        assertEquals("Order for user 310000005 of alliance 12", result[1]);
        assertTrue(((String) result[2]).startsWith("FV"));
    }
}
