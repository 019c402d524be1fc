/*
 * Checks the popups that follow a login. The first test logs in twice with the same authorization
 * code, ticks the notice's checkbox before closing it, and expects no notice the second time. The
 * second test grants a VIP level and coupons through Recharge, then walks the popups in their
 * fixed order, closing each to reveal the next: notice, VIP upgrade, VIP coupons, new coupon.
 */
package cn.m4399.operate.account.notice;

import android.widget.TextView;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.Player;

import standin.Recharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void theGamesNoticeFollowsTheLoginUntilTheUserClosesItForGood() {
        GameHost game = Player.game("notice");
        // The same code is given to both logins below, so the second login should be the account
        // that ticked the box.
        String code = "notice-" + System.nanoTime();
        Player.loginWith(game, code);
        game.until(() -> Player.shows(game, "m4399_ope_id_cb_select_container"), 5000);
        assertTrue(Player.shows(game, "m4399_ope_id_cb_select_container"));

        // The checkbox is ticked before the close, which is what the second login checks was
        // remembered.
        game.click("m4399_ope_id_cb_select_container");
        game.click("m4399_ope_id_base_dialog_iv_close");
        assertFalse(Player.shows(game, "m4399_ope_id_cb_select_container"));
        OperateCenter.getInstance().logout();
        game.settle(500);

        Player.loginWith(game, code);
        // Waiting 1.5 seconds gives the notice time to appear if it were going to, so its absence
        // is meaningful.
        game.settle(1500);
        assertFalse(Player.shows(game, "m4399_ope_id_cb_select_container"));
    }

    @Test
    public void afterTheNoticeTheVipUpgradeThenTheVipCouponsThenANewCouponPopUp() throws Exception {
        GameHost game = Player.game("vip");
        String uid = Player.loginWith(game, "vip-" + System.nanoTime()).getUid();
        // The grants come after login so that the popups which follow show them; the quota shown
        // later is 5, the first argument given to grantCoupon.
        Recharge.grantVip(uid, 3);
        Recharge.grantVipCoupon(uid, 10, 60);
        Recharge.grantCoupon(uid, 5, 30);
        game.until(() -> Player.shows(game, "m4399_ope_id_cb_select_container"), 5000);
        // Each close reveals the next popup in turn, so the waits must follow one another.
        game.click("m4399_ope_id_base_dialog_iv_close");
        game.until(() -> Player.shows(game, "m4399_ope_vip_upgrade_dialog_tv_title"), 5000);
        assertEquals("VIP 3", text(game, "m4399_ope_vip_upgrade_dialog_tv_title"));

        game.click("m4399_ope_vip_upgrade_tv_equity");
        game.click("m4399_ope_vip_upgrade_iv_close");
        game.until(() -> Player.shows(game, "m4399_ope_vip_coupon_new_viewPager"), 5000);
        assertEquals("Coupons of your VIP 3", text(game, "m4399_ope_id_tv_coupon_dialog_title"));

        game.click("m4399_ope_id_btn_coupon_get");
        game.until(() -> Player.shows(game, "m4399_ope_id_tv_coupon_quota"), 5000);
        assertEquals("5", text(game, "m4399_ope_id_tv_coupon_quota"));
        game.click("m4399_ope_id_iv_coupon_close");
        assertFalse(Player.shows(game, "m4399_ope_id_tv_coupon_quota"));
        // The next game to start would log this user in again, with its notice.
        OperateCenter.getInstance().logout();
        game.settle(500);
    }

    private static String text(GameHost game, String id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) game.find(id)).getText());
    }
}
