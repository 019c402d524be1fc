/*
 * Shows a violation-report web page in a closable HTML dialog and bridges it to native code. The
 * page reads its parameters from arg and signals completion through onCommitSuccess, which closes
 * everything. Both methods are exposed under two JavaScript names. onViewCreated also builds the
 * navigation bar and asks the server for customer-service settings. The service icon starts hidden
 * and appears only once that request returns a customer object, whose entry url and config then
 * feed the service click.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 举报违规Dialog，主要用来加载html，处理交互，显示在线客服入口
 */
public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private static final String API_CONFIG = "https://m.api.example/openapiv2/conf.html";
    /**
     * Extra key-value pairs appended to the JSON returned by arg; may be null, in which case only
     * the base keys are sent.
     */
    private final Map<String, String> violation;
    private final String title;
    /**
     * Customer-service entry url and config from the server response; both stay null until a
     * successful reply arrives.
     */
    private String url;
    private JSONObject config;

    public ReportViolationDialog(Activity context, Map<String, String> violation, String title,
                                 String html) {
        super(context, false, html, 0);

        this.violation = violation;
        this.title = title;
    }

    /**
     * Builds a JSON object of the game key, the user state and every violation entry in map order;
     * it returns an empty string if building the JSON fails.
     */
    @JavascriptInterface
    public String arg() {
        try {
            JSONStringer sr = new JSONStringer();
            sr.object();
            sr.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            sr.key("state").value(OperateProvider.get().user().state);
            if (violation != null) {
                for (String key : violation.keySet()) {
                    sr.key(key).value(violation.get(key));
                }
            }
            sr.endObject();
            return sr.toString();
        } catch (JSONException ignored) {
        }
        return "";
    }

    @SuppressWarnings({"unused"})
    @JavascriptInterface
    public void onCommitSuccess() {
        dismissAll();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        // Registering the same object under both names lets pages call the bridge through either
        // name.
        mWebView.addJsInterface(this, "reportViolationNatives");
        mWebView.addJsInterface(this, "CommitComplaintsSuccess");

        requestCustomerServer();

        new Navigation(findViewById(R.id.m4399_ope_id_ll_container))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).title(title)
                .toolsLayout(R.layout.m4399_ope_extension_nav_tools_iv_text,
                        new Navigation.ToolItem(R.id.m4399_ope_id_iv_service, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap does nothing when the customer-service switch in the
                                // provider config is off, even if the icon is visible.
                                if (OperateProvider.get().config().customer.switched) {
                                    new HtmlFullScreenFragment54().startService(getOwnerActivity(), url, config);
                                }
                            }
                        }), new Navigation.ToolItem(R.id.m4399_ope_id_tv_to_game, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAll();
                            }
                        }));

        // Hidden until requestCustomerServer receives a customer object, so the service click
        // never runs before url and config are filled.
        setVisible(R.id.m4399_ope_id_iv_service, false);
    }

    private void requestCustomerServer() {
        Map<String, String> body = OperateProvider.get().devBody();
        // The request body is the device body plus func=customer and the current user state.
        body.put("func", "customer");
        body.put("state", OperateProvider.get().user().state);

        Request.post().api(API_CONFIG).body(body).execute(JSONModel.class,
                new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> alResult) {
                        // Both a successful result and code 200 are required; any failure leaves
                        // the icon hidden and url and config null.
                        if (alResult.success() && alResult.code() == 200) {
                            JSONObject customer = alResult.data().json().optJSONObject("customer");
                            if (customer != null) {
                                setVisible(R.id.m4399_ope_id_iv_service, true);
                                url = customer.optString("enter_url");
                                config = customer.optJSONObject("config");
                            }
                        }
                    }
                });
    }
}
