/*
 * Static facade over the friendship service: list, follow, unfollow, search and invite each pass
 * their arguments and listener straight to the ApiFriendship singleton, which reports results
 * through that listener. getPtUser returns the current user from PtUserProvider. The int constants
 * name the relation types (follow, follower, mutual, blacklist), and nothing in this class reads
 * them.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.service.ApiFriendship;
import cn.m4399.operate.service.PtUserProvider;

public class Friendship {
    /**
     * 关注
     */
    public static final int FOLLOW = 0;

    /**
     * 粉丝
     */
    public static final int FOLLOWER = 1;

    /**
     * 互相关注
     */
    public static final int MUTUAL = 2;

    /**
     * 黑名单
     */
    public static final int BLACK = 3;

    /**
     * 分页查看好友关系列表
     */
    public static void list(int page, int pageSize, OpeDataListener<FriendshipModel> listener) {
        // No page or size checks happen here; the values go to ApiFriendship unchanged.
        ApiFriendship.singleton().list(page, pageSize, listener);
    }

    /**
     * 关注
     */
    public static void follow(String uid, OpeDataListener<Void> listener) {
        ApiFriendship.singleton().follow(uid, listener);
    }

    /**
     * 取消关注
     */
    public static void unfollow(String uid, OpeDataListener<Void> listener) {
        ApiFriendship.singleton().unfollow(uid, listener);
    }

    /**
     * 根据关键字查询好友
     */
    public static void search(String keyword, OpeDataListener<FriendshipModel> listener) {
        ApiFriendship.singleton().search(keyword, listener);
    }

    /**
     * 邀请
     */
    public static void invite(Activity activity, String uid, OpeDataListener<Void> listener) {
        // The activity is forwarded with the uid, unlike the other calls, which take no activity.
        ApiFriendship.singleton().invite(activity, uid, listener);
    }

    /**
     * 当前登录用户信息
     */
    public static PtUser getPtUser() {
        // Each call asks PtUserProvider again rather than caching the user here.
        return PtUserProvider.provide();
    }
}
