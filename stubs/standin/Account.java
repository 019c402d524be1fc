/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * login, logout, switch account and phone binding, the login agreement, the notice, the verify
 * steps and the kick check (a session ends once its account logged in again). The login page
 * hands the SDK an authorization code on the oauth callback; the user is derived from that code
 * (a username the page offers from the history stands for that account), and a code the page
 * flagged for a second check carries it as prefix: "sms-", "block-", "click-" or "forbid-".
 * Agreements, bound phones, SMS codes and captchas are kept per device, user or captcha id as the
 * requests make them; /inbox shows what the person reads outside the SDK (a texted code, a
 * captcha's answer).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * All state sits in static maps that every device shares and that last only as long as the
 * process. A captcha answer is removed at its first check, right or wrong, while a texted SMS code
 * stays until it is typed correctly. Each passed check is then kept once and spent by the first
 * callback that presents it. A code with a check prefix gets 101, or 104 for forbid, until the
 * callback is sent a captcha parameter.
 */
final class Account {
    /** The protocol version agreed to on each device for each game ("device:game key"). */
    private static final Map<String, String> AGREED = new ConcurrentHashMap<>();
    /** The session (state) of each username that logged in on the login page. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /** The phone bound to each uid. */
    static final Map<String, String> PHONES = new ConcurrentHashMap<>();
    /** The second check a login code's prefix asks for, as VerifyModel's type. */
    private static final Map<String, Integer> VERIFY = Map.of("sms", 1, "block", 0, "click", 0, "forbid", 3);
    /** Captcha id -> answer; phone -> SMS code texted; checks passed, not yet used by a login. */
    private static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Set<String> PASSED = ConcurrentHashMap.newKeySet();
    /** Codes asked per phone. */
    private static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();
    /**
     * What the person sees outside the SDK: the last code texted to a phone ("sms:" + phone) and
     * the answer of the last picture ("captcha"), jigsaw ("jigsaw": x) and click ("click") captcha.
     */
    private static final Map<String, String> INBOX = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    /** "uid:notice id" of each notice a user closed for good. */
    private static final Set<String> CLOSED = ConcurrentHashMap.newKeySet();

    private Account() {
    }

    static void register() {
        Init.label("sdk_login_window", Account::loginAgreement);
        GameServer.on("/openapiv2/protocol-notice.html", Account::protocolNotice);
        GameServer.on("/openapiv2/protocol-agree.html", Account::protocolAgree);
        GameServer.on("/oauth2/authorize.html", Account::authorize);
        GameServer.on("/openapi/oauth-callback.html", Account::callback);
        GameServer.on("/openapiv2/oauth-out.html", Account::logout);
        Init.label("sdk_third_login_swith", Account::quickLoginSwitch);
        Init.label("sdk_captcha_sms", call -> GameServer.ok(new JSONObject()
                .put("tips", "We text a code to the phone you enter.")));
        GameServer.on("/openapiv2/complaint-notice.html", Account::notice);
        GameServer.on("/openapiv2/complaint-closeNotice.html", Account::closeNotice);
        GameServer.on("/openapiv2/oauth-geturl.html", Account::bindPage);
        GameServer.on("/user/bind-phone.html", Account::bindPhone);
        GameServer.on("/openapiv2/oauth-userInfoCheck.html", Account::bindState);
        GameServer.on("/openapiv2/oauth-abnormalCheck.html", Account::kickCheck);
        GameServer.on("/openapiv2/oauth-captcha.html", Account::smsCaptcha);
        GameServer.on("/openapiv2/oauth-smPhoneSms.html", Account::sendSms);
        GameServer.on("/openapiv2/oauth-doPhoneValidate.html", Account::checkSms);
        GameServer.on("/captcha/jigsaw-get.html", Account::jigsaw);
        GameServer.on("/captcha/jigsaw-check.html", Account::jigsawCheck);
        GameServer.on("/captcha/click-get.html", Account::clickCaptcha);
        GameServer.on("/captcha/click-check.html", Account::clickCheck);
        Init.label("sdk_captcha_captcha", call -> GameServer.ok(new JSONObject()
                .put("tips", "Slide the piece into the gap.")));
        GameServer.on("/inbox", call -> INBOX.getOrDefault(call.param("key"), ""));
    }

    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param(call.params.containsKey("data") ? "data" : "device");
        return new JSONObject(raw.isEmpty() ? "{}" : raw);
    }

    private static String deviceGame(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        return d.optString("DEVICE_IDENTIFIER") + ":" + d.optString("GAME_KEY");
    }

    /** Code 200 with an empty result: nothing to show. */
    private static JSONObject nothing(String message) throws Exception {
        return new JSONObject().put("code", 200).put("message", message).put("result", "");
    }

    /** The agreement a device must accept before logging in, until it agreed to this protocol. */
    private static JSONObject agreement(String protocol) throws Exception {
        return new JSONObject().put("title", "Terms of service v" + protocol)
                .put("content", "Read the <a href=\"https://m.api.example/protocol.html?v=" + protocol
                        + "\">terms</a> before you log in.")
                .put("read", "I have read the terms v" + protocol);
    }

    /** Login.agreement (label key sdk_login_window): the agreement dialog, or nothing to show. */
    private static Object loginAgreement(GameServer.Call call) throws Exception {
        String protocol = Init.protocol();
        if (protocol.equals(AGREED.get(deviceGame(call)))) {
            return nothing("terms v" + protocol + " agreed");
        }
        return GameServer.ok(agreement(protocol)
                .put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                .put("btn_cancel", new JSONObject().put("name", "Disagree").put("func", "cancel")));
    }

    /** AuthAgreementDialogProvider: the notice of a protocol newer than the one sent. */
    private static Object protocolNotice(GameServer.Call call) throws Exception {
        String protocol = Init.protocol();
        if (protocol.equals(call.param("protocol")) || protocol.equals(AGREED.get(deviceGame(call)))) {
            return nothing("terms v" + protocol + " agreed");
        }
        return GameServer.ok(agreement(protocol).put("buttons", new JSONArray()
                .put(new JSONObject().put("name", "Disagree").put("func", "cancel"))
                .put(new JSONObject().put("name", "Agree").put("func", "ok"))));
    }

    /** The device (and uid, if any) agrees to the protocol sent. */
    private static Object protocolAgree(GameServer.Call call) throws Exception {
        String protocol = call.param("protocol");
        if (protocol.isEmpty()) {
            return GameServer.fail(10003, "no protocol");
        }
        AGREED.put(deviceGame(call), protocol);
        return GameServer.ok(new JSONObject().put("protocol", protocol).put("uid", call.param("uid")));
    }

    /** The login page the web login opens (only its reachability is checked by the SDK). */
    private static Object authorize(GameServer.Call call) throws Exception {
        String client = call.param("client_id");
        String redirect = call.param("redirect_uri");
        if (client.isEmpty() || redirect.isEmpty()) {
            return GameServer.fail(400, "client_id and redirect_uri are required");
        }
        return "<html><body><form action=\"" + redirect + "\">Log in to " + client + "</form></body></html>";
    }

    /**
     * The oauth callback the login page loads: the user the authorization code stands for; the
     * page hands out an account's username as the code when the player picks it from the history.
     */
    private static Object callback(GameServer.Call call) throws Exception {
        String code = call.param("code");
        if (code.isEmpty()) {
            return GameServer.fail(10010, "authorization code missing");
        }
        JSONObject user = Init.user(NAMES.getOrDefault(code, Init.hex("code:" + code)), "", "4399");
        NAMES.put(user.getString("username"), user.getString("state"));
        String check = code.contains("-") ? code.substring(0, code.indexOf('-')) : "";
        String captcha = call.param("captcha");
        if (VERIFY.containsKey(check) && captcha.isEmpty()) {
            return verifyFirst(check, user);
        }
        if (!captcha.isEmpty() && !passed(new JSONObject(captcha))) {
            return GameServer.fail(10020, "verification not passed");
        }
        return new JSONObject().put("code", 100).put("message", "success").put("result", user);
    }

    /**
     * The second check the login page asked for (the code's prefix): SMS (101), a jigsaw or click
     * captcha (101) or a forbidden account (104).
     */
    private static JSONObject verifyFirst(String check, JSONObject user) throws Exception {
        JSONObject result = new JSONObject().put("user", user).put("type", VERIFY.get(check))
                .put("ab_id", Init.hex("ab:" + user.optString("uid")));
        if ("block".equals(check)) {
            result.put("url", "https://m.api-host.example/captcha/jigsaw-get.html");
        } else if ("click".equals(check)) {
            result.put("url", "https://api.example/captcha/click-get.html");
        } else if ("forbid".equals(check)) {
            JSONObject ok = new JSONObject().put("name", "OK").put("func", "exit_popup");
            return GameServer.fail(104, "account " + user.optString("uid") + " is frozen")
                    .put("result", result.put("config", new JSONObject()
                            .put("content", "This account is frozen.")
                            .put("buttons", new JSONArray().put(ok))));
        }
        return new JSONObject().put("code", 101).put("message", "verify it is you").put("result", result);
    }

    /** A passed check the SDK sends back: a validated SMS code (type 1) or a captcha token (type 0). */
    private static boolean passed(JSONObject captcha) {
        return "1".equals(captcha.optString("type"))
                ? PASSED.remove("sms:" + captcha.optString("phone") + ":" + captcha.optString("sms_code"))
                : PASSED.remove("token:" + captcha.optString("v_token"));
    }

    /** The phone number the SDK masks with ApiProvider.specialBase64Encode. */
    private static String phone(String masked) {
        byte[] key = "YOUR_PHONE_ENCODE_KEY".getBytes(StandardCharsets.UTF_8);
        byte[] value = Base64.getDecoder().decode(masked);
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) (value[i] ^ key[i % key.length]);
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    private static String digits(int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(RANDOM.nextInt(10));
        }
        return out.toString();
    }

    /** A PNG of the size given; marks are drawn black at the rectangles {x, y, w, h} given. */
    private static String png(int width, int height, String text, int[]... marks) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        if (text != null) {
            g.drawString(text, 8, height - 8);
        }
        for (int[] m : marks) {
            g.fillRect(m[0], m[1], m[2], m[3]);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * oauth-captcha: with a phone, whether a code may be texted to it (at most 5 times);
     * without, a new picture captcha whose digits the person reads.
     */
    private static Object smsCaptcha(GameServer.Call call) throws Exception {
        String uid = device(call).optString("UID");
        if (call.params.containsKey("phone")) {
            if (ASKED.merge(phone(call.param("phone")), 1, Integer::sum) > 5) {
                return GameServer.fail(10213, "too many codes asked").put("result", new JSONObject()
                        .put("config", new JSONObject()
                                .put("content", "Too many codes asked today, try tomorrow.")
                                .put("buttons", new JSONArray().put(new JSONObject().put("name", "OK")))));
            }
            return GameServer.ok(new JSONObject().put("uid", uid));
        }
        String id = UUID.randomUUID().toString();
        String answer = digits(4);
        CAPTCHAS.put(id, answer);
        INBOX.put("captcha", answer);
        return GameServer.ok(new JSONObject().put("captcha_id", id).put("image", png(120, 40, answer)));
    }

    /** oauth-smPhoneSms: texts a code to the phone once the picture captcha is answered. */
    private static Object sendSms(GameServer.Call call) throws Exception {
        String answer = CAPTCHAS.remove(call.param("captcha_id"));
        if (answer == null || !answer.equals(call.param("captcha_code"))) {
            return GameServer.fail(10212, "wrong picture code");
        }
        String phone = phone(call.param("phone"));
        if (!phone.matches("1[0-9]{10}")) {
            return GameServer.fail(10211, "not a mobile number");
        }
        String code = digits(6);
        SMS.put(phone, code);
        INBOX.put("sms:" + phone, code);
        return GameServer.ok(new JSONObject()
                .put("phone", phone.substring(0, 3) + "****" + phone.substring(7)));
    }

    /** oauth-doPhoneValidate: the code texted to the phone, as the person typed it. */
    private static Object checkSms(GameServer.Call call) throws Exception {
        String phone = phone(call.param("phone"));
        String code = call.param("sms_code");
        if (code.isEmpty() || !code.equals(SMS.get(phone))) {
            return GameServer.fail(10214, "wrong SMS code");
        }
        SMS.remove(phone);
        PASSED.add("sms:" + phone + ":" + code);
        return GameServer.ok(new JSONObject().put("phone", phone)).put("message", "phone verified");
    }

    /** jigsaw-get: a picture with a gap at x (rows 1 of 3 shown) and the piece to slide into it. */
    private static Object jigsaw(GameServer.Call call) throws Exception {
        String id = UUID.randomUUID().toString();
        int x = 60 + RANDOM.nextInt(180);
        CAPTCHAS.put(id, String.valueOf(x));
        INBOX.put("jigsaw", String.valueOf(x));
        return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject()
                .put("captchaId", id).put("img", png(300, 450, null, new int[]{x, 50, 50, 50}))
                .put("img2", png(50, 50, null, new int[]{0, 0, 50, 50})));
    }

    /** jigsaw-check: the piece's x, AES-encrypted by the SDK, within 5 px of the gap. */
    private static Object jigsawCheck(GameServer.Call call) throws Exception {
        String gap = CAPTCHAS.remove(call.param("captchaId"));
        if (gap == null) {
            return GameServer.fail(10401, "captcha expired");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                        .digest("YOUR_AES_KEY_SEED".getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec("79c83220d9974edf".getBytes(StandardCharsets.UTF_8)));
        int x = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(call.param("v"))),
                StandardCharsets.UTF_8)).optInt("x", -100);
        return Math.abs(x - Integer.parseInt(gap)) > 5
                ? GameServer.fail(10402, "the piece does not fit") : token();
    }

    private static JSONObject token() throws Exception {
        String token = UUID.randomUUID().toString();
        PASSED.add("token:" + token);
        return new JSONObject().put("code", 100).put("message", "passed")
                .put("result", new JSONObject().put("token", token));
    }

    /** click-get: a 544x306 picture with three characters to click in the order given. */
    private static Object clickCaptcha(GameServer.Call call) throws Exception {
        String id = UUID.randomUUID().toString();
        String text = "";
        StringBuilder points = new StringBuilder();
        int[][] marks = new int[3][];
        for (int i = 0; i < 3; i++) {
            int x = 40 + i * 170 + RANDOM.nextInt(100);
            int y = 40 + RANDOM.nextInt(220);
            marks[i] = new int[]{x - 10, y - 10, 20, 20};
            text += (char) ('A' + RANDOM.nextInt(26));
            points.append(i == 0 ? "" : ";").append(x).append(',').append(y);
        }
        CAPTCHAS.put(id, points.toString());
        INBOX.put("click", points.toString());
        return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject()
                .put("captchaId", id).put("text", text).put("img", png(544, 306, null, marks)));
    }

    /** click-check: each click within 20 px of its character, in order. */
    private static Object clickCheck(GameServer.Call call) throws Exception {
        String expected = CAPTCHAS.remove(call.param("captchaId"));
        if (expected == null) {
            return GameServer.fail(10401, "captcha expired");
        }
        JSONArray clicks = new JSONObject(call.param("v")).optJSONArray("c");
        String[] points = expected.split(";");
        boolean hit = clicks != null && clicks.length() == points.length;
        for (int i = 0; hit && i < points.length; i++) {
            String[] p = points[i].split(",");
            hit = Math.abs(clicks.getJSONObject(i).optInt("x") - Integer.parseInt(p[0])) <= 20
                    && Math.abs(clicks.getJSONObject(i).optInt("y") - Integer.parseInt(p[1])) <= 20;
        }
        return hit ? token() : GameServer.fail(10403, "wrong characters clicked");
    }

    /** label sdk_third_login_swith: one-key login is offered to every game that names itself. */
    private static Object quickLoginSwitch(GameServer.Call call) throws Exception {
        String game = device(call).optString("GAME_KEY");
        return game.isEmpty() ? GameServer.fail(10002, "unknown game key")
                : GameServer.ok(new JSONObject().put("func_switch", 1).put("game", game));
    }

    /** complaint-notice: the game's notice, until the user closed it for good. */
    private static Object notice(GameServer.Call call) throws Exception {
        String state = call.param("state");
        JSONObject d = device(call);
        int id = Init.gameId(d.optString("GAME_KEY"));
        if (state.isEmpty() || CLOSED.contains(Init.uid(state) + ":" + id)) {
            return GameServer.fail(10605, "no notice");
        }
        return GameServer.ok(new JSONObject().put("id", id)
                .put("title", "Notice of game " + d.optString("GAME_KEY"))
                .put("content", "Hello Player " + Init.uid(state) + ", the servers restart at 04:00."));
    }

    private static Object closeNotice(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String nid = call.param("nid");
        if (state.isEmpty() || nid.isEmpty()) {
            return GameServer.fail(10003, "state and nid are required");
        }
        CLOSED.add(Init.uid(state) + ":" + nid);
        return GameServer.ok(new JSONObject().put("nid", nid));
    }

    /** oauth-geturl: the bind-phone page of the user, or 201 when a phone is bound already. */
    private static Object bindPage(GameServer.Call call) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(606, "login expired");
        }
        String uid = Init.uid(state);
        if (PHONES.containsKey(uid)) {
            return GameServer.fail(201, "phone " + PHONES.get(uid) + " is bound already");
        }
        return GameServer.ok(new JSONObject().put("type", call.param("type"))
                .put("url", "https://m.api.example/user/bind-phone.html?state=" + state));
    }

    /** The bind-phone page's form: binds an 11-digit mobile number to the user (page code 2). */
    private static Object bindPhone(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String phone = call.param("phone");
        if (state.isEmpty()) {
            return GameServer.fail(606, "login expired");
        }
        if (!phone.matches("1[0-9]{10}")) {
            return GameServer.fail(-1, "not a mobile number: " + phone);
        }
        PHONES.put(Init.uid(state), phone);
        return new JSONObject().put("code", 2).put("message", "phone " + phone + " bound");
    }

    /** oauth-userInfoCheck: whether the user has a phone bound ("1") or not ("0"). */
    private static Object bindState(GameServer.Call call) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(606, "login expired");
        }
        boolean bound = PHONES.containsKey(Init.uid(state));
        return new JSONObject().put("code", 200).put("message", bound ? "phone bound" : "no phone bound")
                .put("result", new JSONObject().put("bind_phone", bound ? "1" : "0"));
    }

    /**
     * oauth-abnormalCheck (the kick check): 105 with the kick-off dialog once the account logged in
     * again since this state was given (its uid has a newer state), else success.
     */
    private static Object kickCheck(GameServer.Call call) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(606, "login expired");
        }
        String uid = Init.uid(state);
        String latest = Init.latest(uid);
        if (latest != null && !latest.equals(state)) {
            return new JSONObject().put("code", 105).put("message", "logged in elsewhere")
                    .put("result", new JSONObject().put("btn_ok", "OK").put("time", 30)
                            .put("content", "Account u" + uid + " logged in again elsewhere; this session ends."));
        }
        return GameServer.ok(new JSONObject().put("uid", uid).put("state", state));
    }

    /** oauth-out: the session of the state sent ends. */
    private static Object logout(GameServer.Call call) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(10011, "no session");
        }
        return GameServer.ok(new JSONObject().put("state", state).put("uid", device(call).optString("UID")));
    }
}
