/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * the EA and pad flavours and OperateAction. The games held as exclusive-agent titles get the
 * "dujia" switch, those sold as paid pad titles the "fufei" switch. As a licence server's
 * stand-in, the activation endpoints refuse every code and every player. The pad's play time adds
 * up per player and game.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Flavor {
    /** The exclusive-agent games (EaGameActivity's) and the paid pad games (PadGameActivity's). */
    private static final Set<String> EXCLUSIVE = Set.of("70001");
    private static final Set<String> PAID = Set.of("133564");
    private static final Map<String, Integer> PLAYED = new ConcurrentHashMap<>();

    private Flavor() {
    }

    static void register() {
        GameServer.on("/playtime/collect_dujia.html", Flavor::event);
        GameServer.on("/openapi/cdkey-check.html", Flavor::cdkey);
        GameServer.on("/openapiv2/dujia-check.html", Flavor::activation);
        GameServer.on("/openapiv2/enter-index.html", Flavor::enter);
        GameServer.on("/pad/play-time.html", Flavor::playTime);
    }

    /** The "dujia" and "fufei" switches of func-switch for the game key sent. */
    static void switches(String gameKey, JSONObject switches) throws Exception {
        switches.put("dujia", new JSONObject().put("switch", EXCLUSIVE.contains(gameKey) ? 1 : 0));
        switches.put("fufei", new JSONObject().put("switch", PAID.contains(gameKey) ? 1 : 0));
    }

    /** The device JSON sent. */
    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param("device");
        return new JSONObject(raw.isEmpty() ? "{}" : raw);
    }

    private static String game(GameServer.Call call) throws Exception {
        return device(call).optString("GAME_KEY");
    }

    /** The uid of the state and device sent (as Init.user makes it), "" without a state. */
    private static String uid(GameServer.Call call) throws Exception {
        String state = call.param("state");
        return state.isEmpty() ? "" : Init.user(state, device(call).optString("UID"), "").getString("uid");
    }

    /** StatisticsNew: an app event of an exclusive-agent game, acknowledged. */
    private static Object event(GameServer.Call call) throws Exception {
        String game = game(call);
        if (!EXCLUSIVE.contains(game) || call.param("event").isEmpty()) {
            return GameServer.fail(400, "no event of an exclusive game");
        }
        return GameServer.ok(new JSONObject().put("game_key", game).put("event", call.param("event")));
    }

    /** ActivationModeSmallScale: every code is refused. */
    private static Object cdkey(GameServer.Call call) throws Exception {
        if (uid(call).isEmpty()) {
            return GameServer.fail(607, "Log in before activating");
        }
        return GameServer.fail(403, "The code " + call.param("cdkey") + " does not activate game " + game(call));
    }

    /**
     * ActivationModeLargeScale's check: every player is refused, with the intercept's content and
     * a countdown to the next check.
     */
    private static Object activation(GameServer.Call call) throws Exception {
        String game = game(call);
        String uid = uid(call);
        if (game.isEmpty()) {
            return GameServer.fail(10002, "unknown game key");
        }
        if (uid.isEmpty()) {
            return GameServer.fail(607, "Log in before activating");
        }
        JSONObject enter = new JSONObject().put("key", "activation").put("action_type", "inner_link")
                .put("action_args", new JSONObject().put("title", "Activation")
                        .put("url", "https://m.api.example/dujia/activation.html?game_key=" + game));
        return GameServer.ok(new JSONObject().put("allow", false).put("need_check", false)
                .put("countdown", 5000).put("config", new JSONObject()
                        .put("content", "Account " + uid + " is not activated for game " + game + ".")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Learn more")
                                .put("func", "enter").put("enter", enter)))));
    }

    /**
     * OperateActionImpl.support: the action of a key opens the game box's page of that key, and
     * the key's web page where the box is missing.
     */
    private static Object enter(GameServer.Call call) throws Exception {
        String key = call.param("key");
        String game = game(call);
        if (!key.matches("[0-9A-Za-z]+") || game.isEmpty()) {
            return GameServer.fail(404, "No action for the key '" + key + "'");
        }
        String page = "https://m.api.example/enter/" + key + ".html?game_key=" + game;
        return GameServer.ok(new JSONObject().put("key", key).put("action_type", "box")
                .put("action_args", new JSONObject().put("action", "com.m4399.gamecenter.action.ROUTER")
                        .put("min_box_version", "3.8.1").put("extra", new JSONObject()
                                .put("routerUrl", "enter/" + key).put("intent_external_trace", "sdk/" + game)))
                .put("fallback_type", "inner_link")
                .put("fallback_args", new JSONObject().put("title", key).put("url", page)));
    }

    /** UploadTime: the seconds a pad game's buyer played, added up per user and game. */
    private static Object playTime(GameServer.Call call) throws Exception {
        String uid = call.param("uid");
        String pkg = call.param("packag");
        int duration;
        try {
            duration = Integer.parseInt(call.param("duration"));
        } catch (NumberFormatException e) {
            duration = -1;
        }
        if (uid.isEmpty() || pkg.isEmpty() || duration <= 0) {
            return GameServer.fail(400, "uid, package and duration required");
        }
        int total = PLAYED.merge(pkg + "/" + uid, duration, Integer::sum);
        return GameServer.ok(new JSONObject().put("uid", uid).put("package", pkg).put("total", total));
    }
}
