/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * recharge, delivery of goods, order history and coupons. The pay gateway (one path, its action
 * in "ac") keeps each user's orders, youbi balance and coupons. An order's id is made from the
 * uid, mark and money posted, and a post must carry the signature the SDK makes of them. An order
 * is paid when the gateway debits youbi for it, when a coupon covers it, or when its channel sends
 * the payment notice (notify.html, which tests call in the wallet's place); until then it is
 * processing. A user holds no youbi, no coupons and no VIP level until a test's own call grants
 * them. The pops after login announce, once each, a VIP level granted (until the user reads it),
 * the VIP coupons granted to a VIP and then the other coupons granted, one at a time; with none,
 * they answer code 200 without a result, the code's "nothing new". The pay success page offers
 * the coupons a test offered the user, after an order of the user's, to claim into the user's
 * coupons.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Recharge {
    private static final String GATEWAY = "https://pay.example/v3/netpay/";
    /** The channels the gateway offers each game, by rank: id, name and money allowed. */
    private static final String[][] CHANNELS = {{"77", "Alipay", "1-50000"}, {"54", "WeChat", "1-3000"},
            {"55", "WeChat mini program", "1-3000"}, {"39", "QQ wallet", "1-3000"}, {"0", "Youbi", "1-50000"},
            {"126", "UnionPay", "10-50000"}, {"160", "Game card", "5,10,15,30,50,100"}};
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> COUPONS = new ConcurrentHashMap<>();
    /** Each user's VIP level, and the level whose upgrade notice the user has read. */
    static final Map<String, Integer> LEVELS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> READ = new ConcurrentHashMap<>();
    /** The coupons offered to each user on the pay success page, claimed or not. */
    private static final Map<String, JSONArray> OFFERS = new ConcurrentHashMap<>();

    private Recharge() {
    }

    /** A test's own grant: youbi added to the user's balance. */
    public static void grantYoubi(String uid, int youbi) {
        balance(uid, youbi);
    }

    /** A test's own grant: a coupon taking the quota off a recharge of at least the minimum. */
    public static synchronized void grantCoupon(String uid, int quota, int minRecharge) throws Exception {
        JSONArray coupons = coupons(uid);
        coupons.put(new JSONObject().put("id", uid + "-" + coupons.length()).put("quota", quota)
                .put("min_recharge", minRecharge).put("name", quota + " off from " + minRecharge)
                .put("expire_time", "2030-12-31"));
    }

    /** A test's own grant: a coupon of the VIP's month, announced by the VIP coupon pop. */
    public static synchronized void grantVipCoupon(String uid, int quota, int minRecharge) throws Exception {
        grantCoupon(uid, quota, minRecharge);
        JSONArray coupons = coupons(uid);
        coupons.getJSONObject(coupons.length() - 1).put("vip", true).put("icon_type", 2).put("icon_title", "VIP");
    }

    /** A test's own grant: the user's VIP level, which the upgrade notice announces until read. */
    public static void grantVip(String uid, int level) {
        LEVELS.put(uid, level);
    }

    /** A test's own offer: a coupon the pay success page offers the user to claim. */
    public static synchronized void offerCoupon(String uid, int quota, int minRecharge) throws Exception {
        JSONArray offers = OFFERS.computeIfAbsent(uid, u -> new JSONArray());
        offers.put(new JSONObject().put("id", "offer-" + uid + "-" + offers.length()).put("quota", quota)
                .put("min_recharge", minRecharge).put("name", quota + " off from " + minRecharge)
                .put("expire_time", "2030-12-31"));
    }

    static void register() {
        // The config asked with func=pay is the pay section; other asks go on to the config before.
        final GameServer.Endpoint[] conf = new GameServer.Endpoint[1];
        conf[0] = GameServer.on("/openapiv2/conf.html",
                call -> "pay".equals(call.param("func")) ? payConf(call) : conf[0].answer(call));
        GameServer.on("/v3/netpay/sdk.html", Recharge::gateway);
        GameServer.on("/v3/netpay/ministat", Recharge::miniStat);
        GameServer.on("/v3/netpay/notify.html", Recharge::notice);
        GameServer.on("/openapiv2/pay-index.html", Recharge::simulate);
        GameServer.on("/openapiv2/pay-info.html", Recharge::payInfo);
        GameServer.on("/openapiv2/pay-tips.html", Recharge::tips);
        GameServer.on("/openapiv2/pay-followUp.html", Recharge::followUp);
        GameServer.on("/openapiv2/gbcoupon-detail.html", Recharge::claim);
        GameServer.on("/openapiv2/boxVip-notice.html", Recharge::vipNotice);
        GameServer.on("/openapiv2/boxVip-read.html", Recharge::vipRead);
        GameServer.on("/openapiv2/gbcoupon-vipNew.html", call -> newCoupons(call, true));
        GameServer.on("/openapiv2/gbcoupon-getNew.html", call -> newCoupons(call, false));
        // VipUpgradeProvider, on the pay success page: when to look for a VIP notice, in seconds.
        Init.label("sdk_pay_vip_notice", call -> GameServer.ok(new JSONObject().put("cycle", "60,300")));
    }

    private static JSONObject device(GameServer.Call call) throws Exception {
        String raw = call.param("device");
        JSONObject device = new JSONObject(raw.isEmpty() ? "{}" : raw);
        return device.optString("GAME_KEY").isEmpty() ? null : device;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String union(String gameKey) throws Exception {
        return md5("union:" + gameKey).substring(0, 16);
    }

    /** The signature the SDK puts on an order: its fields in a fixed order, Base64, MD5. */
    private static String sign(String union, String channel, int money, String mark, String uid, String name,
                               String token) throws Exception {
        String plain = union + channel + money + mark + uid + URLEncoder.encode(name, "UTF-8") + token;
        return md5(Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8))).substring(8, 24);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject stat(String stat, String msg) throws Exception {
        return new JSONObject().put("stat", stat).put("msg", msg);
    }

    private static String channelName(String id) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(id)) {
                return channel[1];
            }
        }
        return null;
    }

    /** PayConfig: the game's pay settings, named after its game key. */
    private static Object payConf(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        if (d == null) {
            return GameServer.fail(10002, "unknown game key");
        }
        String union = union(d.optString("GAME_KEY"));
        return GameServer.ok(new JSONObject().put("pay", new JSONObject().put("game_union", union)
                .put("currency_name", "coins").put("currency_rate", 10).put("pay_order_lifetime", 48)
                .put("customer_tel", "400-" + union.substring(0, 4)).put("customer_qq", "8" + d.optString("GAME_KEY"))
                .put("common_problem_url", GATEWAY + "faq.html?game_union=" + union)
                .put("coupon_select_url", GATEWAY + "coupon-select.html?game_union=" + union)
                .put("virtual_recharge_switch", 0)));
    }

    private static Object gateway(GameServer.Call call) throws Exception {
        String ac = call.param("ac");
        if ("payconfig".equals(ac)) {
            return channels(call);
        } else if ("display".equals(ac)) {
            return display(call.param("porder"));
        } else if (call.param("uid").isEmpty() || call.param("token").isEmpty()) {
            return stat("error", "log in to pay");
        }
        switch (ac) {
            case "amount":
                return stat("success", "").put("amount", new JSONObject()
                        .put("u_avallable_amount", balance(call.param("uid"), 0)));
            case "coupon_list":
                return couponList(call);
            case "coupon_lock":
            case "coupon_unlock":
                return lock(call, "coupon_lock".equals(ac));
            case "api":
            case "exchange":
            case "coupon":
            case "chinaums":
                return order(call, ac);
            default:
                return stat("error", "unknown action " + ac);
        }
    }

    /** PayCon: every channel with its money and rank, for a game union. */
    private static Object channels(GameServer.Call call) throws Exception {
        String union = call.param("game_union");
        if (union.isEmpty()) {
            return stat("error", "unknown game union");
        }
        JSONObject list = new JSONObject();
        for (int i = 0; i < CHANNELS.length; i++) {
            String[] ch = CHANNELS[i];
            list.put(ch[0], new JSONObject().put("sdk_name", ch[1]).put("sdk_allow_money", ch[2])
                    .put("sdk_hand_money", "6,30,68,128").put("sdk_rank", i + 1).put("stat", 1)
                    .put("sdk_finish_time", 6).put("ico_url", GATEWAY + "icon/" + ch[0] + ".png")
                    .put("intro", ch[1] + " of " + union));
        }
        return stat("success", "").put("pay_config", list).put("perm_num", 3);
    }

    /** The user's youbi after adding the change, or null if that would go below zero. */
    private static synchronized Integer balance(String uid, int change) {
        int balance = BALANCES.getOrDefault(uid, 0) + change;
        if (balance < 0) {
            return null;
        }
        BALANCES.put(uid, balance);
        return balance;
    }

    private static JSONArray coupons(String uid) {
        return COUPONS.computeIfAbsent(uid, u -> new JSONArray());
    }

    private static JSONObject coupon(String uid, String id) throws Exception {
        JSONArray coupons = coupons(uid);
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).optString("id").equals(id)) {
                return coupons.getJSONObject(i);
            }
        }
        return null;
    }

    /** CouponModel: the unused coupons, usable when the money reaches them and no order holds them. */
    private static Object couponList(GameServer.Call call) throws Exception {
        int money = number(call.param("money"));
        JSONArray list = new JSONArray();
        JSONArray coupons = coupons(call.param("uid"));
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.optBoolean("used")) {
                boolean usable = money >= c.optInt("min_recharge") && c.optString("locked").isEmpty();
                list.put(new JSONObject(c.toString()).put("useable", usable ? 1 : 0));
            }
        }
        return stat("success", "").put("list", list);
    }

    /** CouponEntity.use / unlockIfNeed: holds a coupon for the order of a mark, or lets it go. */
    private static Object lock(GameServer.Call call, boolean lock) throws Exception {
        String mark = call.param("mark");
        JSONObject coupon = coupon(call.param("uid"), call.param("coupon_id"));
        synchronized (Recharge.class) {
            if (coupon == null || coupon.optBoolean("used")) {
                return stat("error", "no such coupon: " + call.param("coupon_id"));
            } else if (!lock) {
                if (mark.equals(coupon.optString("locked"))) {
                    coupon.remove("locked");
                }
                return stat("success", "");
            } else if (number(call.param("money")) < coupon.optInt("min_recharge")) {
                return stat("error", "the coupon needs a recharge of " + coupon.optInt("min_recharge"));
            } else if (!coupon.optString("locked", mark).equals(mark)) {
                return stat("error", "the coupon is held by another order");
            }
            coupon.put("locked", mark);
            return stat("success", "").put("mark", mark);
        }
    }

    private static void paid(JSONObject order) throws Exception {
        order.put("status", 0);
        JSONObject coupon = coupon(order.optString("uid"), order.optString("coupon_id"));
        if (coupon != null) {
            coupon.put("used", true).remove("locked");
        }
    }

    /** OrderPoster: the order of the uid, mark and money signed, answered in its channel's form. */
    private static Object order(GameServer.Call call, String ac) throws Exception {
        String uid = call.param("uid");
        String mark = call.param("mark");
        String channel = call.param("pay_type");
        int money = number(call.param("pay_money"));
        if (!sign(call.param("game_union"), channel, money, mark, uid, call.param("uname"), call.param("token"))
                .equals(call.param("sdk_sign"))) {
            return stat("error", "the order's signature does not match");
        } else if (channelName(channel) == null || money < 0) {
            return stat("error", "channel " + channel + " can't take " + money);
        }
        String payId = md5(uid + "|" + mark + "|" + money).substring(0, 24);
        JSONObject old = ORDERS.get(payId);
        if (old != null && old.optInt("status") == 0) {
            return stat("mark_repeat", "order " + payId + " of mark " + mark + " is paid already");
        }
        String couponId = call.param("coupon_id");
        JSONObject coupon = coupon(uid, couponId);
        if (!couponId.isEmpty() && (coupon == null || !mark.equals(coupon.optString("locked")))) {
            return stat("error", "coupon " + couponId + " is not held for mark " + mark);
        }
        JSONObject order = new JSONObject().put("uid", uid).put("mark", mark).put("money", money)
                .put("channel", channel).put("coupon_id", couponId).put("status", 2);
        JSONObject answer = stat("success", "").put("order", payId);
        if ("exchange".equals(ac)) {
            Integer left = balance(uid, -money);
            if (left == null) {
                return stat("error", "youbi balance " + balance(uid, 0) + " is below " + money);
            }
            paid(order);
            answer.put("ordernum", payId).put("order_stat", "1").put("balance", left);
        } else if ("coupon".equals(ac)) {
            if (coupon == null || coupon.optInt("quota") < number(call.param("use_money"))) {
                return stat("error", "the coupon does not cover " + call.param("use_money"));
            }
            paid(order);
        } else if ("77".equals(channel)) {
            String params = "out_trade_no=\"" + payId + "\"&subject=\"" + call.param("subject")
                    + "\"&total_fee=\"" + money + "\"&notify_url=\"" + GATEWAY + "notify.html\"";
            answer.put("params", params).put("sign", md5(params));
        }
        ORDERS.put(payId, order);
        String url = "chinaums".equals(ac) ? "weixin://dl/business/?porder=" + payId
                : "39".equals(channel) ? "mqqapi://forward/url?porder=" + payId
                : GATEWAY + "pay.html?porder=" + payId + "&channel=" + channel;
        return answer.put("url", url);
    }

    /** The payment notice of a channel: the order is paid when the sum paid is its money. */
    private static Object notice(GameServer.Call call) throws Exception {
        JSONObject order = ORDERS.get(call.param("porder"));
        if (order == null || order.optInt("money") != number(call.param("total_fee"))) {
            return "fail";
        }
        paid(order);
        return "success";
    }

    /** Rule (inquire): the state of an order. */
    private static Object display(String payId) throws Exception {
        JSONObject order = ORDERS.get(payId);
        if (order == null) {
            return stat("error", "no order " + payId);
        }
        boolean paid = order.optInt("status") == 0;
        return stat("success", paid ? "" : "waiting for " + channelName(order.optString("channel")))
                .put("upstat", paid ? 1 : 0).put("order_stat", paid ? "1" : "0")
                .put("mark", order.optString("mark")).put("money", order.optInt("money"));
    }

    /** InquiryMp: "1" for a paid order, "0" for one still waiting. */
    private static Object miniStat(GameServer.Call call) throws Exception {
        JSONObject order = ORDERS.get(call.param("porder"));
        return order != null && order.optInt("status") == 0 ? "1" : "0";
    }

    /** The user of the state sent, or null if the token isn't that user's. */
    private static JSONObject user(GameServer.Call call, JSONObject device) throws Exception {
        String state = call.param("state");
        JSONObject user = Init.user(state, device.optString("UID"), "");
        boolean token = !call.params.containsKey("token") || user.optString("access_token").equals(call.param("token"));
        return state.isEmpty() || !token ? null : user;
    }

    /** PaySimulation: the dry run of an order, signed as the SDK signs it for Alipay. */
    private static Object simulate(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        JSONObject user = d == null ? null : user(call, d);
        if (user == null) {
            return GameServer.fail(607, "login expired, please log in again");
        }
        int money = number(call.param("pay_money"));
        String mark = call.param("mark");
        if (!sign(union(d.optString("GAME_KEY")), "77", money, mark, user.optString("uid"),
                user.optString("username"), call.param("token")).equals(call.param("sdk_sign"))) {
            return GameServer.fail(10003, "the order's signature does not match");
        }
        return GameServer.ok(new JSONObject().put("yun_game", 0).put("uid", user.optString("uid"))
                .put("mark", mark).put("pay_money", money));
    }

    /** PayInfoModel: the best coupon for the money and the VIP level; no VIP block is shown. */
    private static Object payInfo(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        JSONObject user = d == null ? null : user(call, d);
        if (user == null) {
            return GameServer.fail(607, "login expired, please log in again");
        }
        int money = number(call.param("money"));
        JSONObject best = null;
        JSONArray coupons = coupons(user.optString("uid"));
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.optBoolean("used") && money >= c.optInt("min_recharge")
                    && (best == null || c.optInt("quota") > best.optInt("quota"))) {
                best = c;
            }
        }
        return GameServer.ok(new JSONObject().put("best", best == null ? null : new JSONObject(best.toString())
                .put("useable", 1)).put("vipLevel", String.valueOf(LEVELS.getOrDefault(user.optString("uid"), 0)))
                .put("vipInfo", new JSONObject().put("show", 0)));
    }

    /** PayTipsProvider: the detail and tips for a channel and pay status. */
    private static Object tips(GameServer.Call call) throws Exception {
        String name = channelName(call.param("channel_id"));
        int status = number(call.param("status"));
        if (name == null) {
            return GameServer.fail(10004, "unknown channel " + call.param("channel_id"));
        }
        String detail = status == 0 ? "Paid with " + name : status == 2 ? name + " is confirming the payment"
                : "Not paid with " + name;
        JSONArray tips = new JSONArray().put(status == 0 ? "The goods arrive in the game shortly"
                : "Check the order in the pay history of " + name);
        if (status == 3) {
            tips.put("Make sure " + name + " can pay the sum");
        }
        return GameServer.ok(new JSONObject().put("detail", detail).put("tips", tips));
    }

    /** Code 200 without a result: nothing new for the user. */
    private static JSONObject none(String message) throws Exception {
        return new JSONObject().put("code", 200).put("message", message);
    }

    private static JSONObject loginExpired() throws Exception {
        return GameServer.fail(607, "login expired, please log in again");
    }

    /**
     * PaySuccessModel: after an order of the user, the coupons offered to claim, if any (the
     * wallet's own word that it paid comes to the SDK, not always to this gateway).
     */
    private static Object followUp(GameServer.Call call) throws Exception {
        JSONObject d = device(call);
        JSONObject user = d == null ? null : user(call, d);
        if (user == null) {
            return loginExpired();
        }
        String uid = user.optString("uid");
        String mark = call.param("mark");
        boolean ordered = false;
        for (JSONObject order : ORDERS.values()) {
            ordered |= order.optString("uid").equals(uid) && order.optString("mark").equals(mark);
        }
        if (!ordered) {
            return GameServer.fail(10005, "no order of mark " + mark);
        }
        JSONObject answer = new JSONObject().put("mark", mark).put("money", number(call.param("money")));
        JSONArray offers = OFFERS.getOrDefault(uid, new JSONArray());
        JSONArray items = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            boolean claimed = offers.getJSONObject(i).optBoolean("claimed");
            items.put(new JSONObject(offers.getJSONObject(i).toString()).put("button", new JSONObject()
                    .put("name", claimed ? "Use" : "Claim").put("func", claimed ? "exit" : "get_at_sdk")
                    .put("style", claimed ? 1 : 0)));
        }
        return GameServer.ok(items.length() == 0 ? answer : answer.put("coupons", new JSONArray().put(
                new JSONObject().put("title", "Coupons for your recharge of " + answer.optInt("money"))
                        .put("coupons", items))));
    }

    /** PaySuccessProvider.obtain: the offer of the cid becomes one of the user's coupons, once. */
    private static synchronized Object claim(GameServer.Call call) throws Exception {
        if (call.param("state").isEmpty()) {
            return loginExpired();
        }
        String uid = Init.uid(call.param("state"));
        JSONArray offers = OFFERS.getOrDefault(uid, new JSONArray());
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (!offer.optString("id").equals(call.param("cid"))) {
                continue;
            } else if (offer.optBoolean("claimed")) {
                return GameServer.fail(10006, "coupon " + call.param("cid") + " is claimed already");
            }
            offer.put("claimed", true);
            grantCoupon(uid, offer.optInt("quota"), offer.optInt("min_recharge"));
            return GameServer.ok(new JSONObject(offer.toString()))
                    .put("message", "Claimed: " + offer.optString("name"));
        }
        return GameServer.fail(10004, "no coupon " + call.param("cid") + " offered");
    }

    /** VipUpgradeModel: the user's VIP level, until the user read its notice. */
    private static Object vipNotice(GameServer.Call call) throws Exception {
        if (call.param("state").isEmpty()) {
            return loginExpired();
        }
        String uid = Init.uid(call.param("state"));
        int level = LEVELS.getOrDefault(uid, 0);
        if (level <= READ.getOrDefault(uid, 0)) {
            return none("no VIP upgrade");
        }
        JSONArray benefits = new JSONArray();
        for (int i = 1; i <= level; i++) {
            benefits.put(new JSONObject().put("title", "VIP " + i + " benefit")
                    .put("corner_mark", i == level ? "New" : ""));
        }
        return GameServer.ok(new JSONObject().put("title", "VIP " + level).put("tips", "Player " + uid
                + " reached VIP " + level).put("content", benefits).put("button", new JSONObject()
                .put("name", "See benefits").put("url", "https://vip.example/level.html?level=" + level)));
    }

    /** VipUpgradeDialog closed: the user read the notice of the level held now. */
    private static Object vipRead(GameServer.Call call) throws Exception {
        if (call.param("state").isEmpty()) {
            return loginExpired();
        }
        String uid = Init.uid(call.param("state"));
        int level = LEVELS.getOrDefault(uid, 0);
        READ.put(uid, level);
        return GameServer.ok(new JSONObject().put("level", level));
    }

    /**
     * VipCouponModel (vip) and NewCouponModel: the VIP coupons of a VIP, all at once, or the next
     * other coupon, granted and not announced yet; each is announced once.
     */
    private static synchronized Object newCoupons(GameServer.Call call, boolean vip) throws Exception {
        if (call.param("state").isEmpty()) {
            return loginExpired();
        }
        String uid = Init.uid(call.param("state"));
        int level = LEVELS.getOrDefault(uid, 0);
        JSONArray fresh = new JSONArray();
        JSONArray coupons = coupons(uid);
        for (int i = 0; i < coupons.length() && (vip ? level > 0 : fresh.length() == 0); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (!c.optBoolean("used") && !c.optBoolean("announced") && c.optBoolean("vip") == vip) {
                c.put("announced", true);
                fresh.put(new JSONObject(c.toString()).put("desc", "For a recharge of " + c.optInt("min_recharge")
                        + " or more, until " + c.optString("expire_time")));
            }
        }
        if (fresh.length() == 0) {
            return none("no new coupon");
        }
        JSONObject config = new JSONObject().put("title", vip ? "Coupons of your VIP " + level : "A new coupon")
                .put("btn_ok", new JSONObject().put("name", "Got it").put("func", "close_get"))
                .put("btn_x", new JSONObject());
        return GameServer.ok(vip ? new JSONObject().put("coupons", fresh).put("config", config)
                : fresh.getJSONObject(0).put("type", 1).put("config", config));
    }
}
