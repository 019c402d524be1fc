package cn.m4399.operate.account.notice;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void theGamesNoticeFollowsTheLoginUntilTheUserClosesItForGood() {
        GameHost game = Player.game("notice");
        String code = "notice-" + System.nanoTime();
        Player.loginWith(game, code);
        game.until(() -> Player.shows(game, "m4399_ope_id_cb_select_container"), 5000);
        assertTrue(Player.shows(game, "m4399_ope_id_cb_select_container"));

        game.click("m4399_ope_id_cb_select_container");
        game.click("m4399_ope_id_base_dialog_iv_close");
        assertFalse(Player.shows(game, "m4399_ope_id_cb_select_container"));
        OperateCenter.getInstance().logout();
        game.settle(500);

        Player.loginWith(game, code);
        game.settle(1500);
        assertFalse(Player.shows(game, "m4399_ope_id_cb_select_container"));
    }
}
