/*
 * Runs phone binding through the server. The test checks the bind state, opens the bindPhone page,
 * posts its form, passes the server's reply through the page's callback, then asks for the state,
 * a binding and authentication again. Each GameHost.Events collects one callback's answers.
 * game.until waits up to 5000 ms for them.
 */
package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.Page;
import cn.m4399.operate.account.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    @Test
    public void bindingAPhoneIsReportedAndCheckedWithTheServer() throws Exception {
        GameHost game = Player.game("bind");
        // nanoTime gives each run a fresh account, so it starts with no phone bound.
        Player.loginWith(game, "phone-" + System.nanoTime());
        OperateCenter center = OperateCenter.getInstance();
        GameHost.Events state = new GameHost.Events();
        center.checkBindPhoneState(Player.results(state));
        game.until(state::any, 5000);
        // Before binding, the state check answers 0.
        assertEquals(0, state.last()[0]);

        GameHost.Events bind = new GameHost.Events();
        center.bindPhone(game.game, Player.results(bind));
        // The page is ready once the SDK's OperateActivity is on top and not finishing.
        game.until(() -> game.top() instanceof cn.m4399.operate.component.OperateActivity
                && !game.top().isFinishing(), 5000);
        String page = Page.url(game);
        // The page's form: an empty number is refused, a mobile number is bound.
        assertEquals(-1, new JSONObject(Player.fetch(page + "&phone=")).getInt("code"));
        JSONObject bound = new JSONObject(Player.fetch(page + "&phone=13912345678"));
        // The server's code and message are passed to the page's onResult as the page script would
        // pass them, and they reach the bindPhone callback.
        Page.call(game, "bindPhoneCallback", "onResult", bound.getInt("code"), bound.getString("message"));
        game.until(bind::any, 5000);
        assertEquals(0, bind.last()[0]);
        assertEquals("phone 13912345678 bound", bind.last()[1]);

        center.checkBindPhoneState(Player.results(state));
        // Events gathers every answer, so the second state answer is the second entry.
        game.until(() -> state.all.size() == 2, 5000);
        // Once bound, the state check answers 2, and bindPhone itself answers 2.
        assertEquals(2, state.last()[0]);
        center.bindPhone(game.game, Player.results(bind));
        game.until(() -> bind.all.size() == 2, 5000);
        assertEquals(2, bind.last()[0]);

        GameHost.Events auth = new GameHost.Events();
        center.authenticate(game.game, Player.results(auth));
        game.until(auth::any, 5000);
        // authenticate answers 50 with a non-empty message for this account.
        assertEquals(50, auth.last()[0]);
        assertTrue(((String) auth.last()[1]).length() > 0);
    }
}
