/*
 * Full-screen HTML page that exposes a clientNegotiation bridge to its JavaScript. Calling
 * getClient returns a JSON object describing platform, device model, OS release, SDK name and
 * version, client id and foreign-user support, or "{}" if building the JSON fails.
 */
package cn.m4399.operate.aga.anti;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateProvider;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // The bridge is added before the base fragment's view setup runs, so it exists for
        // anything that setup starts.
        mWebView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedState);
    }

    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            JSONStringer client = new JSONStringer();
            try {
                client.object().key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(OperateProvider.version())
                        .key("appId").value(OperateProvider.get().config().basic.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject();

                return client.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only reached after a JSONException, so the page still gets a parseable empty object.
            return "{}";
        }
    }
}
