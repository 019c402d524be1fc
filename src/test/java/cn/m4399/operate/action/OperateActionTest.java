/*
 * Checks OperateAction's entry points against the EA flavor host. support fetches what a key does
 * and perform runs it. A table of action types maps each type to a result code and effect. The
 * WeChat and Weibo shares need a logged-in player, and a box action whose fallback repeats it ends
 * without looping. The action-type tests build a ProtocolSupportModel from JSON and hand it to
 * OperateActionImpl.use.
 */
package cn.m4399.operate.action;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.OperateAction;
import cn.m4399.operate.R;
import cn.m4399.operate.flavor.FlavorHost;
import cn.m4399.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.m4399.operate.flavor.FlavorHost.dialog;
import static cn.m4399.operate.flavor.FlavorHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperateActionTest {

    /** EaGameActivity's context menu: support the key of the item, then perform it. */
    @Test
    public void supportThenPerformTheKeyOfAMenuItem() {
        FlavorHost host = new FlavorHost().initEa();
        // Removing every character outside a-z, A-Z and 0-9 leaves 51nfesTWNwVSYhXfxd1, since the
        // Chinese label and the colon are dropped.
        final String key = "游戏圈:51nfesTWNwVSYhXfxd1".replaceAll("[^a-zA-Z0-9]", "");
        final List<String> results = new ArrayList<>();
        // perform is called inside the support callback, so it runs only once the key's action is
        // known; each entry is recorded as "perform code, support code".
        OperateAction.support(key, (code, message) -> results.add(OperateAction.perform(key) + ", " + code));
        host.until(() -> !results.isEmpty(), 5000);
        // Without the game box the action falls back to the key's web page.
        assertEquals(Arrays.asList("32, 0"), results);
        assertTrue(host.webUrl().contains("/enter/" + key + ".html"));
        assertEquals(32, OperateAction.perform(key, new Intent()));
        // A key that was never supported gives 37.
        assertEquals("another action is not supported", 37, OperateAction.perform("51VNTysMcAfGwwLFCA8"));

        // An empty key is answered with code 3 and a message starting "No action for the key".
        OperateAction.support("", (code, message) -> results.add(code + " " + message));
        host.until(() -> results.size() > 1, 5000);
        assertTrue(results.get(1), results.get(1).startsWith("3 No action for the key"));
    }

    /** The codes and effects of each action type the server may name. */
    @Test
    public void theActionTable() throws Exception {
        FlavorHost host = new FlavorHost().initEa();
        Activity game = host.top();
        // toast gives 36 and shows its prompt.
        assertEquals(36, use(game, "toast", new JSONObject().put("prompt", "Gift sent")));
        assertEquals("Gift sent", ShadowToast.getTextOfLatestToast());
        // popup gives 35; settling lets the dialog appear before its title is read, and dismissing
        // it leaves the game on top for the next actions.
        assertEquals(35, use(game, "popup", new JSONObject().put("title", "New version").put("prompt", "<b>Update</b>")
                .put("positive_text", "Later").put("negative_text", "Close")));
        host.settle(300);
        assertEquals("New version", text(dialog(), "m4399_id_tv_dialog_title"));
        dialog().dismiss();
        // outer_link gives 33 and starts an ACTION_VIEW intent for the URL, while inner_link gives
        // 32 and opens the URL in the SDK's web view.
        assertEquals(33, use(game, "outer_link", new JSONObject().put("url", "https://m.api.example/news.html")));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://m.api.example/news.html", view.getAction() + " " + view.getData());
        assertEquals(32, use(game, "inner_link", new JSONObject().put("url", "https://m.api.example/guide.html")));
        host.settle(300);
        assertEquals("https://m.api.example/guide.html", host.webUrl());
    }

    /** WeChat and Weibo need a logged-in player; without the apps the listener hears code 3. */
    @Test
    public void wechatAndWeiboAbsent() {
        FlavorHost host = new FlavorHost().initEa();
        final List<String> results = new ArrayList<>();
        // Refreshing with an empty UserModel leaves no logged-in player, so the first WeChat call
        // is refused without any callback.
        OperateProvider.get().refreshUser(new cn.m4399.operate.provider.UserModel());
        OperateAction.startWechat(host.top(), "game", (code, message) -> results.add(code + " " + message));
        assertTrue("refused without a player", results.isEmpty());
        host.login("share-player", "3001");
        OperateAction.startWechat(host.top(), "game", (code, message) -> results.add(code + " " + message));
        // With neither app installed, each share shows its install toast and reports code 3.
        assertEquals(host.top().getString(R.string.m4399_ope_action_toast_wechat_install), ShadowToast.getTextOfLatestToast());
        OperateAction.startWeibo(host.top(), "3001", (code, message) -> results.add(code + " " + message));
        assertEquals(host.top().getString(R.string.m4399_ope_action_toast_weibo_install), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3 wechat not installed", "3 weibo client not installed"), results);
    }

    /** A box action whose fallback is the same unsupported box action is tried once, not forever. */
    @Test
    public void anUnsupportedFallbackIsTriedOnce() throws Exception {
        FlavorHost host = new FlavorHost().initEa();
        JSONObject box = new JSONObject().put("action", "com.m4399.gamecenter.action.ROUTER").put("min_box_version", "3.8.1");
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        // The fallback args are a copy of the action args, so falling back would repeat the same
        // box action.
        model.parse(new JSONObject().put("key", "forum").put("action_type", "box").put("action_args", box)
                .put("fallback_type", "box").put("fallback_args", new JSONObject(box.toString())));
        OperateActionImpl.use(host.top(), model);
        // No activity was started, and use returned at all, which shows the fallback was not
        // retried endlessly.
        assertNull(shadowOf(host.top()).getNextStartedActivity());
    }

    private static int use(Activity game, String type, JSONObject args) throws Exception {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        // The key and the action type are the same string; only action_args changes from case to
        // case.
        model.parse(new JSONObject().put("key", type).put("action_type", type).put("action_args", args));
        return OperateActionImpl.use(game, model);
    }
}
