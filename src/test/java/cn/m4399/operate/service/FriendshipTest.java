/*
 * Tests the SDK's friendship API against the GameServer: following and unfollowing, the follow,
 * follower, mutual and black lists, search relations, paging of followers, refused calls, and
 * invites through the game box. Each helper blocks in Reply.get(), and silent() checks that no
 * callback arrives. The tests share the logged-in player that Game.start leaves in the sandbox, so
 * a list may hold users added by other tests, and the assertions check for specific uids or counts
 * rather than exact contents.
 */
package cn.m4399.operate.service;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.api.Friendship;
import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.service.Game.Reply;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendshipTest {
    /**
     * type is one of the Friendship list constants and page starts at 1.
     */
    private static Reply<FriendshipModel> list(int type, int page) {
        Reply<FriendshipModel> reply = new Reply<>();
        Friendship.list(type, page, reply);
        return reply.get();
    }

    /**
     * uids is a comma-separated list, so several users are followed in one call.
     */
    private static Reply<Void> follow(String uids) {
        Reply<Void> reply = new Reply<>();
        Friendship.follow(uids, reply);
        return reply.get();
    }

    /** The users on the list by uid: whether each is a friend (follows back), or the relation. */
    private static Map<String, Object> users(FriendshipModel model) {
        Map<String, Object> users = new HashMap<>();
        for (FriendshipModel.Follow f : model.follows) {
            users.put(f.ptUid, f.isFriend);
        }
        for (FriendshipModel.Follower f : model.followers) {
            users.put(f.ptUid, f.isFriend);
        }
        for (FriendshipModel.Search s : model.searchList) {
            users.put(s.ptUid, s.relation);
        }
        return users;
    }

    /** Nothing comes back for a while. */
    private static void silent(Reply<?> reply) {
        // Waits about 500 ms of wall time on the main looper, then requires that the reply never
        // arrived.
        long until = System.currentTimeMillis() + 500;
        Game.await(() -> System.currentTimeMillis() > until);
        assertFalse(reply.done);
    }

    @Test
    public void followingMakesFriendsOfBothSides() throws Exception {
        Game.start();
        assertEquals(0, follow("20000001,20000002").code);
        Map<String, Object> following = users(list(Friendship.FOLLOW, 1).data);
        // True here means 20000001 also follows the player, so following it makes a friend.
        assertEquals(true, following.get("20000001"));
        assertEquals("Player 20000002", list(Friendship.FOLLOW, 1).data.follows.stream()
                .filter(f -> f.ptUid.equals("20000002")).findFirst().get().nick);
        // The same user shows up as a follower and in the mutual list.
        assertEquals(true, users(list(Friendship.FOLLOWER, 1).data).get("20000001"));
        assertTrue(users(list(Friendship.MUTUAL, 1).data).containsKey("20000001"));

        Reply<Void> unfollowed = new Reply<>();
        // After unfollowing, 20000001 leaves the follow and mutual lists but stays a follower,
        // with isFriend now false.
        Friendship.unfollow("20000001", unfollowed);
        assertEquals(0, unfollowed.get().code);
        assertFalse(users(list(Friendship.FOLLOW, 1).data).containsKey("20000001"));
        assertEquals(false, users(list(Friendship.FOLLOWER, 1).data).get("20000001"));
        assertFalse(users(list(Friendship.MUTUAL, 1).data).containsKey("20000001"));
        Reply<FriendshipModel> black = list(Friendship.BLACK, 1);
        assertEquals(0, black.code);
        assertTrue(black.data.blackLists.isEmpty());

        // Relation: 1 followed, 2 follower, 3 both.
        Reply<FriendshipModel> found = new Reply<>();
        Friendship.search("20000001", found);
        // After the unfollow, 20000001 only follows the player, so the search gives relation 2.
        assertEquals(Map.of("20000001", 2), users(found.get().data));
        Reply<FriendshipModel> byNick = new Reply<>();
        // The lower-case word matches the nick "Player 20000002", and the player still follows
        // 20000002 while it follows back, which gives 3.
        Friendship.search("player 2000000", byNick);
        assertEquals(3, users(byNick.get().data).get("20000002"));

        // The friendship user and the SDK's logged-in account share a uid.
        assertEquals(OperateCenter.getInstance().getCurrentAccount().getUid(), Friendship.getPtUser().uid);
    }

    @Test
    public void followersComeInPagesOfTen() throws Exception {
        Game.start();
        StringBuilder uids = new StringBuilder("30000001");
        for (int i = 2; i <= 12; i++) {
            // For i below 10 an extra 0 is added, so i = 2 gives 30000002 and i = 12 gives
            // 30000012, all eight digits.
            uids.append(",300000").append(i < 10 ? "0" : "").append(i);
        }
        assertEquals(0, follow(uids.toString()).code);
        FriendshipModel first = list(Friendship.FOLLOWER, 1).data;
        assertEquals(10, first.followers.size());
        assertTrue(first.more);
        // A ceiling division: for example a count of 13 gives 2 pages, and the last page holds 13
        // - 10 = 3 followers.
        int pages = (first.count + 9) / 10;
        FriendshipModel last = list(Friendship.FOLLOWER, pages).data;
        assertFalse(last.more);
        assertEquals(first.count - 10 * (pages - 1), last.followers.size());
        int seen = 0;
        for (int page = 1; page <= pages; page++) {
            for (String uid : users(list(Friendship.FOLLOWER, page).data).keySet()) {
                // Only the uids added here are counted, because other followers may come from
                // earlier tests; all 12 must show up across the pages.
                seen += uid.startsWith("300000") ? 1 : 0;
            }
        }
        assertEquals(12, seen);
        // Only followers are paged: page 2 of those followed still holds all.
        assertTrue(users(list(Friendship.FOLLOW, 2).data).keySet().containsAll(
                Arrays.asList(uids.toString().split(","))));
    }

    @Test
    public void wrongCallsAreRefused() throws Exception {
        Game.start();
        String me = OperateCenter.getInstance().getCurrentAccount().getUid();
        Reply<Void> self = follow(me);
        // Following oneself is refused by the server with 400, and the message quotes the player's
        // own uid.
        assertEquals(400, self.code);
        assertEquals("can't follow '" + me + "'", self.message);
        Reply<Void> notFollowed = new Reply<>();
        // Unfollowing a user who is not followed gives 404.
        Friendship.unfollow("20009999", notFollowed);
        assertEquals(404, notFollowed.get().code);
        assertEquals("not following 20009999", notFollowed.message);

        Reply<Void> noUid = new Reply<>();
        // An empty uid or an empty search word never produces a callback.
        Friendship.follow("", noUid);
        silent(noUid);
        Reply<FriendshipModel> noWord = new Reply<>();
        Friendship.search("", noWord);
        silent(noWord);
        // List type 4 is out of range, so the call throws at once instead of replying.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Friendship.list(4, 1, new Reply<>()));
    }

    @Test
    public void inviteGoesThroughTheGameBox() throws Exception {
        Activity activity = Game.start();
        Reply<Void> noBox = new Reply<>();
        // Without the game box the invite sends no reply and shows a toast telling the user to
        // download the box.
        Friendship.invite(activity, "20000002", noBox);
        silent(noBox);
        assertEquals(Res.getString(R.string.m4399_ope_game_box_down_msg_invite), ShadowToast.getTextOfLatestToast());

        PackageManager packages = AlContext.appContext().getPackageManager();
        PackageInfo box = new PackageInfo();
        // The shadow PackageManager now reports the game box package with this version name, so
        // the SDK sends the invite through it.
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.4.0.0";
        shadowOf(packages).installPackage(box);
        try {
            Reply<Void> invited = new Reply<>();
            Friendship.invite(activity, "20000002", invited);
            // A successful invite returns code 0 and no data.
            assertEquals(0, invited.get().code);
            assertNull(invited.data);
            Reply<Void> self = new Reply<>();
            Friendship.invite(activity, OperateCenter.getInstance().getCurrentAccount().getUid(), self);
            // Inviting oneself is refused with 400.
            assertEquals(400, self.get().code);
        } finally {
            // Removing the package in finally means the other tests never see the box installed,
            // even when an assertion above fails.
            shadowOf(packages).deletePackage("com.m4399.gamecenter");
        }
    }
}
