package cn.m4399.operate.flavor.ea.activation;

import android.app.Dialog;
import android.content.pm.PackageInfo;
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
import org.robolectric.RuntimeEnvironment;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * EaApi.activate, as a login ends for an exclusive-agent game: the mode the config names, the
 * code dialog of the small-scale mode and the server check of the large-scale mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final List<AlResult<Void>> results = new ArrayList<>();

    private FlavorHost activate(FlavorHost host) {
        EaApi.getInstance().activate(host.top(), results::add);
        return host.settle(500);
    }

    /** The config's mode 1: a code of 4 to 32 letters or digits, checked once per account. */
    @Test
    public void smallScaleTakesAWellFormedCodeOnce() {
        FlavorHost host = new FlavorHost().initEa();
        ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        host.login("cdk-owner", "1001");
        Dialog cdk = activate(host).dialog();
        assertEquals(dujia.activateCodeLabel, text(cdk, "m4399_ea_id_cdk_label"));
        assertEquals(dujia.activateTips, text(cdk, "m4399_ope_id_tv_tips"));
        EditText input = in(cdk, "m4399_ea_id_cdk_input");
        View ok = in(cdk, "m4399_ope_id_btn_positive");
        for (String malformed : new String[]{"", "ab1", "ab-12", "ABCD EFGH", "A123456789012345678901234567890123"}) {
            input.setText(malformed);
            assertFalse(malformed, ok.isEnabled());
        }
        input.setText(" key42KEY ");
        assertTrue(ok.isEnabled());
        ok.performClick();
        host.until(() -> !results.isEmpty(), 5000);
        assertTrue(results.get(0).success());
        assertFalse(cdk.isShowing());

        // The same code for another account: the server's refusal shows, the dialog stays.
        host.login("cdk-second", "1002");
        cdk = activate(host).dialog();
        ((EditText) in(cdk, "m4399_ea_id_cdk_input")).setText("KEY42key");
        in(cdk, "m4399_ope_id_btn_positive").performClick();
        host.settle(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("used by another account"));
        assertTrue(cdk.isShowing());
        assertEquals(1, results.size());
        // Closing it without a code ends the activation with failure and logs the player out.
        in(cdk, "m4399_ope_id_ib_close").performClick();
        host.settle(500);
        assertEquals(2, results.size());
        assertFalse(results.get(1).success());
        assertFalse(OperateProvider.get().isUserValid());
    }

    /** Mode 2: the server allows, the game box is checked once, and a device keeps its account. */
    @Test
    public void largeScaleAsksTheServerAndTheGameBox() throws Exception {
        FlavorHost host = new FlavorHost().initEa();
        ConfigModel config = OperateProvider.get().config();
        ConfigModel.DuJia small = config.dujia;
        config.dujia = largeScale();
        try {
            host.login("large-first", "2001");
            Dialog install = activate(host).dialog();
            assertEquals(config.dujia.activatePopupTitle, text(install, "m4399_id_tv_dialog_title"));
            assertTrue("waits for the game box", results.isEmpty());

            PackageInfo box = new PackageInfo();
            box.packageName = "com.m4399.gamecenter";
            box.versionName = "6.3.0";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
            activate(host).until(() -> !results.isEmpty(), 5000);
            assertTrue(results.get(0).success());
            assertFalse(install.isShowing());

            // Another account on this device is refused, checked again after the countdown.
            host.login("large-second", "2002");
            Dialog intercept = activate(host).dialog();
            assertTrue(text(intercept, "m4399_ope_id_tv_message").contains("with account "));
            assertEquals("Learn more", text(intercept, "m4399_ope_id_btn_ok"));
            host.settle(5500);
            assertTrue(intercept.isShowing());
            assertEquals(intercept, dialog());
            in(intercept, "m4399_ope_id_ib_close").performClick();
            host.settle(300);
            assertEquals(2, results.size());
            assertFalse(results.get(1).success());
        } finally {
            config.dujia = small;
        }
    }

    /** The config's dujia section with the activation mode 2 (large scale). */
    private static ConfigModel.DuJia largeScale() throws Exception {
        Constructor<ConfigModel.DuJia> c = ConfigModel.DuJia.class
                .getDeclaredConstructor(JSONObject.class, JSONObject.class, String.class);
        c.setAccessible(true);
        JSONObject activate = new JSONObject().put("mode", 2).put("popup", new JSONObject()
                .put("title", "Install the game box to play").put("btn_ok", new JSONObject().put("name", "Install")));
        return c.newInstance(new JSONObject().put("dujia", new JSONObject().put("activate", activate)),
                new JSONObject().put("dujia", new JSONObject().put("switch", 1)), "dujia");
    }
}
