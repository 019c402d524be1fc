/*
 * Drives EaApi.activate through a Robolectric FlavorHost for both activation modes and checks what
 * the player sees and what the listener receives. Each test logs in, then calls activate, which
 * passes the top activity and the shared results collector to the SDK and settles the main looper
 * so the resulting dialog can be worked. The large-scale test swaps the shared config's dujia
 * section for one built by reflection and restores it in finally, because that config object
 * outlives the test. While a dialog stays open results stays empty; closing it delivers exactly
 * one failed result and leaves the user invalid.
 */
package cn.m4399.operate.flavor.ea.activation;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.flavor.FlavorHost;
import cn.m4399.operate.flavor.ea.EaApi;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import static cn.m4399.operate.flavor.FlavorHost.dialog;
import static cn.m4399.operate.flavor.FlavorHost.in;
import static cn.m4399.operate.flavor.FlavorHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * EaApi.activate, as a login ends for an exclusive-agent game: the mode the config names, the
 * code dialog of the small-scale mode and the server check of the large-scale mode, both refused
 * by the activation server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Every AlResult the activation listener delivers, in order; JUnit builds a new instance per
     * test method, so each test starts with an empty list.
     */
    private final List<AlResult<Void>> results = new ArrayList<>();

    /**
     * Starts activation from the current top activity, then lets 500 ms of queued work run so the
     * dialog the SDK opens is in place when the returned host is asked for it.
     */
    private FlavorHost activate(FlavorHost host) {
        EaApi.getInstance().activate(host.top(), results::add);
        return host.settle(500);
    }

    /** The config's mode 1: a code of 4 to 32 letters or digits, which the server refuses. */
    @Test
    public void smallScaleSendsAWellFormedCodeAndTheRefusalKeepsThePlayerOut() {
        // The config is read only after initEa, so the dialog's label and tips are compared
        // against the section the SDK itself loaded.
        FlavorHost host = new FlavorHost().initEa();
        ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        host.login("cdk-owner", "1001");
        Dialog cdk = activate(host).dialog();
        assertEquals(dujia.activateCodeLabel, text(cdk, "m4399_ea_id_cdk_label"));
        assertEquals(dujia.activateTips, text(cdk, "m4399_ope_id_tv_tips"));
        EditText input = in(cdk, "m4399_ea_id_cdk_input");
        View ok = in(cdk, "m4399_ope_id_btn_positive");
        // Each string breaks one rule: empty, three characters, a hyphen, an inner space, and 34
        // characters, two over the 32 limit; none may enable the button.
        for (String malformed : new String[]{"", "ab1", "ab-12", "ABCD EFGH", "A123456789012345678901234567890123"}) {
            input.setText(malformed);
            assertFalse(malformed, ok.isEnabled());
        }
        // Surrounding spaces don't count against the code, so this padded eight-character code
        // enables the button and the refusal quotes it as key42KEY.
        input.setText(" key42KEY ");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // 1500 ms leaves room for the request to the activation server and its reply before the
        // toast is read.
        host.settle(1500);
        // The server's refusal shows, the dialog stays.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("key42KEY does not activate"));
        assertTrue(cdk.isShowing());
        // A refused code does not end the activation, so the player may still enter another one.
        assertTrue(results.isEmpty());
        // Closing it without a code ends the activation with failure and logs the player out.
        in(cdk, "m4399_ope_id_ib_close").performClick();
        host.settle(500);
        // Closing yields exactly one result, so the earlier refusal never produced one of its own.
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertFalse(OperateProvider.get().isUserValid());
    }

    /** Mode 2: the server refuses the player, checks again after its countdown, closing logs out. */
    @Test
    public void largeScaleShowsTheRefusalAndChecksAgain() throws Exception {
        FlavorHost host = new FlavorHost().initEa();
        ConfigModel config = OperateProvider.get().config();
        // Kept so finally can put the mode 1 section back; without that, later tests sharing this
        // config would see mode 2.
        ConfigModel.DuJia small = config.dujia;
        config.dujia = largeScale();
        try {
            host.login("large-first", "2001");
            Dialog intercept = activate(host).dialog();
            // The refusal text comes from the server and names the logged-in uid 2001.
            assertEquals("Account 2001 is not activated for game 70001.", text(intercept, "m4399_ope_id_tv_message"));
            // The button label also comes from the server reply, not from the popup built in
            // largeScale, which names it Install.
            assertEquals("Learn more", text(intercept, "m4399_ope_id_btn_ok"));
            // Counting the logged check requests before and after 5.5 s of simulated time shows
            // that the countdown ran out and the SDK asked the server again.
            long checks = checks();
            host.settle(5500);
            assertTrue(checks() > checks);
            assertTrue(intercept.isShowing());
            // The recheck keeps the same dialog on top rather than opening a second one.
            assertEquals(intercept, dialog());
            assertTrue(results.isEmpty());
            in(intercept, "m4399_ope_id_ib_close").performClick();
            host.settle(300);
            assertEquals(1, results.size());
            assertFalse(results.get(0).success());
            assertFalse(OperateProvider.get().isUserValid());
        } finally {
            config.dujia = small;
        }
    }

    /** The server checks the SDK logged. */
    private static long checks() {
        // Counts every captured log line containing the check page's URL, so it relies on the SDK
        // logging each check request.
        return ShadowLog.getLogs().stream().filter(i -> i.msg != null && i.msg.contains("dujia-check.html")).count();
    }

    /** The config's dujia section with the activation mode 2 (large scale). */
    private static ConfigModel.DuJia largeScale() throws Exception {
        // The constructor is not public, hence getDeclaredConstructor and setAccessible; it takes
        // two JSON objects and a section key.
        Constructor<ConfigModel.DuJia> c = ConfigModel.DuJia.class
                .getDeclaredConstructor(JSONObject.class, JSONObject.class, String.class);
        c.setAccessible(true);
        // Mode 2 with a popup title and an ok button named Install; the first argument carries
        // this under dujia.activate, the second sets dujia.switch to 1.
        JSONObject activate = new JSONObject().put("mode", 2).put("popup", new JSONObject()
                .put("title", "Install the game box to play").put("btn_ok", new JSONObject().put("name", "Install")));
        return c.newInstance(new JSONObject().put("dujia", new JSONObject().put("activate", activate)),
                new JSONObject().put("dujia", new JSONObject().put("switch", 1)), "dujia");
    }
}
