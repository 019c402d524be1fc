/*
 * Posts the device body, the current user's state and the stored login type to the OAuth endpoint.
 * The parsed OauthModel result goes to the listener, which the dialogs and fragments here use to
 * confirm the session before showing their page.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

public class CheckState {
    private static final String API_OAUTH = "https://api.example/openapiv2/oauth.html";

    public static void checkState(AlListener<OauthModel> listener) {
        Map<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        // Falls back to the same default literal that CancelAccountHtmlDialog.getLoginType
        // returns.
        params.put("source", SdkPreference.get("key_login_type", "4399"));
        Request.post()
                .api(API_OAUTH)
                .body(params)
                .execute(OauthModel.class, listener);
    }

}
