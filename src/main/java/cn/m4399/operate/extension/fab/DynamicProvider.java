/*
 * Asks the server whether to show a red dot for the current user. It posts the developer body with
 * the user's uid, then reports OK to the listener only when the request succeeds with code 200 and
 * the JSON field "result" is true.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

class DynamicProvider {
    private static final String INDEX_HAS_DOT = "https://sdk-api.example/openapiv2/game-reddot.html";

    void provide(final AlListener<Void> listener) {
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("uid", OperateProvider.get().user().uid);
        Request.post().api(INDEX_HAS_DOT).body(body).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> response) {
                // Any other outcome reports BAD, including a missing "result" field, which
                // optBoolean reads as false.
                if (response.success() && response.code() == 200 &&
                        response.data().json().optBoolean("result", false)) {
                    listener.onFinished(AlResult.OK);
                } else {
                    listener.onFinished(AlResult.BAD);
                }
            }
        });
    }
}
