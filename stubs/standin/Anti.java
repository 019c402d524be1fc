/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * anti-addiction, face verification, screen recording and video editing.
 *
 * The anti-addiction rules kept here: an account with no id card bound is held at the real-name
 * dialog on a new session and may go on as a guest for an hour in all; a minor (by the bound card's birth
 * date) may play 90 minutes a day outside 22:00-08:00; an adult passes, except that a holder aged
 * 60 or more is asked once to verify the face (cards of the elderly are the ones lent to children).
 * An account's real-name record (a card verified, none, or under manual review once three cards
 * were refused) answers authenticate's flex-index and the real-name fields of the user info.
 * Face orders are made for the anti-addiction popup and for a caller's createOrder (api-check).
 * The server's clock is the wall clock in China, or the system property "standin.clock"
 * (yyyy-MM-ddTHH:mm) when set.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

final class Anti {
    private static final int GUEST_SECONDS = 3600;
    private static final int MINOR_SECONDS = 5400;
    private static final int CURFEW_FROM = 22;
    private static final int CURFEW_TO = 8;
    private static final String FFMPEG_SECRET = "YOUR_APP_SECRET";

    /** uid -> id card bound; uid -> rejected real-name attempts. */
    private static final Map<String, String> ID_CARDS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REJECTED = new ConcurrentHashMap<>();
    /** uid -> token of its session; seconds played in closed sessions (uid / uid:day), and in the open one. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> PLAYED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> SESSION = new ConcurrentHashMap<>();
    /** Face verification: order -> uid, uid -> open order, verified orders and accounts. */
    private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> PENDING = new ConcurrentHashMap<>();
    private static final Set<String> VERIFIED = ConcurrentHashMap.newKeySet();
    private static final Set<String> FACED = ConcurrentHashMap.newKeySet();

    private Anti() {
    }

    static void register() {
        GameServer.on("/online/heartbeat", Anti::heartbeat);
        GameServer.on("/openapiv2/oauth-isAdult.html", Anti::isAdult);
        GameServer.on("/openapiv2/oauth-realname.html", Anti::realName);
        GameServer.on("/openapiv2/flex-index.html", Anti::authState);
        Init.label("sdk_smrz_window_v2", Anti::realNameLabel);
        Init.label("sdk_smrz_window_ok", call -> GameServer.ok(new JSONObject().put("title", "You are under 18")
                .put("under_age_tip", "Minors' play time and payments are limited. Is the card yours?")
                .put("btn_ok", button("confirm", "Yes, submit")).put("btn_cancel", button("cancel", "Re-enter"))));
        Init.label("sdk_msg_screencap", call -> GameServer.ok(new JSONObject()
                .put("video_edit_tips", "Drag the bars to keep the part you like.")
                .put("video_share_tips", "Share your clip with the game's community.").put("video_share_time", 3)));
        GameServer.on("/openapiv2/faceDetect-index.html", Anti::faceStatus);
        GameServer.on("/facedetector/index.html", Anti::faceArgs);
        GameServer.on("/facedetector/api-check.html", Anti::faceOrder);
        GameServer.on("/facedetector/index-result.html", Anti::faceResult);
        GameServer.on("/facedetector/monitor.html", call -> GameServer.ok(new JSONObject()
                .put("action", call.param("action")).put("orderNo", call.param("orderNo"))));
        GameServer.on("/openapiv2/abiLoad-get.html", Anti::ffmpegCheck);
        GameServer.on("/openapiv2/abiLoad-file.html", call -> library(call.param("type")));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static LocalDateTime now() {
        String clock = System.getProperty("standin.clock");
        return clock == null ? LocalDateTime.now(ZoneId.of("Asia/Shanghai")) : LocalDateTime.parse(clock);
    }

    /** The uid of the state sent with the device body, as Init answers it; null without a state. */
    private static String uidOf(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String raw = call.param("device");
        String uid = new JSONObject(raw.isEmpty() ? "{}" : raw).optString("UID");
        return state.isEmpty() ? null : uid.isEmpty() ? Init.uid(state) : uid;
    }

    /** The age of a valid 18-digit card at the server's date, or -1 for an invalid one. */
    private static int age(String card) {
        if (card == null || !card.matches("[1-9]\\d{16}[0-9Xx]")) {
            return -1;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (card.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(card.charAt(17))) {
            return -1;
        }
        try {
            LocalDate birth = LocalDate.parse(card.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(now().toLocalDate()) ? -1 : birth.until(now().toLocalDate()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String decode(String key, String value) {
        byte[] bytes = Base64.getDecoder().decode(value);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key.charAt(i % key.length());
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JSONObject button(String func, String name) throws Exception {
        return new JSONObject().put("func", func).put("name", name);
    }

    //
    // Anti-addiction
    //

    /** The heartbeat: the session's token and time, and the popups the account's rules call for. */
    private static Object heartbeat(GameServer.Call call) throws Exception {
        String uid = call.param("uid");
        if (!uid.matches("\\d+") || call.param("access_token").isEmpty()) {
            return GameServer.fail(401, "uid or access token missing").put("result", new JSONObject());
        }
        String token = call.param("token");
        if (!token.isEmpty() && !token.equals(TOKENS.get(uid))) {
            return GameServer.fail(402, "session token expired").put("result", new JSONObject());
        }
        String day = uid + ":" + now().toLocalDate();
        boolean fresh = token.isEmpty();
        if (fresh) {
            // A new session: the time of the one before is booked, once for the day, once in all.
            int last = SESSION.getOrDefault(uid, 0);
            PLAYED.merge(uid, last, Integer::sum);
            PLAYED.merge(day, last, Integer::sum);
            token = Init.hex(uid + ":" + System.nanoTime());
            TOKENS.put(uid, token);
            SESSION.put(uid, 0);
            if (!ID_CARDS.containsKey(uid)) {
                return answer(203, "real name required", token, realNamePopups());
            }
        }
        SESSION.merge(uid, Math.max(0, Integer.parseInt("0" + call.param("duration").replaceAll("\\D", ""))),
                Math::max);
        String card = ID_CARDS.get(uid);
        int age = age(card);
        if (card == null) {
            int left = GUEST_SECONDS - PLAYED.getOrDefault(uid, 0) - SESSION.get(uid);
            return left > 0 ? playing(token, left, "guest") : stopped(token, "Your guest hour is used up. "
                    + "Verify your real name to go on playing.", 0, "wssfxx", "Verify real name");
        }
        if (age >= 18) {
            if (age >= 60 && !FACED.contains(uid)) {
                return answer(201, "face verification required", token,
                        new JSONObject().put("pop_config", new JSONArray().put(faceVerifyPopup(uid))));
            }
            return answer(100, "adult", token, new JSONObject());
        }
        LocalDateTime now = now();
        boolean curfew = now.getHour() >= CURFEW_FROM || now.getHour() < CURFEW_TO;
        if (curfew) {
            LocalDateTime end = now.toLocalDate().plusDays(now.getHour() < CURFEW_TO ? 0 : 1).atTime(CURFEW_TO, 0);
            return stopped(token, "Minors may not play between 22:00 and 08:00. Play again in %before_start%.",
                    Duration.between(now, end).getSeconds(), "exit_game", "Log out");
        }
        long toCurfew = Duration.between(now, now.toLocalDate().atTime(CURFEW_FROM, 0)).getSeconds();
        int left = (int) Math.min(toCurfew, MINOR_SECONDS - PLAYED.getOrDefault(day, 0) - SESSION.get(uid));
        if (left > 0) {
            // A new session is let in as it is; the countdown comes with the heartbeats after.
            return fresh ? answer(200, "minor admitted", token, new JSONObject().put("time_remaining", left))
                    : playing(token, left, "minor");
        }
        return stopped(token, "Today's 90 minutes are used up. Play again tomorrow.", 0, "exit_game", "Log out");
    }

    private static JSONObject answer(int code, String message, String token, JSONObject result) throws Exception {
        return new JSONObject().put("code", code).put("message", message)
                .put("result", result.put("token", token).put("interval", 60));
    }

    /** 202: time is left; a bubble now, bubbles at 10, 5 and 1 minutes, the offline dialog at 0. */
    private static JSONObject playing(String token, int left, String who) throws Exception {
        JSONArray moments = new JSONArray();
        for (int moment : new int[]{600, 300, 60}) {
            if (moment < left) {
                moments.put(new JSONObject().put("type", 2).put("moment", moment)
                        .put("content", "Only " + moment / 60 + " min of play left for today."));
            }
        }
        JSONObject offline = new JSONObject().put("type", 1).put("id", "offline")
                .put("content", "Your play time (" + who + ") is up for now.")
                .put("buttons", new JSONArray().put(button("exit_game", "Log out"))
                        .put(button("kill_process", "Quit the game")));
        JSONObject bubble = new JSONObject().put("type", 2).put("id", "left")
                .put("content", "Playing as a " + who + ": " + (left + 59) / 60 + " min left.");
        return answer(202, "playing as " + who, token, new JSONObject().put("time_remaining", left)
                .put("pop_config", new JSONArray().put(bubble)).put("countdown", moments).put("offline", offline));
    }

    /** 203: no more play now; a must dialog, counting down to when play may go on (0: none). */
    private static JSONObject stopped(String token, String content, long back, String func, String name)
            throws Exception {
        JSONObject dialog = new JSONObject().put("type", 1).put("id", "stop").put("must", 1)
                .put("content", content).put("before_start", back).put("before_start_format", "%hour%h %min%min")
                .put("buttons", new JSONArray().put(button(func, name)).put(button("kill_process", "Quit the game")));
        return answer(203, "play not allowed now", token,
                new JSONObject().put("pop_config", new JSONArray().put(dialog)));
    }

    /** The real-name dialog, whose close button leads to the guest dialog in other_popups. */
    private static JSONObject realNamePopups() throws Exception {
        JSONObject auth = realNameDialog(false).put("close_button", new JSONObject()
                .put("func", "new_popups").put("popup_id", "guest"));
        JSONObject guest = new JSONObject().put("type", 1).put("id", "guest").put("title", "Play as a guest?")
                .put("content", "Without a real name you may play one hour in all.")
                .put("tips", "Time played as a guest counts for your account.")
                .put("buttons", new JSONArray().put(button("pop_back", "Verify real name"))
                        .put(button("exit_popup", "Play as a guest")));
        return new JSONObject().put("pop_config", new JSONArray().put(auth))
                .put("other_popups", new JSONObject().put("guest", guest));
    }

    private static JSONObject realNameDialog(boolean pay) throws Exception {
        return new JSONObject().put("type", 3).put("id", "realname").put("title", "Verify your real name")
                .put("content", "Games require a real name by law.")
                .put("tips", pay ? "Payments need a verified adult account." : "Your data is only used for this check.")
                .put("label_name", "Name").put("label_idcard", "ID card")
                .put("input_name_placeholder", "Your name").put("input_idcard_placeholder", "18-digit ID card number")
                .put("buttons", new JSONArray().put(button("submit", "Submit")))
                .put("aut_link", new JSONObject().put("name", "Not a mainland card?")
                        .put("url", "https://m.api.example/realname/foreign.html?uid=%s&token=%s&client=%s"))
                .put("switch_account_button", new JSONObject().put("show", !pay)
                        .put("func", "switch_account").put("name", "Switch account"))
                .put("pay_switch_account_button", new JSONObject().put("show", pay)
                        .put("func", "switch_account").put("name", "Pay with another account"));
    }

    /** The account's real-name record: 1 a card verified, 2 under review (three cards refused), 0 none. */
    private static int record(String uid) {
        return ID_CARDS.containsKey(uid) ? 1 : REJECTED.getOrDefault(uid, 0) >= 3 ? 2 : 0;
    }

    /** Puts the real-name fields of the account's record into the user info given. */
    static JSONObject idInfo(String uid, JSONObject user) throws Exception {
        int record = record(uid);
        return user.put("id_checked", record == 1).put("id_checked_real", record == 1)
                .put("idcard_state", record == 1 ? 2 : record == 2 ? 1 : 0).put("idcard_editable", record == 0)
                .put("validateState", record == 1 ? 1 : record == 2 ? 3 : 0);
    }

    /**
     * flex-index (authenticate): the record as status (1 verified, 2 under review, 0 none); under
     * review with a dialog that only closes, without a card with one whose button opens the id
     * card page.
     */
    private static Object authState(GameServer.Call call) throws Exception {
        String uid = uidOf(call);
        if (uid == null) {
            return GameServer.fail(606, "login expired");
        }
        int record = record(uid);
        JSONObject state = new JSONObject().put("status", record).put("uid", uid);
        if (record == 2) {
            state.put("config", new JSONObject().put("title", "Under review")
                    .put("content", "Your card is being checked by hand after " + REJECTED.get(uid) + " refusals.")
                    .put("buttons", new JSONArray().put(button("close", "OK"))));
        } else if (record == 0) {
            JSONObject link = new JSONObject().put("type", "idcard")
                    .put("value", "https://m.api.example/realname/idcard.html?uid=" + uid);
            state.put("config", new JSONObject().put("title", "Verify your real name")
                    .put("content", "Account " + uid + " has no real name yet. Games require one by law.")
                    .put("btn_x", button("close", "Close"))
                    .put("buttons", new JSONArray().put(button("idcard", "Verify now")
                            .put("url", new JSONArray().put(link)))));
        }
        return GameServer.ok(state);
    }

    /** oauth-isAdult: 200 for an account with an adult's card, 201 otherwise. */
    private static Object isAdult(GameServer.Call call) throws Exception {
        String uid = uidOf(call);
        if (uid == null) {
            return GameServer.fail(401, "state missing");
        }
        boolean adult = age(ID_CARDS.get(uid)) >= 18;
        return new JSONObject().put("code", adult ? 200 : 201).put("message", adult ? "adult" : "not adult")
                .put("result", new JSONObject().put("uid", uid).put("adult", adult ? 1 : 0));
    }

    /** oauth-realname: binds a valid card to the account; a wrong one counts as a rejection. */
    private static Object realName(GameServer.Call call) throws Exception {
        String uid = uidOf(call);
        if (uid == null) {
            return GameServer.fail(401, "state missing");
        }
        if (ID_CARDS.containsKey(uid)) {
            return GameServer.fail(10003, "This account is verified already.");
        }
        String name = decode("zExv8", call.param("real_name")).trim();
        String card = decode("UPaGq", call.param("id_serial")).trim().toUpperCase();
        if (name.length() < 2 || age(card) < 0) {
            REJECTED.merge(uid, 1, Integer::sum);
            return GameServer.fail(10004, name.length() < 2 ? "Enter your full name." : "The ID card number is not valid.");
        }
        ID_CARDS.put(uid, card);
        return GameServer.ok(new JSONObject().put("id_info", idInfo(uid, new JSONObject()))
                        .put("adult", age(card) >= 18 ? 1 : 0))
                .put("message", "Real name verified for " + name.charAt(0) + "*");
    }

    /** label-index "sdk_smrz_window_v2": the pay's real-name dialog, or the manual review after three refusals. */
    private static Object realNameLabel(GameServer.Call call) throws Exception {
        String uid = uidOf(call);
        if (uid != null && REJECTED.getOrDefault(uid, 0) >= 3) {
            return GameServer.ok(new JSONObject().put("type", 4).put("title", "Manual review")
                    .put("content", "Your card could not be checked " + REJECTED.get(uid)
                            + " times. Send it to our service for a manual review.")
                    .put("buttons", new JSONArray().put(button("upload", "Send for review")
                            .put("url", "https://m.api.example/realname/review.html?uid=" + uid)))
                    .put("close_button", button("exit_popup", "Close")));
        }
        return GameServer.ok(realNameDialog(true));
    }

    //
    // Face verification
    //

    private static JSONObject faceVerifyPopup(String uid) throws Exception {
        String order = PENDING.computeIfAbsent(uid, u -> "FV" + Init.hex("order:" + u + System.nanoTime()).substring(0, 16));
        ORDERS.put(order, uid);
        return new JSONObject().put("type", 7).put("id", "face").put("title", "Verify it's you")
                .put("content", "The card on this account belongs to someone aged 60 or more. "
                        + "Show your face to go on playing.").put("icon", "face_detect")
                .put("btn_change_account", button("switch_account", "Switch account"))
                .put("buttons", new JSONArray().put(button("exit_game", "Log out"))
                        .put(button("face_detect", "Verify now").put("order_no", order)));
    }

    /** faceDetect-index: the status dialog of the key asked for, for the account's open order. */
    private static Object faceStatus(GameServer.Call call) throws Exception {
        String uid = uidOf(call);
        String type = call.param("type");
        String key = call.param("key");
        JSONArray buttons = new JSONArray();
        JSONObject status = new JSONObject().put("link", new JSONObject().put("name", "Customer service")
                .put("url", "https://m.api.example/customer.html?scene=" + type));
        switch (key) {
            case "success":
                buttons.put(button("fv_exit_popup", "pay".equals(type) ? "Back to payment" : "Enter the game"));
                status.put("title", "Verified").put("content", "Thank you, it's you.").put("icon", "face_detect_success");
                break;
            case "fail":
                buttons.put(button("exit_game", "Log out"));
                if (uid != null && PENDING.containsKey(uid)) {
                    buttons.put(button("face_detect", "Try again").put("order_no", PENDING.get(uid)));
                }
                status.put("title", "Not verified").put("content", "The face did not match the card.")
                        .put("icon", "face_detect_fail");
                break;
            case "limit":
                buttons.put(button("exit_game", "Log out"));
                status.put("title", "No more tries").put("content", "Try again tomorrow.").put("icon", "face_detect");
                break;
            case "maintain":
                buttons.put(button("exit_game", "Quit"));
                status.put("title", "Service down").put("content", "Face verification is being serviced.")
                        .put("icon", "face_detect_maintain");
                break;
            default:
                return GameServer.fail(10002, "unknown status: " + key);
        }
        return GameServer.ok(status.put("buttons", buttons));
    }

    /** facedetector/index: the arguments for the face SDK, for an open order of the uid sent. */
    private static Object faceArgs(GameServer.Call call) throws Exception {
        String order = call.param("orderNo");
        String uid = call.param("uid");
        if (!uid.equals(ORDERS.get(order))) {
            return GameServer.fail(301, "No such order for this user.");
        }
        if (VERIFIED.contains(order)) {
            return new JSONObject().put("code", 201).put("message", "verified already")
                    .put("result", new JSONObject().put("isSuccess", 1));
        }
        String app = call.param("appid");
        return GameServer.ok(new JSONObject().put("faceId", Init.hex("face:" + order + call.param("time")))
                .put("agreementNo", order).put("openApiAppId", "IDA" + app).put("openApiAppVersion", "1.0.0")
                .put("openApiNonce", Init.hex("nonce:" + call.param("time"))).put("openApiUserId", uid)
                .put("openApiSign", Init.hex("sign:" + app + order + uid)).put("verifyMode", "GRADE")
                .put("keyLicence", Init.hex("licence:" + app)));
    }

    /** facedetector/api-check (createOrder): a new order for the uid and the alliance sent (as "validity"). */
    private static Object faceOrder(GameServer.Call call) throws Exception {
        String uid = call.param("uid");
        String alliance = call.param("validity");
        if (uid.isEmpty() || call.param("appid").isEmpty() || call.param("sign").isEmpty()) {
            return GameServer.fail(411, "uid, appid and sign are required");
        }
        String order = "FV" + Init.hex("order:" + uid + alliance + System.nanoTime()).substring(0, 16);
        ORDERS.put(order, uid);
        return GameServer.ok(new JSONObject().put("orderNo", order).put("isSuccess", 0).put("desc", "alliance " + alliance))
                .put("message", "Order for user " + uid + " of alliance " + alliance);
    }

    /** facedetector/index-result: 201 confirms a pass (similarity 70 or more), 200 books a failure. */
    private static Object faceResult(GameServer.Call call) throws Exception {
        String order = call.param("orderNo");
        String uid = call.param("uid");
        if (!uid.equals(ORDERS.get(order))) {
            return GameServer.fail(301, "No such order for this user.");
        }
        double similarity = Double.parseDouble("0" + call.param("similarity"));
        if ("1".equals(call.param("isSuccess")) && similarity >= 70) {
            VERIFIED.add(order);
            FACED.add(uid);
            PENDING.remove(uid);
            return new JSONObject().put("code", 201).put("message", "verified").put("result", new JSONObject()
                    .put("orderNo", order).put("similarity", similarity));
        }
        return GameServer.ok(new JSONObject().put("orderNo", order).put("error", call.param("error_code")));
    }

    //
    // Video editing: the ffmpeg library
    //

    private static byte[] library(String type) {
        return ("ffmpeg library built for abi type " + type + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * abiLoad-get: checks the request's sign, then names the library of the abi type with its md5,
     * as an upgrade unless the client holds that md5. The answer's sign would have to be made with
     * the private key behind the client's public key, which this stand-in doesn't have: it signs
     * with a key of its own, so the client must refuse it.
     */
    private static Object ffmpegCheck(GameServer.Call call) throws Exception {
        Map<String, String> params = new TreeMap<>(call.params);
        String sign = params.remove("sign");
        String time = params.remove("time");
        StringBuilder plain = new StringBuilder(call.path.toLowerCase()).append('&').append(time)
                .append('&').append(FFMPEG_SECRET);
        for (Map.Entry<String, String> e : params.entrySet()) {
            plain.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        if (sign == null || !sign.equals(md5(plain.toString().getBytes(StandardCharsets.UTF_8)))) {
            return GameServer.fail(403, "bad sign");
        }
        String type = call.param("type");
        if (!type.matches("[1-4]")) {
            return GameServer.fail(10002, "no library for abi type " + type);
        }
        String md5 = md5(library(type));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPrivate());
        return GameServer.ok(new JSONObject().put("md5", md5).put("isUpgrade", md5.equals(call.param("md5")) ? 0 : 1)
                .put("url", "https://sdk-api.example/openapiv2/abiLoad-file.html?type=" + type)
                .put("time", time).put("sign", Base64.getEncoder().encodeToString(
                        rsa.doFinal(md5.getBytes(StandardCharsets.UTF_8)))));
    }
}
