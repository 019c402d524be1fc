/*
 * Follows paid orders on to delivery of their goods through the callback given to PayDesk, which
 * returns whether the game took the order. One test polls a web pay whose gateway notice comes
 * only after the page has returned, and checks the history page on the way. Another sees a failed
 * web pay close its page dialog. A third refuses a delivery, so the order stays stored and is
 * offered again after the same user logs back in. Deliveries are collected in lists that the
 * callbacks fill, and their counts show whether an order was handed over once or again.
 */
package cn.m4399.operate.recharge;

import android.app.Dialog;
import android.util.Pair;
import android.widget.ListView;

import cn.m4399.operate.Order;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import cn.m4399.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The goods of paid orders handed to the game: of an order whose bank tells the gateway after the
 * pay page, and of one the game refused at first.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeDeliveryTest {
    private static String s(int id) {
        return Res.getString(id);
    }

    @Test
    public void webPayIsPolledUntilTheBankTellsTheGatewayThenTheGoodsAreDelivered() throws Exception {
        final List<OrderFinished> delivered = new ArrayList<>();
        // The callback records each order and returns the result of add, which is true, so every
        // delivery is accepted.
        PayDesk desk = new PayDesk("st-web", order -> delivered.add(order));
        desk.pay(new Order(30, "web1")).choose("UnionPay").confirm();
        String payId = PayDesk.payId();
        // The bank page returns to the order display before the bank has told the gateway.
        desk.browse(PayDesk.display(payId)).host.settle(2500);
        // Before the notice, the order display shows processing rather than success.
        assertEquals(s(R.string.m4399_ope_pay_status_processing_subject), desk.status());
        // tool opens the order history, whose first fragment lists this order with its payable in
        // yuan.
        desk.tool();
        assertTrue(((AbsActivity) desk.host.top()).getSupportFragmentManager()
                .getFragments().get(0) instanceof HistoryFragment);
        assertEquals(payId, desk.text("m4399_ope_pay_history_tv_pid"));
        assertEquals("30" + s(R.string.m4399_ope_yuan), desk.text("m4399_ope_pay_history_tv_payable"));
        // A long press on the footer below the orders copies nothing.
        ListView list = (ListView) desk.host.find("m4399_ope_pay_history_record_list");
        // The footer is the list's last row, at count minus one, and the long-press listener
        // returns false for it.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, list.getCount() - 1, 0));
        // Back on the status page, which polls the order again, the bank tells the gateway.
        desk.back();
        assertEquals("success", PayDesk.notice(payId, 30));
        // await gives the status page, which polls the order again, time to see the notice.
        desk.await(5000);
        assertEquals(s(R.string.m4399_ope_pay_status_success_subject), desk.status());
        desk.back().host.settle(1500);
        assertEquals(PayDesk.result(true, 0, R.string.m4399_ope_pay_status_success_details),
                desk.results.toString());
        // Exactly one delivery, carrying this pay id and the 30 paid, shows the goods are not
        // handed over twice.
        assertEquals(1, delivered.size());
        assertEquals(payId, delivered.get(0).payId());
        assertEquals(30, delivered.get(0).payable());
    }

    @Test
    public void aWebPayThatFailsClosesThePayPage() throws Exception {
        // The callback accepts every order; this test only watches the pay page dialog.
        PayDesk desk = new PayDesk("st-webfail", order -> true);
        desk.pay(new Order(30, "webfail")).choose("UnionPay").confirm();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        // Browsing the order display after the pay has failed closes the dialog opened by confirm.
        desk.browse("https://pay.example/v3/netpay/pay_info_display.html?porder=" + PayDesk.payId()).host.settle(1000);
        assertFalse(page.isShowing());
    }

    @Test
    public void aRefusedDeliveryStaysInTheHistoryAndIsDeliveredAgain() throws Exception {
        final List<OrderFinished> offered = new ArrayList<>();
        final boolean[] accept = {false};
        // offered.add is always true, so accept alone decides; while it is false every offer is
        // refused, and the offer is retried, which is why more than one is seen.
        PayDesk desk = new PayDesk("st-redeliver", order -> offered.add(order) && accept[0]);
        Recharge.grantYoubi(OperateProvider.get().user().uid, 10);
        Recharge.grantCoupon(OperateProvider.get().user().uid, 1, 6);
        // Excess is turned off, and the passthrough JSON must reach the delivered order unchanged.
        desk.pay(new Order(6, "keep1").supportExcess(false).passthrough("{\"role\":7}"));
        desk.choose("Youbi").confirm();
        desk.back().host.settle(1500);
        assertTrue(offered.size() > 1);
        OrderFinished order = offered.get(0);
        assertEquals("{\"role\":7}", order.passthrough());
        assertFalse(order.supportExcess());
        // Without excess the goods are the order's 6 at 10 coins, whatever the coupon took off.
        assertEquals(Pair.create("", 60), order.conclude());
        // Another user, then this one again: delivery starts over from the stored history.
        accept[0] = true;
        offered.clear();
        // Switching to another user and back reloads the stored history, and with accept now true
        // a single offer of the same pay id is taken.
        desk.login("st-redeliver-other").login("st-redeliver").host.settle(1500);
        assertEquals(1, offered.size());
        assertEquals(order.payId(), offered.get(0).payId());
    }
}
