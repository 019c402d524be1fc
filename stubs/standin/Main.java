/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * upgrade, protocol, comment, share, quit, activity and gift codes, and the startup picture (the
 * violation report's page comes from Extension).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Main {
    private static final String FILES = "https://dl.api.example";
    private static final int PROTOCOL_VERSION = 3;
    /** When the stand-in's releases were published, in epoch milliseconds. */
    private static final long RELEASED = System.currentTimeMillis();
    /** Gift and activity codes already used, as game, kind, id and code. */
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();

    private Main() {
    }

    static void register() {
        GameServer.on("/openapiv2/upgrade-check.html", Main::upgradeCheck);
        GameServer.on("/openapiv2/gameProtocol-index.html", Main::protocol);
        GameServer.on("/openapiv2/gameProtocol-agree.html", Main::agree);
        GameServer.on("/openapiv2/check.html", Main::check);
        GameServer.on("/openapiv2/exit-index.html", Main::exit);
        GameServer.on("/openapiv2/comment-check.html", Main::commentCheck);
        GameServer.on("/openapiv2/comment.html", Main::comment);
        GameServer.on("/openapiv2/share.html", Main::share);
        GameServer.on("/openapiv2/dujiaActivityCode-check.html", call -> useCode(call, "activity"));
        GameServer.on("/openapiv2/dujiaGiftCode-check.html", call -> useCode(call, "gift"));
        GameServer.on("/openapiv2/startupAd-index.html", Main::startupAd);
    }

    /** The device JSON sent, or null when it names no game. */
    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param("device");
        JSONObject device = new JSONObject(raw.isEmpty() ? "{}" : raw);
        return device.optString("GAME_KEY").isEmpty() ? null : device;
    }

    private static JSONObject unknownGame() throws Exception {
        return GameServer.fail(10002, "unknown game key");
    }

    private static JSONObject loginRequired() throws Exception {
        return GameServer.fail(401, "login required");
    }

    private static String name(JSONObject device) {
        String bid = device.optString("BID");
        return bid.substring(bid.lastIndexOf('.') + 1);
    }

    private static String page(String path, JSONObject device) throws Exception {
        return "https://m.api.example/" + path + "?game_key="
                + URLEncoder.encode(device.optString("GAME_KEY"), "UTF-8");
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A game's latest version code, derived from its key as Init derives its ids. */
    private static int latest(String gameKey) {
        return Math.floorMod(gameKey.hashCode(), 8) + 2;
    }

    /** The apk of a game's version: what all its versions share, then that version's own part. */
    private static byte[] build(String gameKey, int version) {
        byte[] bytes = new byte[96 * 1024 + version * 1000];
        new Random(gameKey.hashCode() * 31L).nextBytes(bytes);
        byte[] own = new byte[version * 1000];
        new Random(gameKey.hashCode() * 31L + version * 7L).nextBytes(own);
        System.arraycopy(own, 0, bytes, 96 * 1024, own.length);
        return bytes;
    }

    /** The patch from build base to build version, made by Debian's xdelta3 (-A: no file names in it). */
    private static byte[] patch(String gameKey, int version, int base) throws Exception {
        Path dir = Files.createTempDirectory("standin-patch");
        Path from = Files.write(dir.resolve("base.apk"), build(gameKey, base));
        Path to = Files.write(dir.resolve("new.apk"), build(gameKey, version));
        Path patch = dir.resolve("apk.patch");
        Process xdelta = new ProcessBuilder("xdelta3", "-e", "-A", "-s", from.toString(), to.toString(),
                patch.toString()).inheritIO().start();
        try {
            if (xdelta.waitFor() != 0) {
                throw new IllegalStateException("xdelta3 exited with " + xdelta.exitValue());
            }
            return Files.readAllBytes(patch);
        } finally {
            for (Path file : new Path[]{from, to, patch, dir}) {
                Files.deleteIfExists(file);
            }
        }
    }

    /** Serves the bytes at a path of the game's own from now on, honouring a Range start. */
    private static String publish(String gameKey, String name, byte[] bytes) throws Exception {
        String path = "/upgrade/" + URLEncoder.encode(gameKey, "UTF-8") + "/" + name;
        GameServer.on(path, call -> {
            String range = call.header("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            return Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
        });
        return FILES + path;
    }

    private static String megabytes(long bytes) {
        return String.format("%.1fM", bytes / 1048576f);
    }

    /**
     * UpgradeModel: an upgrade when the version sent is older than the game's latest, compulsory
     * when more than one version behind; a patch when the installed apk (by md5) is one of the
     * game's own older builds (each served as <version>.apk beside the latest), else the full apk.
     */
    private static Object upgradeCheck(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String key = d.optString("GAME_KEY");
        int installed = Integer.parseInt(call.param("version_code").isEmpty() ? "0" : call.param("version_code"));
        int latest = latest(key);
        if (installed >= latest) {
            return GameServer.fail(10501, name(d) + " " + call.param("version_name") + " is the latest version");
        }
        int base = 0;
        for (int v = 1; v < latest; v++) {
            byte[] old = build(key, v);
            publish(key, v + ".apk", old);
            base = md5(old).equals(call.param("md5")) ? v : base;
        }
        byte[] apk = build(key, latest);
        JSONObject result = new JSONObject().put("id", key + "-" + latest)
                .put("version_name", "1." + latest + ".0").put("version_code", latest)
                .put("package", d.optString("BID"))
                .put("upgrade_msg", "What's new in " + name(d) + " 1." + latest + ".0:\r\nFixes and improvements")
                .put("is_compel", installed < latest - 1 ? 1 : 0).put("dateline", RELEASED)
                .put("upgrade_type", base == 0 ? 0 : 1).put("apk_url", publish(key, latest + ".apk", apk))
                .put("apk_md5", md5(apk)).put("apk_size", megabytes(apk.length)).put("apk_size_byte", apk.length)
                .put("game_box_upgrade", 0).put("game_box_button", 1).put("wap_url", "");
        if (base > 0) {
            byte[] patch = patch(key, latest, base);
            result.put("patch_url", publish(key, latest + "-" + base + ".patch", patch))
                    .put("patch_md5", md5(patch))
                    .put("patch_size", megabytes(patch.length)).put("patch_size_byte", patch.length);
        }
        return GameServer.ok(result);
    }

    /** ProtocolModel: the game's protocol unless the version sent (the last agreed) is current (160001). */
    private static Object protocol(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String agreed = call.param("version");
        if (!agreed.isEmpty() && Integer.parseInt(agreed) >= PROTOCOL_VERSION) {
            return GameServer.fail(160001, "Protocol version " + agreed + " already agreed");
        }
        String game = name(d);
        return GameServer.ok(new JSONObject().put("version", PROTOCOL_VERSION)
                .put("popup", new JSONObject().put("title", game + " service protocol")
                        .put("content", "Please read the service protocol (version " + PROTOCOL_VERSION
                                + ") of " + game + " before playing.")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Disagree"))
                                .put(new JSONObject().put("name", "Agree"))))
                .put("reject", new JSONObject().put("content", "Without agreeing you can't play " + game + ".")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Quit"))
                                .put(new JSONObject().put("name", "Read again")))));
    }

    /** The agreement to a protocol version this server published. */
    private static Object agree(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        String version = call.param("version");
        if (d == null || !version.matches("\\d+") || Integer.parseInt(version) > PROTOCOL_VERSION) {
            return d == null ? unknownGame() : GameServer.fail(400, "no such protocol version: " + version);
        }
        return GameServer.ok(new JSONObject().put("version", Integer.parseInt(version)).put("uid", call.param("uid")));
    }

    /** main.Retry's network check. */
    private static Object check(GameServer.Call call) throws Exception {
        return GameServer.ok(new JSONObject().put("host", call.host).put("time", System.currentTimeMillis() / 1000));
    }

    /**
     * A quit dialog entry: opens the game box page (from box 3.8.1 on, traced to the game's quit
     * dialog), else the web page.
     */
    private static JSONObject entry(JSONObject device, int type, String title, String desc, String action,
                                    String path) throws Exception {
        return new JSONObject().put("type", type).put("title", title).put("desc", desc).put("key", action)
                .put("action_type", "box").put("action_args", new JSONObject().put("action", action)
                        .put("min_box_version", "3.8.1").put("extra", new JSONObject().put("location", "exit")
                                .put("intent_external_trace", "sdk/" + device.optString("GAME_KEY"))))
                .put("fallback_type", "inner_link")
                .put("fallback_args", new JSONObject().put("title", title).put("url", page(path, device)));
    }

    /** QuitGame's model: the game's box pages for a logged-in user, the empty layout without one. */
    private static Object exit(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String game = name(d);
        boolean user = !call.param("state").isEmpty();
        JSONArray list = new JSONArray();
        if (user) {
            String box = "com.m4399.gamecenter.action.";
            list.put(entry(d, 1, "Forum", "Talk about " + game, box + "FORUMS_DETAILS", "circle.html"))
                    .put(entry(d, 2, "Gifts", "Gifts of " + game, box + "GIFT", "gift.html"))
                    .put(entry(d, 3, "Coupons", "Coupons of " + game, box + "COUPON", "coupon/my.html"))
                    .put(entry(d, 4, "Strategy", "Guides of " + game, box + "RAIDERS", "raiders.html"))
                    .put(entry(d, 5, "Events", "Events of " + game, box + "ACTIVITY", "dujia/activity.html"));
        }
        return GameServer.ok(new JSONObject().put("title", "Leaving " + game + "?")
                .put("empty_title", "Quit " + game + "?").put("isEmpty", user ? 0 : 1).put("list", list)
                .put("left_button", new JSONObject().put("name", "Quit").put("func", "quit"))
                .put("right_button", new JSONObject().put("name", "Keep playing").put("func", "stay")));
    }

    /** CommentProvider.check: whether the user commented (only the game box takes comments). */
    private static Object commentCheck(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        if (call.param("state").isEmpty()) {
            return loginRequired().put("result", false);
        }
        return new JSONObject().put("code", 200).put("result", false)
                .put("message", "No comment on " + name(d) + " yet");
    }

    /**
     * CommentEntity: type 1 is the dialog the user asked for (cycle 0, no "play more" button),
     * type 2 the one offered in play.
     */
    private static Object comment(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String type = call.param("type");
        if (call.param("state").isEmpty() || !type.matches("[12]")) {
            return call.param("state").isEmpty() ? loginRequired() : GameServer.fail(400, "unknown comment type");
        }
        String game = name(d);
        return GameServer.ok(new JSONObject().put("comment_success", "Thanks for commenting on " + game)
                .put("un_comment", "No comment posted on " + game).put("times", 3).put("total_times", 2)
                .put("cycle", "1".equals(type) ? 0 : 600).put("close_visible", "1".equals(type) ? 1 : 0)
                .put("content", "Enjoying " + game + "? Tell other players what you think.")
                .put("top_button", new JSONObject().put("name", "Comment"))
                .put("negative_button", new JSONObject().put("name", "1".equals(type) ? "Not now" : "Don't remind me"))
                .put("positive_button", new JSONObject().put("name", "1".equals(type) ? "" : "Play more first")));
    }

    private static JSONObject targets(String... funcs) throws Exception {
        JSONObject targets = new JSONObject();
        for (String func : funcs) {
            targets.put(func, new JSONObject().put("func", func).put("name", func.toUpperCase()));
        }
        return targets;
    }

    /** A PNG of the given size in a colour taken from the text. */
    private static byte[] png(String text, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, text.hashCode());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Serves a PNG at a path of its own from now on and returns its URL. */
    private static String image(String path, String text) throws Exception {
        byte[] bytes = png(text, 64, 36);
        GameServer.on(path, call -> bytes);
        return "https://img.api.example" + path;
    }

    /** ShareModel.ShareEntity: the game's share targets and a card made for the user. */
    private static Object share(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null || call.param("state").isEmpty()) {
            return d == null ? unknownGame() : loginRequired();
        }
        String game = name(d);
        String card = image("/share/" + URLEncoder.encode(d.optString("GAME_KEY") + "-" + d.optString("UID"), "UTF-8")
                + ".png", game + d.optString("UID"));
        return GameServer.ok(new JSONObject()
                .put("detail", new JSONObject().put("4399", targets("feed", "group", "pm"))
                        .put("other", targets("make", "qq", "qzone", "wxhy", "wxpyq")))
                .put("pic", new JSONObject().put("4399", targets("feed", "group", "pm"))
                        .put("other", targets("save", "qq", "qzone", "wxhy", "wxpyq")).put("url", card))
                .put("share", new JSONObject().put("title", "Share " + game)
                        .put("not_gamebox", "The game box is not installed").put("not_qq", "QQ is not installed")
                        .put("not_qq_space", "QZone is not installed").put("not_weixin", "WeChat is not installed")
                        .put("save_success", "Saved to the gallery").put("save_fail", "Not saved")
                        .put("share_success", game + " shared"))
                .put("config", page("share.html", d)));
    }

    /** GiftApi / ActivityApi useCode: a code of letters and digits is good once per id. */
    private static Object useCode(GameServer.Call call, String kind) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String id = call.param(kind + "_id");
        String code = call.param("code");
        if (call.param("state").isEmpty()) {
            return loginRequired();
        }
        if (id.isEmpty() || code.isEmpty()) {
            return GameServer.fail(400, id.isEmpty() ? "No " + kind + " id" : "No code");
        }
        if (!code.matches("[A-Za-z0-9]{4,32}")) {
            return GameServer.fail(10003, "Code " + code + " is not a valid code");
        }
        if (!USED.add(d.optString("GAME_KEY") + "|" + kind + "|" + id + "|" + code.toUpperCase())) {
            return GameServer.fail(10004, "Code " + code + " of " + kind + " " + id + " was already used");
        }
        return GameServer.ok(new JSONObject().put(kind + "_id", id).put("code", code))
                .put("message", "Code " + code + " of " + kind + " " + id + " used");
    }

    /** Startup.StartupModel: the game's startup picture, with the event page it opens. */
    private static Object startupAd(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return unknownGame();
        }
        String key = d.optString("GAME_KEY");
        int id = Math.floorMod(key.hashCode(), 9000) + 1000;
        return new JSONObject().put("code", 200).put("message", "success").put("result", new JSONArray()
                .put(new JSONObject().put("id", String.valueOf(id)).put("activity_id", String.valueOf(id + 1))
                        .put("image", image("/startup/" + URLEncoder.encode(key, "UTF-8") + ".png", key))
                        .put("enter", new JSONObject().put("action_type", "inner_link").put("action_args",
                                new JSONObject().put("title", name(d)).put("url", page("dujia/activity.html", d))))));
    }
}
