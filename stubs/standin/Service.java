/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * cloud archive, achievements, friendship and game charts. Archives, achievements and charts
 * take the SDK's security body (an AES key and iv sealed with the service's RSA public key, and
 * the JSON encrypted with them); archive answers come back encrypted with the same key and signed
 * with the private key. What a save, follow or update sends is kept, per game and user, in maps.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Service {
    private static final String KEYS = "standin.service.keys";
    /** The achievements of every game: id, name, steps to complete, hidden. */
    private static final Object[][] ACHIEVEMENTS = {{"first-win", "First win", 1, 0},
            {"collector", "Collector", 100, 0}, {"explorer", "Explorer", 10, 1}};
    /** The rankings of every game: id, name. */
    private static final String[][] RANKINGS = {{"level", "Level"}, {"power", "Power"}};
    /** Followers are sent in pages of this size. */
    private static final int PAGE = 10;

    /** Archives by game and uid, by index. */
    private static final Map<String, TreeMap<Integer, JSONObject>> ARCHIVES = new ConcurrentHashMap<>();
    /** Achievement progress by game, by server/role/uid, by achievement id. */
    private static final Map<String, Map<String, Map<String, JSONObject>>> ROLES = new ConcurrentHashMap<>();
    /** Chart entries by game and ranking, by server/role. */
    private static final Map<String, Map<String, JSONObject>> CHARTS = new ConcurrentHashMap<>();
    /** Whom each uid follows, with the time it began. */
    private static final Map<String, Map<String, Long>> FOLLOWS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> INVITES = new ConcurrentHashMap<>();

    private Service() {
    }

    static void register() {
        GameServer.on("/archive/api/save", call -> archive(call, "save"));
        GameServer.on("/archive/api/get", call -> archive(call, "get"));
        GameServer.on("/archive/api/list", call -> archive(call, "list"));
        GameServer.on("/achievement/initialize", Service::initRole);
        GameServer.on("/achievement/list", Service::achievements);
        GameServer.on("/achievement/grow-steps", call -> step(call, "add"));
        GameServer.on("/achievement/make-steps", call -> step(call, "set"));
        GameServer.on("/achievement/reach", call -> step(call, "max"));
        GameServer.on("/ranking/list", Service::rankings);
        GameServer.on("/ranking/update", Service::updateRank);
        GameServer.on("/ranking/range", call -> chart(call, false));
        GameServer.on("/ranking/around", call -> chart(call, true));
        String[] lists = {"following", "follower", "list", "blackList"};
        for (int i = 0; i < lists.length; i++) {
            final int type = i;
            GameServer.on("/openapiv2/friend-" + lists[i] + ".html", call -> friends(call, type));
        }
        GameServer.on("/openapiv2/friend-follow.html", Service::follow);
        GameServer.on("/openapiv2/friend-unfollow.html", Service::unfollow);
        GameServer.on("/openapiv2/friend-search.html", Service::search);
        GameServer.on("/openapiv2/friend-invite.html", Service::invite);
    }

    /** The service's public key, as a game gets it to init the archive, achievement and chart SDKs. */
    public static String publicKey() throws Exception {
        return keys()[0];
    }

    /** The uid the stand-in gives the user of a login state. */
    public static String uid(String state) {
        return Init.uid(state);
    }

    /** Made once per JVM and kept in a system property, since each sandbox loads this class anew. */
    private static synchronized String[] keys() throws Exception {
        if (System.getProperty(KEYS) == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            System.setProperty(KEYS, b64(pair.getPublic().getEncoded()) + ":" + b64(pair.getPrivate().getEncoded()));
        }
        return System.getProperty(KEYS).split(":");
    }

    private static PrivateKey privateKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(unb64(keys()[1])));
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** The AES cipher of a request's sealed key and iv. */
    private static Cipher aes(GameServer.Call call, int mode) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey());
        byte[] key = rsa.doFinal(unb64(call.param("es")));
        byte[] iv = rsa.doFinal(unb64(call.param("eiv")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes;
    }

    /** The JSON of a security body, or null when it can't be opened with the service's key. */
    private static JSONObject open(GameServer.Call call) {
        try {
            byte[] clear = aes(call, Cipher.DECRYPT_MODE).doFinal(unb64(call.param("data")));
            return new JSONObject(new String(clear, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** An archive answer: code 100 and the result encrypted with the request's key, signed. */
    private static JSONObject sealed(GameServer.Call call, JSONObject result) throws Exception {
        String data = b64(aes(call, Cipher.ENCRYPT_MODE).doFinal(result.toString().getBytes(StandardCharsets.UTF_8)));
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(privateKey());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("code", 100).put("message", "success").put("data", data)
                .put("sign", b64(signature.sign()));
    }

    /** CloudArchiveNetwork: save, get and list the user's archives of the game. */
    private static Object archive(GameServer.Call call, String action) throws Exception {
        JSONObject json = open(call);
        if (json == null) {
            return GameServer.fail(101, "security body can't be read");
        }
        String uid = json.optString("uid");
        if (uid.isEmpty() || json.optString("state").isEmpty()) {
            return GameServer.fail(102, "not logged in");
        }
        TreeMap<Integer, JSONObject> slots = ARCHIVES.computeIfAbsent(call.param("gamekey") + "/" + uid,
                k -> new TreeMap<>());
        synchronized (slots) {
            if ("list".equals(action)) {
                JSONArray list = new JSONArray();
                for (JSONObject slot : slots.values()) {
                    list.put(new JSONObject().put("index", slot.getInt("index")).put("title", slot.getString("title"))
                            .put("updateTime", slot.getLong("updateTime")));
                }
                return sealed(call, new JSONObject().put("list", list));
            }
            int index = json.optInt("index", -1);
            if ("get".equals(action)) {
                JSONObject slot = slots.get(index);
                return slot == null ? GameServer.fail(104, "no archive at index " + index) : sealed(call, slot);
            }
            if (index < 0 || json.optString("title").isEmpty() || json.optString("data").isEmpty()) {
                return GameServer.fail(103, "index, title and data are required");
            }
            JSONObject slot = new JSONObject().put("index", index).put("title", json.getString("title"))
                    .put("data", json.getString("data")).put("updateTime", now());
            slots.put(index, slot);
            return sealed(call, new JSONObject().put("index", index).put("updateTime", slot.getLong("updateTime")));
        }
    }

    private static Map<String, Map<String, JSONObject>> roles(GameServer.Call call) {
        return ROLES.computeIfAbsent(call.param("gamekey"), k -> new ConcurrentHashMap<>());
    }

    private static String role(JSONObject json) {
        return json.optString("server_id") + "/" + json.optString("role_id") + "/" + json.optString("uid");
    }

    /** Achievement initialize: registers the role; code 126 when it already was. */
    private static Object initRole(GameServer.Call call) throws Exception {
        JSONObject json = open(call);
        if (json == null || json.optString("role_id").isEmpty() || json.optString("state").isEmpty()) {
            return GameServer.fail(400, "role and login are required");
        }
        boolean known = roles(call).putIfAbsent(role(json), new ConcurrentHashMap<>()) != null;
        return new JSONObject().put("code", known ? 126 : 200)
                .put("message", known ? "role already initialized" : "success")
                .put("result", new JSONObject().put("role_id", json.getString("role_id")));
    }

    /** How many roles of the game have completed the achievement, out of all. */
    private static JSONObject rarity(GameServer.Call call, String id) throws Exception {
        int completed = 0;
        for (Map<String, JSONObject> progress : roles(call).values()) {
            JSONObject one = progress.get(id);
            completed += one != null && one.getLong("complete_time") != 0 ? 1 : 0;
        }
        return new JSONObject().put("count_all", roles(call).size()).put("count_completed", completed);
    }

    /** Achievement list: the game's achievements, with the role's progress when a role is sent. */
    private static Object achievements(GameServer.Call call) throws Exception {
        JSONObject json = open(call);
        if (json == null) {
            return GameServer.fail(400, "security body can't be read");
        }
        Map<String, JSONObject> progress = null;
        if (!json.optString("role_id").isEmpty()) {
            progress = roles(call).get(role(json));
            if (progress == null) {
                return GameServer.fail(404, "role not initialized");
            }
        }
        JSONArray list = new JSONArray();
        for (Object[] a : ACHIEVEMENTS) {
            JSONObject item = new JSONObject().put("achievement_id", a[0]).put("achievement_name", a[1])
                    .put("target_step", a[2]).put("is_hide", a[3]).put("achievement_rarity", rarity(call, (String) a[0]));
            if (progress != null) {
                JSONObject mine = progress.get((String) a[0]);
                item.put("user_achievement", mine != null ? mine
                        : new JSONObject().put("step", 0).put("complete_time", 0));
            }
            list.put(item);
        }
        return GameServer.ok(new JSONObject().put("list", list));
    }

    /** grow-steps adds the step, make-steps sets it, reach keeps the larger; done at the target. */
    private static Object step(GameServer.Call call, String mode) throws Exception {
        JSONObject json = open(call);
        if (json == null) {
            return GameServer.fail(400, "security body can't be read");
        }
        Map<String, JSONObject> progress = roles(call).get(role(json));
        if (progress == null) {
            return GameServer.fail(404, "role not initialized");
        }
        String id = json.optString("achievement_id");
        Object[] achievement = null;
        for (Object[] a : ACHIEVEMENTS) {
            achievement = a[0].equals(id) ? a : achievement;
        }
        if (achievement == null) {
            return GameServer.fail(404, "no such achievement: " + id);
        }
        synchronized (progress) {
            JSONObject mine = progress.getOrDefault(id, new JSONObject().put("step", 0).put("complete_time", 0));
            int prev = mine.getInt("step");
            int value = json.optInt("step");
            int step = "add".equals(mode) ? prev + value : "set".equals(mode) ? value : Math.max(prev, value);
            mine.put("step", step);
            if (mine.getLong("complete_time") == 0 && step >= (Integer) achievement[2]) {
                mine.put("complete_time", now());
            }
            progress.put(id, mine);
            return GameServer.ok(new JSONObject().put("user_achievement", mine)
                    .put("achievement_rarity", rarity(call, id)));
        }
    }

    private static String rankingName(String id) {
        for (String[] r : RANKINGS) {
            if (r[0].equals(id)) {
                return r[1];
            }
        }
        return null;
    }

    /** Ranking list: the game's rankings. */
    private static Object rankings(GameServer.Call call) throws Exception {
        JSONObject json = open(call);
        if (json == null || json.optString("state").isEmpty()) {
            return GameServer.fail(400, "login is required");
        }
        JSONArray list = new JSONArray();
        for (String[] r : RANKINGS) {
            list.put(new JSONObject().put("ranking_id", r[0]).put("ranking_name", r[1]));
        }
        return GameServer.ok(new JSONObject().put("list", list));
    }

    /** Ranking update: the role's score, name and avatar replace what it had in the ranking. */
    private static Object updateRank(GameServer.Call call) throws Exception {
        JSONObject json = open(call);
        if (json == null || json.optString("uid").isEmpty() || json.optString("role_id").isEmpty()) {
            return GameServer.fail(400, "role and login are required");
        }
        String ranking = json.optString("ranking_id");
        if (rankingName(ranking) == null) {
            return GameServer.fail(404, "no such ranking: " + ranking);
        }
        JSONObject entry = new JSONObject().put("server_id", json.optInt("server_id")).put("uid", json.getString("uid"))
                .put("role_id", json.getString("role_id")).put("role_name", json.optString("role_name"))
                .put("role_avatar", json.optString("role_avatar")).put("score", json.optDouble("score", 0))
                .put("time", System.nanoTime());
        CHARTS.computeIfAbsent(call.param("gamekey") + "/" + ranking, k -> new ConcurrentHashMap<>())
                .put(entry.getInt("server_id") + "/" + entry.getString("role_id"), entry);
        return GameServer.ok(new JSONObject().put("ranking_id", ranking).put("role_id", entry.getString("role_id")));
    }

    /** Ranking range (ranks start to stop) or around (ahead and aback of the role) on its server. */
    private static Object chart(GameServer.Call call, boolean around) throws Exception {
        JSONObject json = open(call);
        if (json == null || json.optString("state").isEmpty()) {
            return GameServer.fail(400, "login is required");
        }
        String ranking = json.optString("ranking_id");
        if (rankingName(ranking) == null) {
            return GameServer.fail(404, "no such ranking: " + ranking);
        }
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject e : CHARTS.getOrDefault(call.param("gamekey") + "/" + ranking, Map.of()).values()) {
            if (e.getInt("server_id") == json.optInt("server_id")) {
                ranked.add(e);
            }
        }
        ranked.sort((a, b) -> a.optDouble("score") != b.optDouble("score")
                ? Double.compare(b.optDouble("score"), a.optDouble("score")) : Long.compare(a.optLong("time"), b.optLong("time")));
        int from = json.optInt("start");
        int to = json.optInt("stop");
        if (around) {
            int rank = 0;
            for (int i = 0; i < ranked.size(); i++) {
                rank = ranked.get(i).getString("role_id").equals(json.optString("role_id")) ? i + 1 : rank;
            }
            if (rank == 0) {
                return GameServer.fail(404, "role not ranked: " + json.optString("role_id"));
            }
            from = rank - Math.max(0, json.optInt("ahead"));
            to = rank + Math.max(0, json.optInt("aback"));
        }
        JSONArray list = new JSONArray();
        for (int rank = Math.max(1, from); rank <= Math.min(to, ranked.size()); rank++) {
            JSONObject e = ranked.get(rank - 1);
            JSONObject item = new JSONObject(e.toString()).put("rank", rank);
            item.remove("time");
            list.put(item);
        }
        return GameServer.ok(new JSONObject().put("ranking_id", ranking).put("list", list));
    }

    private static Map<String, Long> follows(String uid) {
        return FOLLOWS.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
    }

    /** One user as the friend lists show them. */
    private static JSONObject user(String uid, String me) throws Exception {
        return new JSONObject().put("pt_uid", uid).put("nick", "Player " + uid)
                .put("sface", "https://avatar.portal.example/" + uid + "/middle.jpg").put("facetime", now())
                .put("isfriend", follows(uid).containsKey(me) && follows(me).containsKey(uid) ? "1" : "0");
    }

    /** Following, followers (paged), mutual friends and the black list of the user of the state. */
    private static Object friends(GameServer.Call call, int type) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(401, "login is required");
        }
        String me = uid(state);
        List<String> uids = new ArrayList<>();
        if (type == 0 || type == 2) {
            for (String uid : follows(me).keySet()) {
                if (type == 0 || follows(uid).containsKey(me)) {
                    uids.add(uid);
                }
            }
        } else if (type == 1) {
            for (Map.Entry<String, Map<String, Long>> e : FOLLOWS.entrySet()) {
                if (e.getValue().containsKey(me)) {
                    uids.add(e.getKey());
                }
            }
        }
        uids.sort(null);
        int total = uids.size();
        boolean more = false;
        if (type == 1) {
            int page = call.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(call.param("page"))) : 1;
            more = page * PAGE < total;
            uids = uids.subList(Math.min(total, (page - 1) * PAGE), Math.min(total, page * PAGE));
        }
        JSONArray data = new JSONArray();
        for (String uid : uids) {
            JSONObject user = user(uid, me);
            Long since = follows(me).get(uid);
            data.put(since == null ? user : user.put("dateline", since));
        }
        return GameServer.ok(new JSONObject().put("data", data).put("count", total).put("more", more ? 1 : 0));
    }

    /** Follow: the user of the state and each uid sent (comma separated) follow each other. */
    private static Object follow(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String me = state.isEmpty() ? "" : uid(state);
        List<String> uids = new ArrayList<>();
        for (String uid : call.param("uids").split(",")) {
            if (!uid.trim().matches("\\d+") || uid.trim().equals(me)) {
                return GameServer.fail(400, "can't follow '" + uid + "'");
            }
            uids.add(uid.trim());
        }
        if (me.isEmpty()) {
            return GameServer.fail(401, "login is required");
        }
        for (String uid : uids) {
            follows(me).putIfAbsent(uid, now());
            follows(uid).putIfAbsent(me, now());
        }
        return GameServer.ok(new JSONObject().put("uids", new JSONArray(uids)).put("following", follows(me).size()));
    }

    /** Unfollow: the user of the state stops following the uid sent. */
    private static Object unfollow(GameServer.Call call) throws Exception {
        String state = call.param("state");
        if (state.isEmpty()) {
            return GameServer.fail(401, "login is required");
        }
        String uid = call.param("uid");
        if (follows(uid(state)).remove(uid) == null) {
            return GameServer.fail(404, "not following " + uid);
        }
        return GameServer.ok(new JSONObject().put("uid", uid).put("following", follows(uid(state)).size()));
    }

    /** Search: the user of a uid, or the known users whose nick holds the word, with the relation. */
    private static Object search(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String word = call.param("uid").trim();
        if (state.isEmpty() || word.isEmpty()) {
            return GameServer.fail(400, "login and a keyword are required");
        }
        String me = uid(state);
        Map<String, Boolean> found = new LinkedHashMap<>();
        if (word.matches("\\d+")) {
            found.put(word, true);
        } else {
            for (Map.Entry<String, Map<String, Long>> e : FOLLOWS.entrySet()) {
                for (String uid : e.getValue().keySet()) {
                    found.put(uid, true);
                }
                found.put(e.getKey(), true);
            }
        }
        JSONArray result = new JSONArray();
        for (String uid : found.keySet()) {
            JSONObject user = user(uid, me);
            if (word.matches("\\d+") || user.getString("nick").toLowerCase().contains(word.toLowerCase())) {
                int relation = (follows(me).containsKey(uid) ? 1 : 0) + (follows(uid).containsKey(me) ? 2 : 0);
                result.put(user.put("rela", relation));
            }
        }
        return new JSONObject().put("code", 200).put("message", "success").put("result", result);
    }

    /** Invite: the user of the state invites the uid sent to the game. */
    private static Object invite(GameServer.Call call) throws Exception {
        String state = call.param("state");
        String to = call.param("to_uid");
        if (state.isEmpty() || !to.matches("\\d+") || to.equals(uid(state))) {
            return GameServer.fail(400, "can't invite '" + to + "'");
        }
        List<String> invites = INVITES.computeIfAbsent(call.param("game_key") + "/" + to, k -> new ArrayList<>());
        invites.add(uid(state));
        return GameServer.ok(new JSONObject().put("to_uid", to).put("invites", invites.size()));
    }
}
