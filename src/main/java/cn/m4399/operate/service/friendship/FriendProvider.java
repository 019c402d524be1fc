/*
 * Loads one of the user's friendship lists, chosen by the numeric "type" option. The type indexes
 * APIS to pick the endpoint and also picks the response model: 1 parses followers, 3 the
 * blacklist, and 0 or 2 followed users. Each model calls FriendModel.parse for the raw array, then
 * fills the matching list inherited from FriendshipModel, which the listener receives with code 0.
 */
package cn.m4399.operate.service.friendship;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的关注、我的粉丝、黑名单列表
 */
public class FriendProvider<T extends FriendshipModel> {
    /**
     * 按 type 取接口
     */
    private static final String[] APIS = new String[]{
            "friend-following.html", // FOLLOW
            "friend-follower.html", // FOLLOWER
            "friend-list.html", // RELATION
            "friend-blackList.html", // BLACK_LIST
    };

    /**
     * options must hold "type" as a string from "0" to "3". A non-numeric type makes parseInt
     * throw, and a number outside that range fails when indexing APIS.
     */
    public void list(ChainedMap<String, Object> options, DataListener<FriendshipModel> listener) {
        final String type = (String) options.get("type");
        // A missing type, or one made of a single space, ends early with code 3 and null data
        // before any request is made.
        if (" ".equals(type) || type == null) {
            listener.onFinished(3,
                    "Type error:for input string: \" \"", null);
            return;
        }

        int index = Integer.parseInt(type);
        // Example: type "2" gives index 2, so friend-list.html is called and its response is
        // parsed by FollowModel, as for type "0".
        Class clazz = index == 1 ? FollowerModel.class :
                index == 3 ? BlackListModel.class : FollowModel.class;

        Map<String, String> model = new HashMap<>();
        model.put("game_key", OperateProvider.get().config().gameKey);
        model.put("state", OperateProvider.get().user().state);
        // Only the follower list sends a page number.
        if (index == 1)
            model.put("page", String.valueOf(options.get("page")));

        Request.post().api("https://m.api.example/openapiv2/" + APIS[index])
                .body(model)
                .execute(clazz, new AlListener<FriendModel>() {
                    @Override
                    public void onFinished(AlResult<FriendModel> ret) {
                        if (ret.success()) {
                            listener.onFinished(0, ret.message(), ret.data());
                        } else {
                            // Network errors are told apart with code 184; other failures give 3,
                            // both with null data.
                            listener.onFinished(ret.isNetworkError() ?
                                            184 : 3,
                                    ret.message(), null);
                        }
                    }
                });
    }

    /**
     * Parses followed users for types 0 and 2; follows is cleared first so only this response's
     * entries remain, and array items that are not objects are skipped.
     */
    private static class FollowModel extends FriendModel {

        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            if (data != null) {
                follows.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject userJSON = data.optJSONObject(i);
                    if (userJSON == null)
                        continue;

                    // isfriend is true only for the exact string "1".
                    follows.add(new Follow(userJSON.optString("pt_uid"),
                            userJSON.optString("isfriend").equals("1"),
                            userJSON.optString("dateline"),
                            userJSON.optString("facetime"), userJSON.optString("nick"),
                            userJSON.optString("sface")));
                }
            }
        }
    }

    /**
     * Parses followers, copying the total into count and setting more when the response's "more"
     * is 1.
     */
    private static class FollowerModel extends FriendModel {

        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            count = total;
            more = (json.optInt("more", 0) == 1);
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject userJSON = data.optJSONObject(i);
                    if (userJSON == null) {
                        continue;
                    }

                    followers.add(new Follower(userJSON.optString("pt_uid"),
                            userJSON.optString("facetime"), userJSON.optString("nick"),
                            userJSON.optString("sface"), userJSON.optString("isfriend").equals("1")));
                }
            }
        }
    }

    /**
     * Parses the blacklist into PtUser entries holding uid, nick and avatar.
     */
    private static class BlackListModel extends FriendModel {

        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject userJSON = data.optJSONObject(i);
                    if (userJSON == null) {
                        continue;
                    }

                    blackLists.add(new PtUser(userJSON.optString("pt_uid"),
                            userJSON.optString("nick"), userJSON.optString("sface")));
                }
            }
        }
    }
}
