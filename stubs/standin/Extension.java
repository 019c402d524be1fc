/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * the floating ball and the user centre: messages, notices, account pages, customer service and feedback.
 * A user is known by the state (or uid) the request carries; what the server has told a user so
 * far (red dot, first request of a delayed coupon) is kept per uid.
 */
package standin;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Extension {
    /** Seconds of play after which a user's delayed coupon can be received. */
    private static final int COUPON_DELAY = 150;
    /** The uids told about their new dynamics already. */
    private static final Set<String> DOT_SEEN = ConcurrentHashMap.newKeySet();
    /** When each uid first asked for its delayed coupons, in ms. */
    private static final Map<String, Long> COUPON_ASKED = new ConcurrentHashMap<>();

    private Extension() {
    }

    static void register() {
        GameServer.on("/openapiv2/game-reddot.html", Extension::redDot);
        GameServer.on("/openapiv2/recommend-cunstomrecommend.html", Extension::notice);
        GameServer.on("/openapiv2/complaint-newMsg.html", Extension::newMessage);
        GameServer.on("/openapiv2/game-geturl.html", Extension::pageUrl);
        GameServer.on("/openapiv2/gbcoupon-delay.html", Extension::delayedCoupon);
    }

    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param("device");
        return new JSONObject(raw.isEmpty() ? "{}" : raw);
    }

    private static String uid(GameServer.Call call) throws Exception {
        return call.params.containsKey("uid") ? call.param("uid") : device(call).optString("UID");
    }

    private static JSONObject noUser() throws Exception {
        return GameServer.fail(601, "login required");
    }

    /** DynamicProvider: "result" true once for a user with dynamics not yet told about. */
    private static Object redDot(GameServer.Call call) throws Exception {
        String uid = uid(call);
        if (uid.isEmpty()) {
            return noUser();
        }
        return new JSONObject().put("code", 200).put("message", "success").put("result", DOT_SEEN.add(uid));
    }

    /** NoticeProvider: the game's notice for its players, opened in the user centre. */
    private static Object notice(GameServer.Call call) throws Exception {
        String game = call.param("gamekey");
        if (game.isEmpty() || call.param("state").isEmpty()) {
            return GameServer.fail(10002, "game key and state are required");
        }
        return GameServer.ok(new JSONObject().put("title", "Notice of game " + game)
                .put("content", "Gifts for the players of game " + game)
                .put("url", "https://m.api.example/user/center.html?game_key=" + game + "#/gift")
                .put("time", String.valueOf(Math.floorMod(game.hashCode(), 100000)))
                .put("enterUc", true));
    }

    /** MessageProvider.provideNewMsg: the newest message of the user. */
    private static Object newMessage(GameServer.Call call) throws Exception {
        String uid = uid(call);
        if (call.param("state").isEmpty() || uid.isEmpty()) {
            return noUser();
        }
        return GameServer.ok(new JSONObject().put("id", "msg-" + uid).put("uid", uid));
    }

    /** FeedbackUrlProvider and MessageProvider.provideComplaintUrl: the page of the type asked. */
    private static Object pageUrl(GameServer.Call call) throws Exception {
        String type = call.param("type");
        String state = call.param("state");
        if (state.isEmpty()) {
            return noUser();
        }
        String title;
        switch (type) {
            case "complaint":
                title = "Report a violation";
                break;
            case "complaintAdd":
                title = "Complaints and suggestions";
                break;
            case "complaintList":
                title = "Messages";
                break;
            default:
                return GameServer.fail(10004, "unknown page type: " + type);
        }
        return GameServer.ok(new JSONObject().put("title", title)
                .put("url", "https://m.api.example/complaint/" + type + ".html?state="
                        + URLEncoder.encode(state, "UTF-8") + "&top_bar=" + call.param("top_bar")));
    }

    /** DelayedCouponController: the user's coupon and the seconds left until it can be received. */
    private static Object delayedCoupon(GameServer.Call call) throws Exception {
        String uid = uid(call);
        if (call.param("state").isEmpty() || uid.isEmpty()) {
            return noUser();
        }
        long asked = COUPON_ASKED.computeIfAbsent(uid, k -> System.currentTimeMillis());
        long left = Math.max(0, COUPON_DELAY - (System.currentTimeMillis() - asked) / 1000);
        return GameServer.ok(new JSONObject().put("c" + Math.floorMod(uid.hashCode(), 10000), left));
    }
}
