/*
 * Part of the stand-in for the game operator's servers: the endpoints the SDK's initialization
 * calls (init, feature switches, config, domain check, user check and refresh), the statistics
 * the config points to, the log upload of support.AlLogFile, the error and crash reports, and
 * the label of the default action a fallback takes. Every answer is computed from the device
 * data, state or token the request carries; a request naming no game is refused.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Init {
    /** A game's feature switches: these are on, those of UNSWITCHED off. */
    private static final String[] SWITCHED = {"statistics", "login", "protect", "assist",
            "gamebox", "pay", "operate", "customer", "coupon", "fcm", "health"};
    private static final String[] UNSWITCHED = {"update", "maintain"};
    private static final String CALLBACK = "https://m.oauth-api.example/openapi/oauth-callback.html";
    private static final String STATISTICS = "https://sdk-tj.img.example/sdk/";
    /** The version of the login protocol (terms) the config names. */
    private static final String PROTOCOL = "1";
    /** label-index.html answers by the "key" sent; each area adds its keys with label(). */
    private static final Map<String, GameServer.Endpoint> LABELS = new ConcurrentHashMap<>();
    /** The uid each state (session) was given to, and the state each uid was given last. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> LATEST = new ConcurrentHashMap<>();

    private Init() {
    }

    static void register() {
        GameServer.on("/openapiv2/conf-init.html", Init::confInit);
        GameServer.on("/openapiv2/func-switch.html", Init::funcSwitch);
        GameServer.on("/openapiv2/conf.html", Init::conf);
        GameServer.on("/resource/openapiv2/check.html", Init::check);
        GameServer.on("/openapiv2/oauth.html", Init::oauth);
        GameServer.on("/openapiv2/oauth-getinfobyrefresh.html", Init::refresh);
        GameServer.on("/sdk/collect.html", Init::statistics);
        GameServer.on("/sdk/click.html", Init::statistics);
        GameServer.on("/dll/files", Init::logUpload);
        GameServer.on("/openapiv2/label-index.html", Init::labelIndex);
        GameServer.on("/openapiv2/report-index.html", Init::report);
        label("sdk_enter_default", Init::enterDefault);
    }

    static void label(String key, GameServer.Endpoint endpoint) {
        LABELS.put(key, endpoint);
    }

    static String protocol() {
        return PROTOCOL;
    }

    private static Object labelIndex(GameServer.Call call) throws Exception {
        GameServer.Endpoint endpoint = LABELS.get(call.param("key"));
        return endpoint == null ? GameServer.fail(404, "no label: " + call.param("key"))
                : endpoint.answer(call);
    }

    /** The device JSON sent ("data" of devData, "device" of devBody), or null without a game key. */
    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param(call.params.containsKey("data") ? "data" : "device");
        JSONObject device = new JSONObject(raw.isEmpty() ? "{}" : raw);
        return device.optString("GAME_KEY").isEmpty() ? null : device;
    }

    private static JSONObject unknownGame() throws Exception {
        return GameServer.fail(10002, "unknown game key");
    }

    /** A stable 32-digit hex digest of the text, for ids and tokens. */
    static String hex(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    static int gameId(String gameKey) {
        return Math.floorMod(gameKey.hashCode(), 900000) + 100000;
    }

    private static String page(String path, String gameKey) throws Exception {
        return "https://m.api.example/" + path + "?game_key=" + URLEncoder.encode(gameKey, "UTF-8");
    }

    /** The uid a state was given to, else the one derived from the state. */
    static String uid(String state) {
        String uid = SESSIONS.get(state);
        return uid != null ? uid : String.valueOf(Math.floorMod(state.hashCode(), 900000000) + 100000000);
    }

    /** The state the uid was given last (by a login), or null. */
    static String latest(String uid) {
        return LATEST.get(uid);
    }

    /**
     * The user a state stands for: uid as sent (else derived from the state), name, token and the
     * real name the anti-addiction record holds.
     */
    static JSONObject user(String state, String uid, String source) throws Exception {
        uid = uid.isEmpty() ? uid(state) : uid;
        if (SESSIONS.put(state, uid) == null) {
            LATEST.put(uid, state);
        }
        String phone = Account.PHONES.getOrDefault(uid, "");
        return Anti.idInfo(uid, new JSONObject()).put("state", state).put("uid", uid).put("username", "u" + uid)
                .put("nick", "Player " + uid).put("access_token", hex("token:" + state))
                .put("account_type", source.isEmpty() ? "4399" : source)
                .put("avatar_middle", "https://avatar.portal.example/" + uid + "/middle.jpg")
                .put("hello", "Welcome back, Player " + uid).put("bindedphone", phone)
                .put("phone_bound", phone.isEmpty() ? 0 : 2)
                .put("vip_info", new JSONObject().put("level", String.valueOf(Recharge.LEVELS.getOrDefault(uid, 0))));
    }

    /**
     * The "not logged in" answer: where the game's user logs in (OauthModel code 607); the page
     * offers the accounts used before on the device ("usernames" sent).
     */
    private static JSONObject loginRequired(JSONObject device, String usernames) throws Exception {
        String path = "/oauth2/authorize.html?client_id=" + hex(device.optString("GAME_KEY"))
                + "&redirect_uri=" + URLEncoder.encode(CALLBACK, "UTF-8")
                + (usernames.isEmpty() ? "" : "&usernames=" + URLEncoder.encode(usernames, "UTF-8"));
        return GameServer.fail(607, "login required").put("result", new JSONObject()
                .put("login_url", "https://ptlogin.portal.example" + path)
                .put("login_url_backup", "https://extlogin.portal.example" + path)
                .put("login_url_phone", "https://ptlogin.portal.example" + path + "&type=phone")
                .put("login_url_backup_phone", "https://extlogin.portal.example" + path + "&type=phone"));
    }

    /** ConfigProvider.InitModel: the integration-check prompt for the game and SDK version. */
    private static Object confInit(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String version = d.optString("SDK_VERSION");
        return GameServer.ok(new JSONObject().put("sdk_check", new JSONObject()
                .put("prompt_enabled", 0)
                .put("prompt_title", d.optString("BID") + " / SDK " + version)
                .put("prompt_message", "Integration issues of " + d.optString("BID"))
                .put("issues_url", page("resource/sdk/issues.html", d.optString("GAME_KEY")) + "&v=" + version)));
    }

    /** ConfigProvider.SwitchModel: one {"switch": 0|1} per section. */
    private static Object funcSwitch(GameServer.Call call) throws Exception {
        if (device(call) == null) {
            return unknownGame();
        }
        JSONObject switches = new JSONObject();
        for (String key : SWITCHED) {
            switches.put(key, new JSONObject().put("switch", 1));
        }
        for (String key : UNSWITCHED) {
            switches.put(key, new JSONObject().put("switch", 0));
        }
        Flavor.switches(device(call).optString("GAME_KEY"), switches);
        return GameServer.ok(switches);
    }

    /** ConfigModel: every section with the keys it reads, named after the game sent. */
    private static Object conf(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String key = d.optString("GAME_KEY");
        String bid = d.optString("BID");
        int id = gameId(key);
        JSONObject box = new JSONObject().put("box_id", id).put("forums_id", id + 1).put("circle_id", id + 2)
                .put("download_url", page("gamebox/download.html", key))
                .put("apk_download_url", page("gamebox/apk.html", key))
                .put("download", boxDialog("安装游戏盒", "安装游戏盒后即可使用" + bid + "的游戏盒功能"))
                .put("upgrade", boxDialog("更新游戏盒", "更新游戏盒后即可使用" + bid + "的游戏盒功能"));
        JSONObject button = new JSONObject().put("name", "Get a code").put("func", "open").put("open_type", 1)
                .put("circle_id", String.valueOf(id + 2)).put("forums_id", String.valueOf(id + 1))
                .put("tid", String.valueOf(id)).put("url", page("dujia/code.html", key))
                .put("activity_id", id).put("activity_url", page("dujia/activity.html", key))
                .put("gift_id", id).put("gift_url", page("dujia/gift.html", key));
        return GameServer.ok(new JSONObject()
                .put("basic", new JSONObject().put("name", bid.substring(bid.lastIndexOf('.') + 1))
                        .put("package", bid).put("client_id", hex(key))
                        .put("runtime", d.optString("RUNTIME")).put("team", 0))
                .put("statistics", new JSONObject().put("collect_url", STATISTICS + "collect.html")
                        .put("heartbeat_time", 60).put("watcher_time", 5).put("foreground_time", 30)
                        .put("click_url", STATISTICS + "click.html"))
                .put("update", new JSONObject().put("auto_update", 0))
                .put("maintain", new JSONObject().put("state", 0).put("title", "")
                        .put("url", page("maintain.html", key)).put("duration", 0).put("cancelable", 1))
                .put("login", new JSONObject().put("skip_login", 0).put("auth_login", 1)
                        .put("only_auth_login", 0).put("single_login", 0).put("is_show_age", 1)
                        .put("protocol", PROTOCOL).put("user_domain", new JSONObject()
                                .put("s", "avatar.portal.example").put("r", "avatar.img.example")))
                .put("protect", new JSONObject().put("every_time", 60).put("captcha_switch", 2)
                        .put("captcha_type", 1))
                .put("assist", new JSONObject().put("enter_url", page("user/center.html", key)))
                .put("gamebox", new JSONObject().put("basic", box)
                        .put("circle", new JSONObject().put("action", "circle").put("wap", page("circle.html", key)))
                        .put("raiders", new JSONObject().put("action", "raiders").put("wap", page("raiders.html", key)))
                        .put("gift", new JSONObject().put("action", "gift").put("wap", page("gift.html", key))))
                .put("operate", new JSONObject().put("activation_check", 0).put("share_switch", 1)
                        .put("comment_switch", 1))
                .put("dujia", new JSONObject()
                        .put("gift", new JSONArray().put(new JSONObject().put("gift_id", id)
                                .put("gift_url", page("dujia/gift.html", key)).put("type", 0)))
                        .put("activity", new JSONArray().put(new JSONObject().put("activity_id", id)
                                .put("activity_url", page("dujia/activity.html", key)).put("type", 0)))
                        .put("activate", new JSONObject().put("mode", 1).put("kb_switch", 0)
                                .put("popup", new JSONObject().put("title", "Activate the game")
                                        .put("btn_ok", new JSONObject().put("name", "Activate")
                                                .put("url", page("dujia/activate.html", key))))
                                .put("popup_inside", new JSONObject().put("code_label", "Activation code")
                                        .put("tips", "Enter the activation code of " + bid)
                                        .put("btn_4399game", button)
                                        .put("btn_ok", new JSONObject().put("name", "OK").put("func", "activate"))))
                        .put("switched", new JSONObject().put("gift", 1).put("activity", 1)
                                .put("circle", 1).put("update", 1).put("active", 1)))
                .put("customer", new JSONObject().put("enter_url", page("customer.html", key)))
                .put("coupon", new JSONObject().put("my_enter_url", page("coupon/my.html", key))
                        .put("more_enter_url", page("coupon/more.html", key))
                        .put("my_enter_url_v2", page("coupon/v2/my.html", key))
                        .put("more_enter_url_v2", page("coupon/v2/more.html", key)))
                .put("fcm", new JSONObject().put("ptid", String.valueOf(id)).put("do_logout", 0)
                        .put("secret", "").put("default_interval", 75).put("underage_retry_interval", 2)
                        .put("underage_retry_times", 3))
                .put("health", new JSONObject().put("url", page("health.html", key)).put("fail_times", 3)
                        .put("config", new JSONObject().put("title", "Service busy")
                                .put("content", "The anti-addiction service can't be reached.")
                                .put("buttons", new JSONArray()
                                        .put(new JSONObject().put("func", "exit_popup").put("name", "Later"))
                                        .put(new JSONObject().put("func", "retry").put("name", "Retry"))))));
    }

    /** DomainRecovery's check of a primary domain: any body with 2xx; names the host checked. */
    private static Object check(GameServer.Call call) throws Exception {
        return GameServer.ok(new JSONObject().put("host", call.host)
                .put("time", System.currentTimeMillis() / 1000));
    }

    /** UserModel / OauthModel: the user of the state sent, or where to log in without one. */
    private static Object oauth(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String state = call.param("state");
        return state.isEmpty() ? loginRequired(d, call.param("usernames"))
                : GameServer.ok(user(state, d.optString("UID"), call.param("source"))
                        .put("runtime", d.optString("RUNTIME")));
    }

    /** OauthModel: the user of the uid and refresh token sent, with a state made from the token. */
    private static Object refresh(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String token = call.param("refresh_token");
        return token.isEmpty() ? loginRequired(d, "") : GameServer.ok(user(hex("state:" + token),
                d.optString("UID"), call.param("source")).put("runtime", d.optString("RUNTIME")));
    }

    /** Statistics (collect_url: "action", click_url: "eid"): acknowledged for the user sent. */
    private static Object statistics(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        return GameServer.ok(new JSONObject().put("uid", d.optString("UID"))
                .put("action", call.param("action")).put("eid", call.param("eid")));
    }

    /** support.AlLogFile's multipart upload: acknowledged with the size received. */
    private static Object logUpload(GameServer.Call call) throws Exception {
        return GameServer.ok(new JSONObject().put("received", call.header("Content-Length")));
    }

    /**
     * Reports: OpeExpReport's failed step ("action", with the device) is acknowledged by step and
     * user, CrashUploadTask's crash file (a raw body) by the size received.
     */
    private static Object report(GameServer.Call call) throws Exception {
        if (!call.params.containsKey("device")) {
            String size = call.header("Content-Length");
            return size == null || "0".equals(size) ? GameServer.fail(400, "empty crash report")
                    : GameServer.ok(new JSONObject().put("received", size));
        }
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        return call.param("action").isEmpty() ? GameServer.fail(400, "no step reported")
                : GameServer.ok(new JSONObject().put("action", call.param("action"))
                        .put("game_key", d.optString("GAME_KEY")).put("uid", d.optString("UID")));
    }

    /**
     * FallBackProvider's default action (label sdk_enter_default): the fallback_args of a
     * download, the game box's apk for the game sent, with the dialog that offers it.
     */
    private static Object enterDefault(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String key = d.optString("GAME_KEY");
        return GameServer.ok(new JSONObject().put("fallback_args", new JSONObject().put("title", "安装游戏盒")
                .put("prompt", "安装游戏盒后即可使用" + d.optString("BID") + "的游戏盒功能")
                .put("url", "https://dl.api.example/gamebox/m4399_gamecenter.apk?game_key="
                        + URLEncoder.encode(key, "UTF-8"))
                .put("positive_text", "安装游戏盒").put("negative_text", "取消")));
    }

    /** The game box's install or update dialog: title, tips and the two buttons. */
    private static JSONObject boxDialog(String title, String tips) throws Exception {
        return new JSONObject().put("title", title).put("tips", tips).put("buttons", new JSONArray()
                .put(new JSONObject().put("name", "取消")).put(new JSONObject().put("name", title)));
    }
}
