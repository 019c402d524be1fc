/*
 * Drives the pay desk through channels that go outside the SDK's own wallet calls: wallets the
 * device lacks, a game card whose serial and code are checked before its page charges it, and a
 * recharge started from a parameter map for a cloud player. Each test builds a PayDesk logged in
 * under its own state name, picks a channel and confirms. It then reads toasts, the status page
 * and the listener's results string. Results are appended in call order, so an empty string means
 * the listener has not been called yet.
 */
package cn.m4399.operate.recharge;

import android.widget.EditText;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Channels outside the SDK's own calls to a wallet: wallets the device lacks, a game card charged
 * on its page, and a cloud game paying for its player.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeChannelsTest {
    /**
     * Looks up a plain string resource, so expected texts follow the SDK's resources rather than
     * literals.
     */
    private static String s(int id) {
        return Res.getString(id);
    }

    @Test
    public void walletsNotOnTheDeviceAreRefusedAndLeavingCancels() {
        PayDesk desk = new PayDesk("st-wallets").pay(new Order(6, "wallet1"));
        desk.choose("WeChat").confirm();
        assertEquals(s(R.string.m4399_ope_pay_impl_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        desk.choose("QQ wallet").confirm();
        assertEquals(s(R.string.m4399_ope_pay_impl_qq_not_installed), ShadowToast.getTextOfLatestToast());
        // Neither refusal ends the pay, so nothing reaches the listener until back leaves the desk
        // and reports a cancel with code 1.
        assertEquals("", desk.results.toString());
        desk.back();
        assertEquals(PayDesk.result(false, 1, R.string.m4399_ope_pay_status_cancelled_details),
                desk.results.toString());
    }

    @Test
    public void aGameCardIsCheckedThenChargedOnItsPage() throws Exception {
        PayDesk desk = new PayDesk("st-card").pay(new Order(10, "card1")).choose("Game card").confirm();
        ((EditText) desk.host.find("m4399_ope_pay_card_serial")).setText("123456789012345");
        ((EditText) desk.host.find("m4399_ope_pay_card_code")).setText("6543210987654321");
        desk.confirm().host.find("m4399_id_tv_positive").performClick();
        // The first serial has 15 digits and is refused by toast; the error text is formatted with
        // the channel name and 16 twice, and the second serial meets that 16-digit length.
        assertEquals(Res.getString(R.string.m4399_ope_pay_impl_card_error_serial, "Game card", 16, 16),
                ShadowToast.getTextOfLatestToast());
        ((EditText) desk.host.find("m4399_ope_pay_card_serial")).setText("1234567890123456");
        desk.confirm().host.find("m4399_id_tv_positive").performClick();
        // settle lets the card request finish before the gateway is told of the payment.
        desk.host.settle(1000);
        // The card is charged, then its page goes on to the order display.
        assertEquals("success", PayDesk.notice(PayDesk.payId(), 10));
        desk.browse(PayDesk.display(PayDesk.payId())).host.settle(1000);
        assertEquals(s(R.string.m4399_ope_pay_status_success_subject), desk.status());
        desk.back();
        assertEquals(PayDesk.result(true, 0, R.string.m4399_ope_pay_status_success_details),
                desk.results.toString());
    }

    @Test
    public void cloudGamePaysForItsPlayerAndAMissingMarkIsRefused() throws Exception {
        PayDesk desk = new PayDesk("st-host");
        Map<String, String> params = new HashMap<>();
        params.put("state", "st-cloud-player");
        params.put("uid", "123456789");
        params.put("server_id", "3");
        params.put("money", "8");
        params.put("mark", "cloud1");
        // The device JSON starts from the provider's own raw device info, with only its model
        // replaced by cloud.
        JSONObject device = new JSONObject(OperateProvider.get().devRaw()).put("DEVICE_MODEL", "cloud");
        params.put("device", device.toString());
        // The map form of recharge takes the player's uid, server, money and mark from params;
        // after settling, the provider's user is that uid and the desk shows 8 to pay.
        OperateCenter.getInstance().recharge(desk.game, params, desk.listener);
        desk.host.settle(1500);
        assertEquals("123456789", OperateProvider.get().user().uid);
        assertEquals("8", desk.payable());
        // The Alipay pay is confirmed without being paid and then left, which gives the first
        // cancel result.
        desk.choose("Alipay").confirm().back();
        // With the mark removed, the same call is refused with code 5, and that result is appended
        // after the cancel.
        params.remove("mark");
        OperateCenter.getInstance().recharge(desk.game, params, desk.listener);
        desk.host.settle(500);
        assertEquals(PayDesk.result(false, 1, R.string.m4399_ope_pay_status_cancelled_details)
                + PayDesk.result(false, 5, R.string.m4399_ope_pay_cloud_error_order_args),
                desk.results.toString());
    }
}
