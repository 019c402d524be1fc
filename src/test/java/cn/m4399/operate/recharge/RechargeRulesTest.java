/*
 * Calls the rule holders directly after PayDesk has started the SDK and logged in. PayChecker
 * checks an order's money, mark, commodity, config and game activity. PayConfig and OrderModel
 * decide which channel takes an order, and CouponProvider's model with OrderModel decides which
 * coupons fit and what is left to pay. Bounds are probed on both sides: money 1 and 50000 pass
 * while 0 and 50001 fail, and lengths of 32 pass while 33 fail. Some steps write shared state,
 * namely the saved channel id and the coupon model of ApiRecharge's singleton, and later asserts
 * in the same test read it.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Order;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.recharge.config.PayCon;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.OrderModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a recharge rests on, with the SDK started and a user logged in: which orders are
 * taken, which channel an order goes to, and which coupons fit it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeRulesTest {
    /**
     * Builds a string of n copies of c, used to hit the 32 and 33 character edges.
     */
    private static String times(char c, int n) {
        char[] text = new char[n];
        Arrays.fill(text, c);
        return new String(text);
    }

    @Test
    public void ordersAreCheckedForMoneyMarkCommodityConfigAndUser() {
        PayDesk desk = new PayDesk("st-rules-check");
        PayConfig config = ApiRecharge.singleton().config();
        PayChecker checker = new PayChecker();
        // A mark made of digits, letters, underscore, bar and hyphen passes, while the dot in m.1
        // later fails.
        assertTrue(checker.check(new Order(1, "09azAZ_|-"), config, desk.game));
        Order longest = new Order(50000, times('m', 32)).commodity(times('c', 32));
        assertTrue(checker.check(longest, config, desk.game));
        assertFalse(checker.check(new Order(0, "m"), config, desk.game));
        assertFalse(checker.check(new Order(50001, "m"), config, desk.game));
        assertFalse(checker.check(new Order(6, times('m', 33)), config, desk.game));
        assertFalse(checker.check(new Order(6, "m.1"), config, desk.game));
        assertFalse(checker.check(new Order(6, "m").commodity(times('c', 33)), config, desk.game));
        // An empty PayConfig refuses even a valid order, and so does a finished game activity.
        assertFalse(checker.check(new Order(6, "m"), new PayConfig(), desk.game));
        desk.game.finish();
        assertFalse(checker.check(new Order(6, "m"), config, desk.game));
    }

    @Test
    public void theChannelIsTheLastOneUsedIfItTakesTheOrderElseTheBestRankedThatDoes() throws Exception {
        PayDesk desk = new PayDesk("st-rules-channel");
        PayCon con = new PayCon();
        // Channel 126 has rank 3 and takes 10 to 20, 999 has rank 1, 77 has rank 2, and 0 is a
        // string rather than an object; only 77 and 126 come out, in rank order.
        con.parse(new JSONObject("{\"pay_config\":{\"126\":{\"sdk_rank\":3,\"sdk_allow_money\":\"10-20\"},"
                + "\"999\":{\"sdk_rank\":1},\"77\":{\"sdk_rank\":2},\"0\":\"closed\"}}"));
        PayConfig config = new PayConfig();
        config.feedConf(con);
        assertEquals(Arrays.asList("77", "126"), ids(config.channels()));
        // Saving 126 as the last channel used moves it ahead of 77.
        PayPref.saveChannelId("126");
        assertEquals(Arrays.asList("126", "77"), ids(config.channels()));
        // On the server's config: UnionPay takes 10 to 50000, so a 6 only goes there with excess.
        desk.pay(new Order(6, "ch1").supportExcess(false));
        // Without excess, a 6 cannot go to 126, so the next channel in the list, 77, takes it.
        assertEquals("77", ApiRecharge.singleton().order().channelId());
        desk.back().pay(new Order(6, "ch2").supportExcess(true));
        assertEquals("126", ApiRecharge.singleton().order().channelId());
        // With excess, 126 keeps the order, and its sum is raised from 6 to 10, the least this
        // channel takes.
        assertEquals(10, ApiRecharge.singleton().order().assign());
        desk.back();
        // Clearing the saved id keeps it from steering later channel choices.
        PayPref.saveChannelId("");
        // A channel under maintenance takes nothing; one whose maintenance is still to come does.
        OrderModel order = OrderModel.create(new Order(6, "ch3"));
        JSONObject channel = new JSONObject().put("sdk_allow_money", "1-100").put("stat", 0);
        assertFalse(order.supportChannel(new PayChannel("77", channel)));
        channel.put("starttime", "2999-01-01 00:00:00");
        assertTrue(order.supportChannel(new PayChannel("77", channel)));
        // Quick amounts may come with spaces after the commas, as allowed amounts do.
        assertEquals(Arrays.asList(6, 30), new PayChannel("77", channel.put("sdk_hand_money", "6, 30")).handyMoney());
    }

    /**
     * Collects channel ids in list order, so the asserts check the order too.
     */
    private static List<String> ids(List<PayChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (PayChannel channel : channels) {
            ids.add(channel.id);
        }
        return ids;
    }

    @Test
    public void couponsFitByUseMinimumChannelAndExcess() throws Exception {
        new PayDesk("st-rules-coupon");
        CouponProvider.CouponModel coupons = new CouponProvider.CouponModel();
        // Coupon a takes 1 off from a minimum of 6, b takes 6 off, and c is not usable; the model
        // puts two in the usable list and c in the unusable one.
        coupons.parse(new JSONObject("{\"list\":[{\"id\":\"a\",\"quota\":1,\"min_recharge\":6,\"useable\":1},"
                + "{\"id\":\"b\",\"quota\":6,\"useable\":1},{\"id\":\"c\",\"quota\":2,\"useable\":0}]}"));
        assertEquals(2, coupons.useAbleList.size());
        CouponEntity a = coupons.useAbleList.get(0);
        CouponEntity c = coupons.unUseAbleList.get(0);
        OrderModel exact = OrderModel.create(new Order(6, "cp1").supportExcess(false));
        OrderModel excess = OrderModel.create(new Order(6, "cp2").supportExcess(true));
        // Coupon a fits a 6 order on 77, c does not fit, channel 160 takes no coupon, a 5 order is
        // below a's minimum, and 126 takes a only with excess.
        assertTrue(exact.supportCouple("77", a));
        assertFalse(exact.supportCouple("77", c));
        assertFalse(exact.supportCouple("160", a));
        assertFalse(OrderModel.create(new Order(5, "cp3")).supportCouple("77", a));
        assertFalse(exact.supportCouple("126", a));
        assertTrue(excess.supportCouple("126", a));
        assertFalse(excess.supportCouple("160", a));

        // payable looks coupons up by id in the singleton's model, so the model must be set before
        // the coupon calls.
        ApiRecharge.singleton().coupons().model = coupons;
        exact.channelId("77");
        exact.coupon("a");
        // 6 − 1 = 5 with a; b's 6 off leaves 0, a zero order; an unknown id applies no coupon and
        // leaves 6.
        assertEquals(5, exact.payable());
        exact.coupon("b");
        assertTrue(exact.isZeroOrder());
        assertEquals(0, exact.payable());
        exact.coupon("gone");
        assertEquals(6, exact.payable());
        // A card is charged its whole sum, the next card value up from 6.
        excess.channelId("160");
        excess.coupon("a");
        // Coupon a's 1 off is not taken from the card's 10.
        assertEquals(10, excess.payable());
    }
}
