/*
 * Exposes friend list, search, invitation and follow operations, each validated by valid and then
 * handed to one of four providers owned by a single eagerly created instance. Unlike the
 * achievement and chart APIs, failed checks here are only logged, or in one case are silent, and
 * the listener is not called. Callers therefore get no callback when a precondition fails, only
 * when a provider handles the request.
 */
package cn.m4399.operate.service;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.main.ApiMain;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.service.friendship.FollowProvider;
import cn.m4399.operate.service.friendship.FriendProvider;
import cn.m4399.operate.service.friendship.InviteProvider;
import cn.m4399.operate.service.friendship.SearchProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.ChainedMap;

/**
 * 运营平台好友关系服务接口
 */
public class ApiFriendship {
    private static final ApiFriendship singleton = new ApiFriendship();
    private final FriendProvider<FriendshipModel> mFriendProvider;
    private final SearchProvider mSearchProvider;
    private final FollowProvider mFollowProvider;
    private final InviteProvider mInviteProvider;

    private ApiFriendship() {
        mFriendProvider = new FriendProvider<>();
        mSearchProvider = new SearchProvider();
        mFollowProvider = new FollowProvider();
        mInviteProvider = new InviteProvider();
    }

    public static ApiFriendship singleton() {
        return singleton;
    }

    /**
     * Checks run in order: null listener, empty param, main API initialisation, then user
     * validity. An uninitialised main API returns false without logging anything.
     */
    private <T> boolean valid(OpeDataListener<T> listener, String param) {
        if (listener == null) {
            Log.e(OperateProvider.SDK_NAME, "OpeDataListener listener cannot be null");
            return false;
        } else if (TextUtils.isEmpty(param)) {
            Log.e(OperateProvider.SDK_NAME, "Param error");
            return false;
        } else if (!ApiMain.inited()) {
            return false;
        } else {
            boolean valid = OperateProvider.get().isUserValid();
            if (!valid) {
                Log.e(OperateProvider.SDK_NAME, OperateProvider.SDK_NAME + " User not Valid");
            }
            return valid;
        }
    }

    /**
     * 获取好友关系列表
     *
     * @param type     列表类型
     * @param page     要获取的页数
     * @param listener 获取结果的回调通知
     */
    public void list(int type, int page, OpeDataListener<FriendshipModel> listener) {
        // String.valueOf of an int is never empty, so for list the param check always passes. The
        // same string form is what is sent as "type".
        String key = String.valueOf(type);
        if (valid(listener, key)) {
            // type is stored as its string form while page stays an int.
            ChainedMap<String, Object> intent = new ChainedMap<String, Object>()
                    .chain("type", key).chain("page", page);
            mFriendProvider.list(intent, listener);
        }
    }

    /**
     * 搜索好友关系
     *
     * @param param    参数，用于搜索的关键字
     * @param listener 获取结果的回调通知
     */
    public void search(String param, OpeDataListener<FriendshipModel> listener) {
        if (valid(listener, param)) {
            mSearchProvider.search(param, listener);
        }
    }

    /**
     * 邀请好友请求
     *
     * @param activity 调用此接口的activity
     * @param uid      被邀请用户的 uid
     * @param listener 获取结果的回调通知
     */
    public void invite(Activity activity, String uid, OpeDataListener<Void> listener) {
        // The activity is checked before the listener, so an invalid activity is only logged and
        // the listener is never told.
        if (!AlChecker.isActivityValid(activity)) {
            Log.e(OperateProvider.SDK_NAME, "Activity not valid");
        } else if (valid(listener, uid)) {
            mInviteProvider.invite(activity, uid, listener);
        }
    }

    /**
     * 关注用户
     *
     * @param uid      用户的 uid
     * @param listener 获取结果的回调通知
     */
    public void follow(String uid, OpeDataListener<Void> listener) {
        if (valid(listener, uid)) {
            mFollowProvider.follow(uid, listener);
        }
    }


    /**
     * 取消关注
     *
     * @param uid      用户的 uid
     * @param listener 获取结果的回调通知
     */
    public void unfollow(String uid, OpeDataListener<Void> listener) {
        if (valid(listener, uid)) {
            mFollowProvider.unfollow(uid, listener);
        }
    }
}
