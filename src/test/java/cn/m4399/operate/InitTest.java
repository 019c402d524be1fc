/*
 * Robolectric tests of SDK init: a full init through GameHost, a refused empty game key, and init
 * through each entry point class. Each is judged by listener calls, the stored config and the
 * SDK's log output.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initReachesOnInitFinishedWithTheServersConfig() {
        // The nanoTime suffix gives each run its own game key.
        String key = "init-" + System.nanoTime();
        GameHost game = new GameHost().init(key);

        assertEquals(1, game.init.all.size());
        // Nobody logged in on this device: init finishes without a user.
        assertEquals(false, game.init.last()[0]);
        assertEquals("", ((User) game.init.last()[1]).getUid());
        // The key given to setConfig ends up in the provider's config; the client id and the pay
        // and update switches are expected from the server's answer.
        assertEquals(key, OperateProvider.get().config().gameKey);
        assertFalse(OperateProvider.get().config().basic.clientId.isEmpty());
        assertTrue(OperateProvider.get().config().pay.switched);
        assertFalse(OperateProvider.get().config().update.switched);
        // Init's asset check finds the floating ball's hide animation; the face SDK's model is outside.
        String lint = ShadowLog.getLogs().stream().map(l -> String.valueOf(l.msg))
                .filter(m -> m.contains("SDK Lint Result")).findFirst().orElse("");
        assertTrue(lint, lint.contains("yt_model_config.ini") && !lint.contains("m4399_ope_fab_hide_animation.gif"));
        // The server acknowledges the report of what the check found.
        Predicate<ShadowLog.LogItem> acknowledged = l -> String.valueOf(l.msg).contains("Response: 200")
                && l.msg.contains("\"action\":\"init.check\"");
        // until returns without failing on timeout, so the assertion below is what fails the test.
        game.until(() -> ShadowLog.getLogs().stream().anyMatch(acknowledged), 5000);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(acknowledged));
    }

    @Test
    public void anEmptyGameKeyIsRefused() {
        GameHost game = new GameHost();
        List<Object> calls = new ArrayList<>();
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(game.game).setGameKey("").build());
        OperateCenter.getInstance().init(game.game, new cn.m4399.operate.flavor.SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                calls.add(user);
            }
        });
        // A fixed wait, since there is no callback to wait for; the listener must stay silent.
        game.settle(1500);

        assertTrue(calls.isEmpty());
        // The refusal shows only in the log under the SDK's tag.
        assertTrue(ShadowLog.getLogsForTag(OperateProvider.SDK_NAME).stream()
                .anyMatch(l -> l.msg.contains("OpeConfig.mGameKey cannot be empty")));
    }

    @Test
    public void everyEntryPointReportsInit() {
        GameHost game = new GameHost();
        List<String> done = new ArrayList<>();
        SingleGame.init(game.game, config(game, "single"), () -> done.add("single"));
        // Each init waits for its callback before the next starts, so the order in done is fixed.
        game.until(() -> done.size() == 1, 15000);
        AdGame.init(game.game, config(game, "ad"), () -> done.add("ad"));
        game.until(() -> done.size() == 2, 15000);
        M4399GameBoxClient.init(game.game, config(game, "box"), () -> done.add("box"));
        game.until(() -> done.size() == 3, 15000);
        ExclusiveAgent.init(game.game, config(game, "ea"), () -> done.add("ea"));
        game.until(() -> done.size() == 4, 15000);

        assertEquals(List.of("single", "ad", "box", "ea"), done);
        // The last init's config replaces the earlier ones.
        assertTrue(OperateProvider.get().config().gameKey.startsWith("ea-"));
    }

    private static OperateConfig config(GameHost game, String name) {
        // A unique key per call, with the entry point's name as prefix.
        return new OperateConfig.Builder(game.game).setGameKey(name + "-" + System.nanoTime()).build();
    }
}
