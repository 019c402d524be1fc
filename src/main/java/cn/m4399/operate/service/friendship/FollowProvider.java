/*
 * Follows or unfollows another user by posting a form with the game key, the user's login state
 * and the target uid. Both calls parse into JSONModel and report through ListenerAdapter, so the
 * listener gets 0 only for a successful response with code 200 and the response code otherwise.
 */
package cn.m4399.operate.service.friendship;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 互相关注，批量互相关注和取消关注
 */
public class FollowProvider {
    private static final String FRIEND_FOLLOW = "https://m.api.example/openapiv2/friend-follow.html";
    private static final String FRIEND_UNFOLLOW = "https://m.api.example/openapiv2/friend-unfollow.html";

    public void follow(String uid, DataListener<Void> listener) {
        Map<String, String> model = new HashMap<>();
        model.put("game_key", OperateProvider.get().config().gameKey);
        model.put("state", OperateProvider.get().user().state);
        // The follow endpoint takes the target under "uids", while unfollow below sends it as
        // "uid".
        model.put("uids", uid);

        Request.post().api(FRIEND_FOLLOW)
                .body(model)
                .execute(JSONModel.class, ListenerAdapter.toAlListener(listener));
    }


    public void unfollow(String uid, DataListener<Void> listener) {
        Map<String, String> model = new HashMap<>();
        model.put("game_key", OperateProvider.get().config().gameKey);
        model.put("state", OperateProvider.get().user().state);
        model.put("uid", uid);

        Request.post().api(FRIEND_UNFOLLOW)
                .body(model)
                .execute(JSONModel.class, ListenerAdapter.toAlListener(listener));
    }
}
