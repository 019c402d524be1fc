/*
 * Drives login through the operate center in three ways and checks the result code and user. The
 * first way is an installed game box that answers an OAUTH activity request. The second is the web
 * login page, which lists the names used before. The third is the stored login type and
 * quick-login flag, which decide useQuickLogin. Each test starts from Player.game with nobody
 * logged in, and a login's outcome arrives in a GameHost.Events whose last entry is [code, user];
 * the tests expect code 16, the same code Player.loginWith requires.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.support.persist.SdkPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ways the login panel offers, and what chooses among them. */
@RunWith(RobolectricTestRunner.class)
public class LoginWaysTest {

    /**
     * Each call gets a fresh init key from Player.game, so tests never share an initialized game.
     */
    private static GameHost game() {
        return Player.game("ways");
    }

    @Test
    public void theGameBoxLogsInWhereItIsInstalled() {
        // Registering a package under the game box's name with the package manager shadow is what
        // sends the login to the box instead of the web page.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        GameHost game = game();
        GameHost.Events done = Player.login(game);
        // The terms dialog may or may not come first, so the wait covers either it or the top
        // activity no longer being a plain FragmentActivity, and agree is clicked only if the
        // dialog is shown.
        game.until(() -> Player.shows(game, "m4399_id_tv_positive")
                || game.top().getClass() != FragmentActivity.class, 8000);
        if (Player.shows(game, "m4399_id_tv_positive")) {
            game.click("m4399_id_tv_positive");
        }
        // The relay activity starts the box for a result; the intent is only peeked while waiting,
        // so getNextStartedActivityForResult below can still take it.
        game.until(() -> shadowOf(game.top()).peekNextStartedActivityForResult() != null, 8000);
        Activity relay = game.top();
        ShadowActivity.IntentForResult oauth = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.intent.getAction());

        // The game box hands back its user's refresh token.
        shadowOf(relay).receiveResult(oauth.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "box-token-7").putExtra("uid", "700000007")
                .putExtra("account_type", "4399").putExtra("udid", "box-udid"));
        // finish also fills in the real-name dialog a new account may get before the result
        // arrives.
        Player.finish(game, done);

        // done.last() is [code, user]: code 16 and the uid 700000007 that the box supplied show
        // its answer became the logged-in user.
        assertEquals(16, done.last()[0]);
        assertEquals("700000007", ((User) done.last()[1]).getUid());
    }

    @Test
    public void theLoginPageOffersTheAccountsUsedBefore() {
        GameHost game = game();
        // 'frank' is the authorization code the web page hands back; after the logout, the next
        // login page should list this account.
        User first = Player.loginWith(game, "frank");
        OperateCenter.getInstance().logout();
        game.settle(500);

        GameHost.Events done = Player.login(game);
        Player.toLoginPage(game);
        // The login page URL carries earlier usernames as a comma-separated usernames parameter,
        // and the account just used must come first.
        String offered = Uri.parse(Page.url(game)).getQueryParameter("usernames");
        assertEquals(first.getName(), offered.split(",")[0]);
        // Authorizing with the offered name as the code must log the same uid back in.
        Page.authorize(game, first.getName());
        game.until(done::any, 8000);

        assertEquals(16, done.last()[0]);
        assertEquals(first.getUid(), ((User) done.last()[1]).getUid());
    }

    @Test
    public void theLoginTypeAndTheQuickLoginFlagChooseTheFirstWay() {
        game();
        Login login = Login.singleton();
        // With type 4399 and the stored flag on, quick login is used; disableQuickLogin turns it
        // off, yet switching the type to phone makes useQuickLogin true again, so the disabled
        // flag does not hold for the phone type.
        SdkPreference.set("key_login_type", "4399");
        SdkPreference.set("Login.KEY_USE_QUICK_LOGIN", true);
        assertTrue(login.useQuickLogin());
        login.disableQuickLogin();
        assertFalse(login.useQuickLogin());
        SdkPreference.set("key_login_type", "phone");
        assertTrue(login.useQuickLogin());
        // Puts the login type back to 4399 after the phone case.
        SdkPreference.set("key_login_type", "4399");
    }
}
