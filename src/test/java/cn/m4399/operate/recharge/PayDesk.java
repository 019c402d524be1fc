/*
 * Fixture for the recharge tests. The constructor starts the sample game, turns off the floating
 * ball and logs a user in. The tests then chain pay, choose, confirm, back, tool and browse, each
 * of which pumps the main looper through Host.settle or await before returning. Every result the
 * recharge listener gets is appended to results, so a test can compare the whole sequence at once.
 * Because the recharge is a process-wide singleton, each new PayDesk first finishes any recharge
 * still open.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.samples.SingleGameActivity;
import cn.m4399.operate.support.Res;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game and its player for the recharge tests: starts the sample game with the server
 * stand-in, logs a user in as a login makes it current, pays through the pay page, and notes
 * each result the recharge listener gets as "success code message".
 */
final class PayDesk {
    final Host host;
    final Activity game;
    /**
     * One line per result, for example "true 0 message".
     */
    final StringBuilder results = new StringBuilder();
    final OperateCenter.OnRechargeFinishedListener listener = (success, code, message) ->
            results.append(result(success, code, message));

    PayDesk(String state) {
        this(state, null);
    }

    /** With a delivery listener, it replaces the game's one before the login starts delivery. */
    PayDesk(String state, SingleGame.OnDeliveringGoodsListener deliver) {
        // Host settles this long where it doesn't say, as when it starts the game.
        System.setProperty("settle", "1200");
        // A recharge that a failed test left open would turn this one's away.
        ApiRecharge.singleton().finish();
        host = new Host(SingleGameActivity.class);
        game = host.top();
        if (deliver != null) {
            SingleGame.setDeliveringGoodsListener(deliver);
        }
        // The floating ball's scroller reposts itself at one clock time under the paused looper.
        OperateProvider.get().config().assist.switched = false;
        login(state);
    }

    /** Makes the user of the state current, as a login does. */
    PayDesk login(String state) {
        final OperateProvider op = OperateProvider.get();
        // Whatever syncCloudUser answers, refreshUser is then called with the current user, so the
        // user observers hear of it, unlike Steps.login. Delivery begins from that login.
        op.syncCloudUser(state, "", r -> op.refreshUser(op.user()));
        // Gives the sync's answer time to arrive.
        host.settle(500);
        return this;
    }

    PayDesk pay(Order order) {
        SingleGame.recharge(game, order, listener);
        host.settle(1000);
        return this;
    }

    /** The names on the pay page's channel list, after unfolding it. */
    List<String> channels() {
        View expander = host.find("m4399_ope_pay_channel_expander");
        // The expander is clicked only while it shows; otherwise the list is already open.
        if (expander.getVisibility() == View.VISIBLE) {
            expander.performClick();
        }
        ListView list = (ListView) host.find("m4399_ope_pay_channel_list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String rank = String.valueOf(list.getAdapter().getItem(i));
            // Takes the name from the item's text between "name='" and "', url". For example,
            // "name='Card', url=…" gives Card.
            names.add(rank.substring(rank.indexOf("name='") + 6, rank.indexOf("', url")));
        }
        return names;
    }

    PayDesk choose(String name) {
        int position = channels().indexOf(name);
        ((ListView) host.find("m4399_ope_pay_channel_list")).performItemClick(null, position, 0);
        // Gives the chosen channel time to update the page.
        host.settle(300);
        return this;
    }

    PayDesk confirm() {
        host.find("m4399_ope_pay_view_confirm_text").performClick();
        host.settle(1000);
        return this;
    }

    /** Presses back; a page that finishes is destroyed as Android does. */
    PayDesk back() {
        Activity top = host.top();
        top.onBackPressed();
        host.settle(500);
        // The game itself is never destroyed. A finishing page is destroyed only if it is not
        // destroyed already, so its onDestroy runs once.
        if (top != game && top.isFinishing() && !top.isDestroyed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(top);
        }
        return this;
    }

    /** Runs the main looper at the pace of the clock, for timers racing the server's answers. */
    PayDesk await(long millis) throws InterruptedException {
        // Each round moves the looper's clock 50 ms and sleeps 50 ms, so the looper clock and the
        // wall clock advance together; await(1000) runs 20 rounds.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return this;
    }

    /** Taps the tool the page put on its navigation bar, such as the pay history entry. */
    PayDesk tool() {
        ViewGroup bar = (ViewGroup) host.find("m4399_navigation_bar");
        // Searches from the last child for one with no id that has a click listener. If there is
        // none, it throws with the screen's contents.
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            View child = bar.getChildAt(i);
            if (child.getId() == View.NO_ID && child.hasOnClickListeners()) {
                child.performClick();
                host.settle(1000);
                return this;
            }
        }
        throw new IllegalStateException("no tool on the navigation bar:\n" + host.screen());
    }

    /** The pay page on show goes on to the url, as its own links and redirects do. */
    PayDesk browse(String url) {
        WebView web = (WebView) host.find("m4399_native_webview");
        // Calls the page's WebViewClient directly and ignores its answer, so nothing is loaded
        // unless the client loads it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return this;
    }

    String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    /** What the pay page asks to pay. */
    String payable() {
        return text("m4399_ope_pay_order_payable_confirm");
    }

    /** The headline of the status page. */
    String status() {
        return text("m4399_ope_pay_status_subject");
    }

    /** A result as the listener notes it. */
    static String result(boolean success, int code, String message) {
        return success + " " + code + " " + message + "\n";
    }

    static String result(boolean success, int code, int message) {
        // The message is given as a string resource id and looked up through Res.
        return result(success, code, Res.getString(message));
    }

    /** The gateway's display of an order, where the pages of banks and cards return to. */
    static String display(String payId) {
        return "https://pay.example/v3/netpay/sdk.html?ac=display&porder=" + payId;
    }

    /** The pay id of the order on the pay page. */
    static String payId() {
        return ApiRecharge.singleton().order().payId();
    }

    /** The channel's payment notice to the pay gateway, as the wallet sends it once paid. */
    static String notice(String payId, int money) throws Exception {
        try (InputStream in = new URL("https://pay.example/v3/netpay/notify.html?porder=" + payId
                + "&total_fee=" + money).openStream()) {
            // The \A delimiter makes the whole body one token. An empty body would make next throw
            // NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }
}
