/*
 * Provides the fallback arguments from a cached static value. The first call posts the key
 * "sdk_enter_default" with the developer body to the label endpoint, stores the parsed
 * "fallback_args" object and passes it to the listener. Later calls receive the stored object at
 * once, without a network request.
 */
package cn.m4399.operate.action;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Map;

import org.json.JSONObject;

public class FallBackProvider {
    static JSONObject fallbackArgs;

    private static OperateProvider provider() {
        return OperateProvider.get();
    }

    public static void request(final AlListener<JSONObject> listener) {
        // A successful reply without "fallback_args" stores null, so the next call requests again.
        if (fallbackArgs != null) {
            listener.onFinished(new AlResult<>(AlResult.OK, fallbackArgs));
        } else {
            String api = "https://m.4399api.com/openapiv2/label-index.html";
            Map<String, String> body = OperateProvider.get().devBody();
            // devBody() returns a map that this code edits in place to add the lookup key.
            body.put("key", "sdk_enter_default");

            Request.post().api(api)
                    .body(body)
                    .execute(FallBackModel.class, new AlListener<FallBackModel>() {
                        @Override
                        public void onFinished(AlResult<FallBackModel> result) {
                            // On failure the listener is never called, and the cache stays empty.
                            if (result.success()) {
                                fallbackArgs = result.data().fallbackArgs;
                                listener.onFinished(new AlResult<>(AlResult.OK, fallbackArgs));
                            }
                        }
                    });
        }
    }

    private static class FallBackModel implements ResponseModel {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // A reply counts as success only when its code is 200 and "result" is present and not
            // JSON null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
