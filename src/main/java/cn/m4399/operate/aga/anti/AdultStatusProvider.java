/*
 * Checks whether the current user is an adult and caches the answer in one static flag that starts
 * as false. refreshStatus posts the developer body plus the user's state to the adult-check API,
 * then calls the listener with the cached value.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class AdultStatusProvider {

    private static final String API_OAUTH_IS_ADULT = "https://m.operate-api.example/openapiv2/oauth-isAdult.html";

    /* 实名认证状态分为两种，成年or未成年 */
    private static boolean isAdult = false;

    public static boolean isAdult() {
        return isAdult;
    }

    public static void refreshStatus(final AlListener<Boolean> listener) {
        HashMap<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        Request.post().api(API_OAUTH_IS_ADULT).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    // A failed request leaves the previous value in place; a successful reply sets
                    // the flag only when its code is 200.
                    isAdult = result.code() == 200;
                }
                // The listener always gets an OK result, even after a failed request, so the value
                // it sees may be a stale cached one.
                listener.onFinished(new AlResult<>(AlResult.OK, isAdult));
            }
        });
    }
}
