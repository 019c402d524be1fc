/*
 * Logs a player in and advances the main looper's clock a minute at a time so the periodic kick
 * check runs, first finding this session current and then, after another login on the same uid is
 * simulated through Player.fetch, showing a KickoffDialog. Pressing its positive button logs the
 * player out.
 */
package cn.m4399.operate.initilize;

import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kick check every protect.every_time seconds; its timer starts once a process, so a class of its own. */
@RunWith(RobolectricTestRunner.class)
public class KickoffTest {
    @Test
    public void aLoginOfTheSameAccountElsewhereEndsThisSession() {
        GameHost game = Player.game("kick");
        User user = Player.loginWith(game, "frank");
        // Moves the main looper's clock on 60 s so that scheduled checks come due without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        game.settle(500);
        assertFalse("the session is the account's latest", ShadowDialog.getLatestDialog() instanceof KickoffDialog);

        // Another device logs in to the account: the server gives its uid a newer state.
        Player.fetch("https://m.api.example/openapiv2/oauth.html?state=elsewhere&data="
                + Player.encode("{\"GAME_KEY\":\"kick\",\"UID\":\"" + user.getUid() + "\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        game.until(() -> ShadowDialog.getLatestDialog() instanceof KickoffDialog, 5000);
        KickoffDialog kick = (KickoffDialog) ShadowDialog.getLatestDialog();
        // The title names the account as u followed by the uid.
        assertEquals("Account u" + user.getUid() + " logged in again elsewhere; this session ends.",
                ((TextView) kick.findViewById(R.id.m4399_id_tv_dialog_title)).getText().toString());
        kick.findViewById(R.id.m4399_id_tv_positive).performClick();
        // Waits up to 3 s for the game's logout listener to have recorded a call.
        game.until(game.logout::any, 3000);
        assertFalse(kick.isShowing());
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
