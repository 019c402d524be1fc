/*
 * Calls the achievement list, the chart list and a follow at each stage, and compares one summary
 * string per stage, so the three assertions must run in this order within one process. answers()
 * waits a fixed 300 ms after the calls, because a follow that never answers gives no callback to
 * wait for. Its done flag then shows whether it answered in that window.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.api.Achievement;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.Friendship;
import cn.m4399.operate.api.GameChart;
import cn.m4399.operate.service.Game.Reply;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The services' refusals in the order a game meets them: before the SDK's init, before the
 * service's own init, and after a logout. One test: the SDK's init can't be undone in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusalTest {
    /** The code and message of the achievement list and the chart list, and whether friendship answered. */
    private static String answers() {
        Reply<List<AchievementDetail>> achievements = new Reply<>();
        Achievement.getGameAchievement(achievements);
        Reply<List<ChartDescriptor>> charts = new Reply<>();
        GameChart.getGameChart(charts);
        // The chart reply is already done, with empty data, right after the call, so refusals here
        // come back before any wait.
        assertTrue(charts.done && charts.data.isEmpty());
        Reply<Void> follow = new Reply<>();
        Friendship.follow("20000001", follow);
        // A fixed window rather than a condition: follow.done staying false means no answer
        // arrived within 300 ms.
        long until = System.currentTimeMillis() + 300;
        Game.await(() -> System.currentTimeMillis() > until);
        return achievements.code + ":" + achievements.message + "|" + charts.code + ":" + charts.message
                + "|" + follow.done;
    }

    @Test
    public void servicesRefuseUntilReady() throws Exception {
        // Before Game.start() both lists give the same "not initialized" text and the follow never
        // answers.
        assertEquals("3:OperateSDK not initialized|3:OperateSDK not initialized|false", answers());

        Game.start();
        // Once the game has started, each service names its own missing init, and the follow
        // answers.
        assertEquals("3:" + Res.getString(R.string.m4399_ope_achievement_error_not_init) + "|3:"
                + Res.getString(R.string.m4399_ope_game_service_not_init) + "|true", answers());

        Achievement.init(Service.publicKey());
        OperateCenter.getInstance().logout();
        // The logout completes later, so the wait runs until isLogin() turns false.
        Game.await(() -> !OperateCenter.getInstance().isLogin());
        String invalid = Res.getString(R.string.m4399_ope_user_invalid);
        // Both lists now give user_invalid, GameChart too though it was never inited, so the user
        // check comes before its init check.
        assertEquals("3:" + invalid + "|3:" + invalid + "|false", answers());
        // With no user, getPtUser() still returns an object, with an empty uid.
        assertEquals("", GameChart.getPtUser().uid);
        assertFalse(Achievement.isRoleInit("s1", "knight"));
    }
}
