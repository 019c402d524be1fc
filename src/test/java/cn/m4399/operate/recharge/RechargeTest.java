/*
 * Runs whole recharges the way a game does, from the sample's recharge button or PayDesk.pay,
 * through channel choice and confirm, to the status page and the listener's results. Alipay's
 * PayTask is set to paid around confirm and reset in finally, so a failed assert cannot leave
 * later tests paying. Youbi balances and coupons are granted per user through Recharge, and the
 * payable is read after each choice. That lets the tests trace how the best coupon is picked,
 * used, released, chosen on the selector or claimed from the success page. The last test sends
 * orders the checker refuses, plus a second order while one is still open.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.support.Res;

import com.alipay.sdk.app.PayTask;

import standin.Recharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Recharges run as a game runs them, against the server stand-in, to the listener's result: each
 * test logs in a user of its own, so the server's orders start fresh for it, with no youbi and no
 * coupons but those the test grants.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private static String s(int id) {
        return Res.getString(id);
    }

    @Test
    public void rechargeButtonPaysThroughAlipayAndTheGoodsAreDelivered() {
        PayDesk desk = new PayDesk("st-button");
        // The sample's button starts a 6 order, and settle lets the channel list load.
        desk.host.find("demo_btn_recharge").performClick();
        desk.host.settle(1000);
        // Both sides are made into sets, so the channel names are compared without their order.
        assertEquals(new TreeSet<>(Arrays.asList("Alipay", "WeChat", "WeChat mini program", "QQ wallet",
                "Youbi", "UnionPay", "Game card")), new TreeSet<>(desk.channels()));
        // A new player holds no coupon: the whole 6 of the order is paid.
        assertEquals("6", desk.choose("Alipay").payable());
        PayTask.setPaid(true);
        try {
            desk.confirm();
        } finally {
            PayTask.setPaid(false);
        }
        assertEquals(s(R.string.m4399_ope_pay_status_success_subject), desk.status());
        desk.back().host.settle(1000);
        // seen holds the host's log, which must show result code 0 with the success text, and then
        // a line with 6, the goods name and 0.
        String seen = desk.host.seen();
        assertTrue(seen, seen.contains("log: 0 " + s(R.string.m4399_ope_pay_status_success_details)));
        String goods = s(cn.m4399.operate.samples.R.string.recharge_commodity_name);
        assertTrue(seen, seen.contains("log: 6 " + goods + " 0"));
    }

    @Test
    public void theSuccessPageOffersACouponThatIsClaimedForTheNextOrder() throws Exception {
        PayDesk desk = new PayDesk("st-offer");
        // The offered coupon takes 5 off orders from 30 and is not yet held by the user.
        Recharge.offerCoupon(OperateProvider.get().user().uid, 5, 30);
        PayTask.setPaid(true);
        try {
            desk.pay(new Order(6, "offer1")).choose("Alipay").confirm();
        } finally {
            PayTask.setPaid(false);
        }
        assertEquals("Claim", desk.text("m4399_ope_pay_success_coupon_tv_operation"));
        desk.host.find("m4399_ope_pay_success_coupon_tv_operation").performClick();
        desk.host.settle(500);
        // Claiming changes the button's text from Claim to the coupon-use text, and the coupon
        // then applies to the next order: 30 − 5 = 25.
        assertEquals("Claimed: 5 off from 30", ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.m4399_ope_coupon_use), desk.text("m4399_ope_pay_success_coupon_tv_operation"));
        desk.back();
        assertEquals("25", desk.pay(new Order(30, "offer2")).choose("Alipay").payable());
        desk.back();
    }

    @Test
    public void unpaidAlipayIsCancelledAndItsCouponReleased() throws Exception {
        PayDesk desk = new PayDesk("st-cancel");
        // With a coupon of 1 off from 6, each 6 order shows 5 to pay while the coupon is held.
        Recharge.grantCoupon(OperateProvider.get().user().uid, 1, 6);
        desk.pay(new Order(6, "cancel1")).choose("Alipay").confirm();
        assertEquals(s(R.string.m4399_ope_pay_status_cancelled_subject), desk.status());
        // Backing out of the cancelled status page reports code 1.
        desk.back();
        assertEquals(PayDesk.result(false, 1, R.string.m4399_ope_pay_status_cancelled_details),
                desk.results.toString());
        // Released, the coupon is the best one for the next order again.
        assertEquals("5", desk.pay(new Order(6, "cancel2")).choose("Alipay").payable());
        desk.back();
    }

    @Test
    public void youbiPaysFromTheBalanceAndACoveringCouponMakesAZeroOrder() throws Exception {
        PayDesk desk = new PayDesk("st-youbi");
        String uid = OperateProvider.get().user().uid;
        Recharge.grantYoubi(uid, 10);
        Recharge.grantCoupon(uid, 1, 6);
        Recharge.grantCoupon(uid, 6, 6);
        // The first order uses the 1-off coupon and pays 5 youbi, which leaves 5 in the balance
        // and the 6-off coupon.
        desk.pay(new Order(6, "youbi1")).choose("Youbi").confirm().back();
        // Then the 6-off coupon is the best left: nothing to pay, whatever the channel.
        desk.pay(new Order(6, "youbi2"));
        assertEquals("0", desk.payable());
        // The zero order is confirmed without a channel being chosen, and it still reports
        // success, so two success results are appended.
        desk.confirm().back();
        String paid = PayDesk.result(true, 0, R.string.m4399_ope_pay_status_success_details);
        assertEquals(paid + paid, desk.results.toString());
        // 10 youbi less the 5 paid: no coupon left, a 6 order is more than the balance.
        desk.pay(new Order(6, "youbi3")).choose("Youbi").confirm();
        // The third order, 6 against a balance of 5, is refused by toast.
        assertEquals(s(R.string.m4399_ope_pay_impl_youbi_not_affordable), ShadowToast.getTextOfLatestToast());
        desk.back();
    }

    @Test
    public void aCouponChosenOnTheSelectorSetsWhatIsPaid() throws Exception {
        PayDesk desk = new PayDesk("st-selector");
        String uid = OperateProvider.get().user().uid;
        Recharge.grantCoupon(uid, 1, 6);
        Recharge.grantCoupon(uid, 6, 6);
        desk.pay(new Order(6, "pick1")).choose("Alipay");
        // The page of the coupon select url hands back the coupon the player picks.
        openSelector(desk).selectCoupon(uid + "-1");
        desk.host.settle(500);
        assertEquals("0", desk.payable());
        // An empty id selects no coupon, so the full 6 is to be paid again.
        openSelector(desk).selectCoupon("");
        desk.host.settle(500);
        assertEquals("6", desk.payable());
        desk.back();
    }

    /**
     * Tapping the coupon row opens the selector, which is fetched as the latest dialog.
     */
    private static CouponSelectorDialog openSelector(PayDesk desk) {
        desk.host.find("m4399_ope_pay_success_coupon_ll_container").performClick();
        return (CouponSelectorDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ordersTheCodeChecksAreRefused() {
        PayDesk desk = new PayDesk("st-refused");
        // Each refused pay appends a code 5 result: 0 and 50001 share the money-limit text, and
        // the space in the bad mark is formatted into the mark text.
        desk.pay(new Order(0, "zero")).pay(new Order(50001, "many")).pay(new Order(6, "bad mark"));
        desk.pay(new Order(6, "fine"));
        // fine leaves a pay open, so again is refused as a repeat call.
        desk.pay(new Order(6, "again"));
        String limit = PayDesk.result(false, 5, R.string.m4399_ope_pay_error_money_exceed_limit);
        String mark = Res.getString(R.string.m4399_ope_pay_error_mark_contains_illegal_char, ' ');
        assertEquals(limit + limit + PayDesk.result(false, 5, mark)
                + PayDesk.result(false, 5, R.string.m4399_ope_pay_error_repeat_call), desk.results.toString());
        desk.back();
    }
}
