/*
 * Robolectric tests of the ExclusiveAgent entry points after init with the EA game. Because init
 * runs only once per JVM, the first test checks whether it is the one that inits, and scales its
 * expectations to match. Pages are opened by the ids from the loaded config and checked through
 * the URL loaded into the top web view; the codes are checked through the requests and the replies
 * sent to the listener. The helper logged finds request details in Robolectric's captured log.
 */
package cn.m4399.operate.flavor.ea;

import android.app.Activity;

import cn.m4399.operate.ExclusiveAgent;
import cn.m4399.operate.flavor.FlavorHost;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests of what init enables and opens, and of the gift and activity code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExclusiveAgentTest {

    /** Init once: the guards open, the launch event goes out, the pages of the config's ids open. */
    @Test
    public void initOpensTheExclusivePagesOfTheConfig() {
        FlavorHost host = new FlavorHost();
        Activity game = host.top();
        // The gift guard is off only before any init in this JVM, so its state shows whether this
        // test is the first to init.
        boolean firstInit = !ExclusiveAgent.isGiftEnabled();
        if (firstInit) {
            ExclusiveAgent.openGiftDetailById(game, "1");
            host.settle(300);
            assertEquals("nothing opens before init", 0, ShadowDialog.getShownDialogs().size());
            assertFalse(ExclusiveAgent.isHasActivity() || ExclusiveAgent.isGameHubEnabled());
        }
        // When another test already ran init, the callback never fires, so the wait ends at once.
        host.initEa().until(() -> host.inits > 0 || !firstInit, 5000);
        // Only a first init calls this host's callback, and it does so once.
        assertEquals(firstInit ? 1 : 0, host.inits);
        assertTrue(ExclusiveAgent.isActivityEnabled() && ExclusiveAgent.isGiftEnabled()
                && ExclusiveAgent.isGameHubEnabled() && ExclusiveAgent.isHasActivity() && ExclusiveAgent.isHasGift());
        assertTrue("launch event sent", logged("collect_dujia.html", "APP_DID_FINISH_LAUNCHING"));

        ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        // Ids from the config's gift and activity lists open the URL listed with each one.
        ExclusiveAgent.openGiftDetailById(game, dujia.giftList.get(0).id);
        host.settle(500);
        assertEquals(dujia.giftList.get(0).url, host.webUrl());
        ExclusiveAgent.openActivityDetailById(game, dujia.activityList.get(0).id);
        host.settle(500);
        assertEquals(dujia.activityList.get(0).url, host.webUrl());
        int shown = ShadowDialog.getShownDialogs().size();
        // An id not in the config opens no new dialog.
        ExclusiveAgent.openActivityDetailById(game, "1");
        host.settle(300);
        assertEquals("an id outside the config opens nothing", shown, ShadowDialog.getShownDialogs().size());
        // Without the game box, its hub and the game's page lead to the box download dialog.
        ExclusiveAgent.openGameHub(game);
        host.settle(500);
        assertEquals("BoxDownloadDialog", FlavorHost.dialog().getClass().getSimpleName());
        FlavorHost.dialog().dismiss();
        ExclusiveAgent.openGameDetail(game);
        host.settle(500);
        assertEquals("BoxDownloadDialog", FlavorHost.dialog().getClass().getSimpleName());

        // A second init, even with a null config, neither runs the callback nor fails.
        ExclusiveAgent.init(game, null, () -> host.inits++);
        host.settle(300);
        assertEquals("a second init is ignored", firstInit ? 1 : 0, host.inits);
    }

    /** The codes go to the server with the id and code typed, and its answer reaches the listener. */
    @Test
    public void activityAndGiftCodesReportTheServersAnswer() {
        FlavorHost host = new FlavorHost().initEa();
        // The player has an empty uid, and the gift code is sent with an empty id and code.
        host.login("ea-code-player", "");
        final List<String> answers = new ArrayList<>();
        ExclusiveAgent.useGiftCode("", "", (code, message) -> answers.add("gift " + code + " " + message));
        ExclusiveAgent.useActivityCode("1", "CODE1", (code, message) -> answers.add("activity " + code + " " + message));
        // Waits up to 5000 ms for both listeners to answer.
        host.until(() -> answers.size() == 2, 5000);
        assertEquals(2, answers.size());
        // The request bodies appear in the log, which shows the empty gift_id and the typed
        // activity code were sent.
        assertTrue(logged("dujiaGiftCode-check.html", "\"gift_id\":\"\"")
                && logged("dujiaActivityCode-check.html", "\"code\":\"CODE1\""));
        for (String answer : answers) {
            // A gift answer starting with code 200 would mean the empty gift code was accepted.
            assertFalse("an empty gift id and code are refused", answer.startsWith("gift 200 "));
        }
    }

    private static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Messages that are null are skipped; a message matches only when it contains every
            // part, so an empty parts list matches any non-null message.
            boolean all = item.msg != null;
            for (String part : parts) {
                all &= all && item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
