/*
 * Looks up a tip text by key: it posts the key, together with the provider's developer body, to
 * the label endpoint and passes the reply's "tips" string to the listener.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

public class VerifyTips {
    static void requestTips(final String key, final AlListener<String> listener) {
        String api = "https://m.4399api.com/openapiv2/label-index.html";
        Map<String, String> body = OperateProvider.get().devBody().chain("key", key);

        Request.post().api(api)
                .body(body)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // The listener is called only when the request succeeds with code 200; on
                        // any other outcome it is never called. A reply without "tips" yields an
                        // empty string.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(new AlResult<>(AlResult.OK, result.data().json().optString("tips")));
                        }
                    }
                });
    }
}
