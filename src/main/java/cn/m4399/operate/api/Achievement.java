package cn.m4399.operate.api;

import cn.m4399.operate.service.ApiAchievement;
import cn.m4399.operate.service.ServiceContext;
import cn.m4399.operate.support.ChainedMap;

import java.util.List;

/**
 * The game helper class for manipulating achievements.
 */
public class Achievement {

    /**
     * Returns the achievements of one role.
     */
    public static void getAchievementList(String gameId, String roleId,
                                          OpeDataListener<List<AchievementDetail>> listener) {
        ApiAchievement.singleton().getRoleAchievement(gameId, roleId, listener);
    }

    public static void getGameAchievement(OpeDataListener<List<AchievementDetail>> listener) {
        // An empty map sends no extra parameters.
        ApiAchievement.singleton().getGameAchievement(new ChainedMap<>(), listener);
    }

    /**
     * Initialization is delegated to initIfNeed for the given game.
     */
    public static void init(String gameId) {
        ServiceContext.singleton.initIfNeed(gameId);
    }

    public static void initRole(String gameId, String roleId, OpeDataListener<Void> listener) {
        ApiAchievement.singleton().initRole(gameId, roleId, listener);
    }

    public static boolean isRoleInit(String gameId, String roleId) {
        return ApiAchievement.singleton().isRoleInit(gameId, roleId);
    }

    /**
     * Decides how an uploaded value is combined with the stored one.
     */
    public enum UpdateMode {
        /**
         * 更新方式：{@code cur} = {@code prev} + {@code delta}
         */
        UPDATE_ADD,
        /**
         * 更新方式：{@code cur} = {@code delta}
         */
        UPDATE_SET,
        /**
         * 更新方式：{@code cur} = Max({@code prev}, {@code delta})
         */
        UPDATE_MAX
    }

    /**
     * Updates achievement function.
     *
     * @param gameId   The game id applying.
     * @param roleId   The role id.
     * @param mode     Parameter: {@link UpdateMode#UPDATE_ADD}.{@link
     *                 UpdateMode#UPDATE_MAX}.{@link UpdateMode#UPDATE_SET}.<br><br/>
     *                 {@link UpdateMode#UPDATE_ADD}: {@code cur} = {@code prev} + {@code
     *                 delta}<br><br/>
     *                 {@link UpdateMode#UPDATE_MAX}: {@code cur} = Max({@code prev},
     *                 {@code delta})<br><br/>
     *                 {@link UpdateMode#UPDATE_SET}: {@code cur} = {@code delta}
     * @param id       The achievement id.
     * @param value    The upload value.
     * @param listener Result callback.
     */
    public static void updateAchievement(String gameId, String roleId, UpdateMode mode, String id,
                                         int value, OpeDataListener<Void> listener) {
        // A null mode matches no branch, so nothing is sent and the listener is never called.
        if (mode == UpdateMode.UPDATE_ADD) {
            ApiAchievement.singleton().add(gameId, roleId, id, value, listener);
        } else if (mode == UpdateMode.UPDATE_SET) {
            ApiAchievement.singleton().set(gameId, roleId, id, value, listener);
        } else if (mode == UpdateMode.UPDATE_MAX) {
            // UPDATE_MAX goes through fulfill.
            ApiAchievement.singleton().fulfill(gameId, roleId, id, value, listener);
        }
    }
}
