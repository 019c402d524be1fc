/*
 * Full-screen web page that gives its JavaScript the signed-in user's uid, access token and client
 * id as a JSON string, through an object named operateSDK.
 */
package cn.m4399.operate.aga.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before super.onViewCreated, so the bridge is already attached when the base
        // class continues setting up the web view.
        mWebView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    private static class BBSJsInterface {
        /**
         * Builds the JSON from the current user on every call, so it reflects the latest login. If
         * building fails, the page receives an empty string.
         */
        @JavascriptInterface
        public String getUser() {
            JSONStringer stringer;
            final UserModel user = OperateProvider.get().user();
            String result = "";
            try {
                stringer = new JSONStringer()
                        .object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(OperateProvider.get().config().basic.clientId).endObject();
                result = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
