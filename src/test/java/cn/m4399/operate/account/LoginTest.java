/*
 * Robolectric tests of login through the SDK's web login, using the Player and Page helpers. They
 * cover a successful login, cancelling it, a later start that checks the stored user, and
 * switching users and logging out.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static GameHost game() {
        return Player.game("login");
    }

    @Test
    public void theWebLoginReportsTheUserTheServerReturned() {
        GameHost game = game();
        OperateCenter center = OperateCenter.getInstance();
        // No user yet: the current account has an empty uid.
        assertFalse(center.isLogin());
        assertEquals("", center.getCurrentAccount().getUid());

        User user = Player.loginWith(game, "alice");

        assertFalse(user.getUid().isEmpty());
        assertTrue(center.isLogin());
        assertEquals(user.getUid(), center.getCurrentAccount().getUid());
        assertEquals(user.getState(), center.getCurrentAccount().getState());
        // The name is expected to be u followed by the uid.
        assertEquals("u" + user.getUid(), user.getName());

        center.setServer("12");
        assertEquals("12", OperateProvider.get().user().server);
        int toasts = ShadowToast.shownToastCount();
        // The server value 0 is expected to be refused: one toast is shown and the earlier value
        // 12 stays.
        center.setServer("0");
        // Settles so the toast is shown before counting.
        game.settle(300);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("12", OperateProvider.get().user().server);
    }

    @Test
    public void disagreeingToTheTermsOrLeavingThePageCancelsTheLogin() {
        GameHost game = game();
        GameHost.Events done = Player.login(game);
        game.until(() -> Player.shows(game, "m4399_id_tv_negative"), 8000);
        game.click("m4399_id_tv_negative");
        game.until(done::any, 3000);
        // Index 0 holds the code the login listener received, expected to be 24 after the negative
        // button.
        assertEquals(24, done.last()[0]);

        done = Player.login(game);
        Player.toLoginPage(game);
        // Backing out of the login page is expected to end the attempt with code 18, with no user
        // logged in.
        game.top().onBackPressed();
        game.until(done::any, 3000);
        assertEquals(18, done.last()[0]);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void aStartValidatesTheStoredUserWithTheServer() {
        User user = Player.loginWith(game(), "carol");

        // A second init, with a new key, on a fresh host; the stored user from the first login is
        // expected back from the server check.
        GameHost next = new GameHost().init("login-next-" + System.nanoTime());

        assertEquals(true, next.init.last()[0]);
        assertEquals(user.getUid(), ((User) next.init.last()[1]).getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void logoutTellsTheGameAndSwitchReportsTheNewUser() {
        GameHost game = game();
        User first = Player.loginWith(game, "dave");

        GameHost.Events switched = new GameHost.Events();
        // The switch listener's code and user are recorded in switched.
        OperateCenter.getInstance().switchAccount(game.game, (success, code, user) -> switched.add(code, user));
        Player.toLoginPage(game);
        Page.authorize(game, "erin");
        Player.finish(game, switched);
        User second = (User) switched.last()[1];
        // After the switch, the second user, not the first, is the current account.
        assertEquals(16, switched.last()[0]);
        assertNotEquals(first.getUid(), second.getUid());
        assertEquals(second.getUid(), OperateCenter.getInstance().getCurrentAccount().getUid());

        OperateCenter.getInstance().logout();
        game.until(game.logout::any, 3000);
        // The logout callback is expected with success false, and the current account is cleared.
        assertEquals(false, game.logout.last()[0]);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
    }
}
