/*
 * Looks up users by uid for the current game and login state, and hands the matching entries to
 * the listener as a FriendshipModel. Results count only when the response succeeds with code 200;
 * otherwise the listener gets code 3 and null.
 */
package cn.m4399.operate.service.friendship;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 搜索用户
 */
public class SearchProvider {
    private static final String FRIEND_SEARCH = "https://m.api.example/openapiv2/friend-search.html";

    public void search(String pt_uid, DataListener<FriendshipModel> listener) {
        Map<String, String> model = new HashMap<>();
        model.put("game_key", OperateProvider.get().config().gameKey);
        model.put("state", OperateProvider.get().user().state);
        // The query is sent under "uid", the same key unfollow uses.
        model.put("uid", pt_uid);

        Request.post().api(FRIEND_SEARCH)
                .body(model)
                .execute(SearchModel.class, new AlListener<SearchModel>() {
                    @Override
                    public void onFinished(AlResult<SearchModel> ret) {
                        if (ret.success() && ret.code() == 200) {
                            listener.onFinished(0, ret.message(), ret.data());
                        } else {
                            listener.onFinished(3,
                                    ret.message(), null);
                        }
                    }
                });
    }

    /**
     * Unlike the other list models it skips FriendModel.parse and reads the "result" array, so
     * total is not set here; an absent array leaves searchList unfilled.
     */
    private static class SearchModel extends FriendModel {
        @Override
        public void parse(JSONObject json) {
            data = json.optJSONArray("result");
            if (data == null)
                return;

            for (int i = 0; i < data.length(); i++) {
                JSONObject userJSON = data.optJSONObject(i);
                if (userJSON == null) {
                    continue;
                }

                // rela is kept as a raw integer; array items that are not JSON objects are skipped
                // above.
                searchList.add(new Search(userJSON.optString("pt_uid"), userJSON.optString("nick"),
                        userJSON.optString("sface"), userJSON.optInt("rela")));
            }
        }
    }
}
