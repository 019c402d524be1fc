/*
 * Routes a game's achievement requests for a role to either the personal or the game-wide
 * achievement provider, after shared precondition checks. Each public call first passes valid,
 * which reports any failure to the listener with status 3. buildRawData then packs the role's
 * identifiers into a JSON object under "rawData", and the target endpoint is attached under the
 * POST_URL key before the map goes to a provider. All state lives in the one eagerly created
 * instance and its two providers. ServiceContext must already be initialised, for example through
 * init, before any call other than init can pass validation.
 */
package cn.m4399.operate.service;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.service.achievement.AchievementProvider;
import cn.m4399.operate.service.achievement.PersonalAchievementProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运营平台成就接口
 */
public class ApiAchievement {
    /**
     * Created when the class loads, so both providers exist before the first singleton() call.
     */
    private static final ApiAchievement singleton = new ApiAchievement();
    private final AchievementProvider mAchievementProvider;
    private final PersonalAchievementProvider mPersonalAchievementProvider;
    /**
     * Map key under which each request carries its endpoint; the set, fulfill, add, list and
     * initialize requests differ mainly in the value stored here.
     */
    private static final String POST_URL = "post_url";
    private static final String GROW_STEPS_URL = "https://archive.example/achievement/grow-steps";
    private static final String REACH_URL = "https://archive.example/achievement/reach";
    private static final String MAKE_STEPS_URL = "https://archive.example/achievement/make-steps";
    private static final String INITIALIZE_URL = "https://archive.example/achievement/initialize";
    private static final String LIST_URL = "https://archive.example/achievement/list";

    private ApiAchievement() {
        mAchievementProvider = new AchievementProvider();
        mPersonalAchievementProvider = new PersonalAchievementProvider();
    }

    /**
     * The first argument is written as server_id, and the public callers pass the game ID there.
     * For gameId "g1", roleId "r2", id "a3" and step 5, the map holds rawData {server_id:"g1",
     * role_id:"r2", achievement_id:"a3", step:5}. If a put throws, the exception is dropped and
     * the map is returned without rawData.
     */
    private ChainedMap<String, Object> buildRawData(String serverId, String roleId, String id, int step) {
        ChainedMap<String, Object> map = new ChainedMap<>();
        try {
            map.put("rawData", new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("achievement_id", id)
                    .put("step", step));
        } catch (JSONException ignored) {
        }

        return map;
    }

    public static ApiAchievement singleton() {
        return singleton;
    }

    /**
     * 初始化服务
     * <p>提供开发者一个可选的手动初始化位置，便于开发者上报必须的数据到服务器。</p>
     *
     * @param gameId 在运营平台注册的游戏 ID
     */
    public void init(String gameId) {
        ServiceContext.singleton.initIfNeed(gameId);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: null listener, SDK
     * initialisation, empty string arguments, service initialisation, then user validity. A null
     * listener is only logged, since there is nothing to notify. Every reported failure uses
     * status 3 and a null result. Calling with no string arguments skips only the emptiness check.
     */
    private <T> boolean valid(OpeDataListener<T> listener, String... args) {
        if (listener == null) {
            Log.e(OperateProvider.SDK_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!ApiInitialize.finished()) {
            listener.onFinished(3,
                    OperateProvider.SDK_NAME + " not initialized", null);
            return false;
        }

        if (args != null && args.length > 0) {
            for (String p : args) {
                if (TextUtils.isEmpty(p)) {
                    listener.onFinished(
                            3,
                            Res.getString(R.string.m4399_ope_main_empty_no_inited),
                            null);
                    return false;
                }
            }
        }

        if (!ServiceContext.singleton.isInit()) {
            listener.onFinished(3,
                    Res.getString(R.string.m4399_ope_achievement_error_not_init),
                    null);
            return false;
        }

        if (!OperateProvider.get().isUserValid()) {
            listener.onFinished(3,
                    Res.getString(R.string.m4399_ope_user_invalid),
                    null);
            return false;
        }

        return true;
    }


    /**
     * 判断成就服务在用户游戏角色中是否已经初始化
     *
     * @param gameId 游戏 ID
     * @param roleId 角色 ID
     * @return true：已初始化，可已使用成就服务的其它接口。false：未初始化
     */
    public boolean isRoleInit(String gameId, String roleId) {
        // This throwaway listener discards any failure message, so a failed check simply yields
        // false.
        if (valid(new OpeDataListener<Response>() {
            @Override
            public void onFinished(int statusCode, String message, Response response) {
            }
        }, gameId, roleId)) {
            // The key joins the parts without separators; for example "g1" + "r2" + uid "100"
            // gives "g1r2100".
            String key = gameId + roleId + OperateCenter.getInstance().getCurrentAccount().getUid();
            return mPersonalAchievementProvider.isInit(key);
        }
        return false;
    }

    /**
     * 初始化角色的成就
     *
     * @param gameId   角色所属的游戏 ID
     * @param roleId   角色的 ID
     * @param listener 结果的回调通知
     */
    public void initRole(String gameId, String roleId, OpeDataListener<Void> listener) {
        if (valid(listener, gameId, roleId)) {
            // Uses an empty achievement ID and a zero step because initialisation applies to the
            // role, not to one achievement.
            ChainedMap<String, Object> raw = buildRawData(gameId, roleId,
                    "", 0);
            // The private overload runs valid again, with no string arguments, before it attaches
            // the initialize endpoint.
            this.initRole(raw, listener);
        }
    }

    /**
     * 更新自定义成就的步骤值
     *
     * @param gameId        角色所属的游戏 ID
     * @param roleId        角色的 ID
     * @param achievementId 成就的 ID
     * @param value         成就的值
     * @param listener      结果的回调通知
     */
    public void set(String gameId, String roleId, String achievementId, int value, OpeDataListener<Void> listener) {
        // set, fulfill and add build the same payload and use the same update call. Only the
        // endpoint stored under POST_URL tells the server which operation to apply.
        if (valid(listener, gameId, roleId, achievementId)) {
            ChainedMap<String, Object> data = buildRawData(gameId, roleId,
                    achievementId, value).chain(POST_URL, MAKE_STEPS_URL);
            mPersonalAchievementProvider.update(data, listener);
        }
    }

    /**
     * 完成自定义成就
     *
     * @param gameId        角色所属的游戏 ID
     * @param roleId        角色的 ID
     * @param achievementId 成就的 ID
     * @param value         成就的值
     * @param listener      结果的回调通知
     */
    public void fulfill(String gameId, String roleId, String achievementId, int value, OpeDataListener<Void> listener) {
        if (valid(listener, gameId, roleId, achievementId)) {
            ChainedMap<String, Object> data = buildRawData(gameId, roleId,
                    achievementId, value).chain(POST_URL, REACH_URL);
            mPersonalAchievementProvider.update(data, listener);
        }
    }

    /**
     * 提升自定义成就的步骤值
     *
     * @param gameId        角色所属的游戏 ID
     * @param roleId        角色的 ID
     * @param achievementId 成就的 ID
     * @param value         成就的值
     * @param listener      结果的回调通知
     */
    public void add(String gameId, String roleId, String achievementId, int value, OpeDataListener<Void> listener) {
        // Unlike set and fulfill, this does not check achievementId, so an empty ID is still sent.
        if (valid(listener, gameId, roleId)) {
            ChainedMap<String, Object> data = buildRawData(gameId, roleId,
                    achievementId, value).chain(POST_URL, GROW_STEPS_URL);
            mPersonalAchievementProvider.update(data, listener);
        }
    }

    /**
     * 查询角色的成就列表
     *
     * @param gameId   角色所属的游戏 ID
     * @param roleId   角色的 ID
     * @param listener 结果的回调通知
     */
    public void getRoleAchievement(String gameId, String roleId,
                                   OpeDataListener<List<AchievementDetail>> listener) {
        if (valid(listener, gameId, roleId)) {
            // Uses an empty achievement ID and a zero step, so the list request is scoped to the
            // role only.
            ChainedMap<String, Object> raw = buildRawData(gameId, roleId, "", 0);
            raw.put(POST_URL, LIST_URL);
            mPersonalAchievementProvider.get(raw, listener);
        }
    }

    /**
     * 查询所有的成就列表
     *
     * @param map      请求参数
     * @param listener 用于获取成就列表的回调。
     */
    public void getGameAchievement(ChainedMap<String, Object> map,
                                   OpeDataListener<List<AchievementDetail>> listener) {
        if (valid(listener)) {
            // Adds the endpoint key to the caller's own map without checking its other entries.
            // The map goes to the game-wide provider rather than the personal one.
            map.put(POST_URL, LIST_URL);
            mAchievementProvider.get(map, listener);
        }
    }

    private void initRole(ChainedMap<String, Object> raw, OpeDataListener<Void> listener) {
        // Only reachable from the public initRole, which has already validated its arguments, so
        // only the argument-free checks run again here.
        if (valid(listener)) {
            raw.put(POST_URL, INITIALIZE_URL);
            mPersonalAchievementProvider.init(raw, listener);
        }
    }
}
