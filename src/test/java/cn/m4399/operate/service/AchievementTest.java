/*
 * Tests the SDK's achievement API against the GameServer in one server zone: the game's list, role
 * init, the three update modes and refused calls. Each helper calls the API with a Game.Reply and
 * blocks in get(), which runs the main looper until the callback arrives or fails after 15
 * seconds. start() must come first in every test, because Achievement needs the service public key
 * and a logged-in player before it can make a call.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.R;
import cn.m4399.operate.api.Achievement;
import cn.m4399.operate.api.Achievement.UpdateMode;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.service.Game.Reply;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    /**
     * Every call uses this one server id, so role progress is stored per role within this zone.
     */
    private static final String SERVER = "s1";

    private static void start() throws Exception {
        // Init comes before Game.start, so the key is already set when the player logs in.
        Achievement.init(Service.publicKey());
        Game.start();
    }

    private static Reply<Void> initRole(String role) {
        Reply<Void> reply = new Reply<>();
        Achievement.initRole(SERVER, role, reply);
        return reply.get();
    }

    private static Reply<Void> update(String role, UpdateMode mode, String id, int value) {
        Reply<Void> reply = new Reply<>();
        Achievement.updateAchievement(SERVER, role, mode, id, value, reply);
        return reply.get();
    }

    /** The role's achievement of the id, as the SDK lists them. */
    private static AchievementDetail detail(String role, String id) {
        Reply<List<AchievementDetail>> list = new Reply<>();
        Achievement.getAchievementList(SERVER, role, list);
        // Looks through the full list for the role and throws AssertionError if the id is missing,
        // so a wrong id fails the test clearly.
        for (AchievementDetail detail : list.get().data) {
            if (detail.id.equals(id)) {
                return detail;
            }
        }
        throw new AssertionError("no achievement " + id);
    }

    @Test
    public void roleProgressIsListed() throws Exception {
        start();
        Reply<List<AchievementDetail>> game = new Reply<>();
        Achievement.getGameAchievement(game);
        List<AchievementDetail> all = game.get().data;
        // The game defines three achievements in this order; the second is collector with a target
        // of 100 steps, and the third is hidden.
        assertEquals(3, all.size());
        assertEquals("collector", all.get(1).id);
        assertEquals("Collector", all.get(1).name);
        assertEquals(100, all.get(1).totalStepCounted);
        assertTrue(all.get(2).isHide);

        assertEquals(0, initRole("knight").code);
        assertTrue(Achievement.isRoleInit(SERVER, "knight"));
        // Init is tracked per role, so initialising knight leaves archer uninitialised.
        assertFalse(Achievement.isRoleInit(SERVER, "archer"));
        assertEquals(0, update("knight", UpdateMode.UPDATE_ADD, "collector", 30).code);
        assertEquals(0, update("knight", UpdateMode.UPDATE_ADD, "collector", 30).code);
        AchievementDetail collector = detail("knight", "collector");
        // Two ADD updates of 30 give 60. Steps come back as strings.
        assertEquals("60", collector.personalAchieve.currentSteps);
        // "0" means not completed, because 60 is below the target of 100.
        assertEquals("0", collector.personalAchieve.achieveTime);
        // The count is only checked as at least one, because other roles may have progress stored
        // on the same server.
        assertTrue(collector.rarityStatistics.countAll >= 1);
    }

    @Test
    public void stepsFollowTheUpdateMode() throws Exception {
        start();
        initRole("mage");
        // The updates run SET 5 to give 5, MAX 3 which keeps 5, MAX 8 which raises it to 8, SET 4
        // to give 4, then ADD 6 to give 10.
        update("mage", UpdateMode.UPDATE_SET, "explorer", 5);
        assertEquals("5", detail("mage", "explorer").personalAchieve.currentSteps);
        update("mage", UpdateMode.UPDATE_MAX, "explorer", 3);
        assertEquals("5", detail("mage", "explorer").personalAchieve.currentSteps);
        update("mage", UpdateMode.UPDATE_MAX, "explorer", 8);
        assertEquals("8", detail("mage", "explorer").personalAchieve.currentSteps);
        update("mage", UpdateMode.UPDATE_SET, "explorer", 4);
        update("mage", UpdateMode.UPDATE_ADD, "explorer", 6);
        AchievementDetail explorer = detail("mage", "explorer");
        assertEquals("10", explorer.personalAchieve.currentSteps);
        // Reaching the target completes it: a completion time instead of "0".
        assertNotEquals("0", explorer.personalAchieve.achieveTime);
        assertTrue(explorer.rarityStatistics.countCompleted >= 1);
    }

    @Test
    public void wrongCallsAreRefused() throws Exception {
        start();
        // Updating a role that was never initialised is refused by the SDK itself with code 3 and
        // the not-initialised message.
        Reply<Void> notInited = update("rogue", UpdateMode.UPDATE_SET, "collector", 1);
        assertEquals(3, notInited.code);
        assertEquals(Res.getString(R.string.m4399_ope_achievement_error_not_init), notInited.message);
        // An empty role name is refused with code 3 and a different message.
        Reply<Void> noRole = initRole("");
        assertEquals(3, noRole.code);
        assertEquals(Res.getString(R.string.m4399_ope_main_empty_no_inited), noRole.message);

        initRole("rogue");
        // SET and MAX check the id; ADD sends it as it is, and the server refuses.
        assertEquals(3, update("rogue", UpdateMode.UPDATE_SET, "", 1).code);
        Reply<Void> added = update("rogue", UpdateMode.UPDATE_ADD, "", 1);
        // The empty id reaches the server, which answers 404 with the empty id after the colon.
        assertEquals(404, added.code);
        assertEquals("no such achievement: ", added.message);
        // MAX passes the SDK's check for a non-empty id, and the server rejects an unknown id with
        // 404.
        assertEquals(404, update("rogue", UpdateMode.UPDATE_MAX, "dragon", 1).code);

        Reply<Void> noMode = new Reply<>();
        // A null mode never produces a callback.
        Achievement.updateAchievement(SERVER, "rogue", null, "collector", 1, noMode);
        long until = System.currentTimeMillis() + 500;
        // The condition is only about time, so the await in Game always ends true after about 500
        // ms, and only done is then checked.
        Game.await(() -> System.currentTimeMillis() > until);
        assertFalse(noMode.done);
    }
}
