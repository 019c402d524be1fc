/*
 * Builds a web view that loads the coupon page URL from the provider config and exposes a native
 * bridge to that page's script under the name "opeNativeApi". getView inflates the layout,
 * registers a JsInterface and loads the page with an error handler that swaps in an error view
 * offering retry and a jump to system settings. Through the bridge the page reads user, game, game
 * box, device and SDK data, and sends back kick-outs, user refreshes, delay syncs and actions; it
 * can also open CouponVerifyDialog. refreshCouponView calls back into the page script and does
 * nothing until getView has set mWebView.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.coupon.DelayedCouponController;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.video.record.ApiRecord;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {
    /**
     * Set only by getView and null before it, which is why refreshCouponView checks it first.
     */
    private AlWebView mWebView;
    /**
     * Inflated from its ViewStub on the first load failure and reused after that, because a
     * ViewStub can be inflated only once.
     */
    private View mViewError;

    /**
     * Builds the failure callback for one page load; the captured url, not failingUrl, is what the
     * retry tap reloads, so a retry always reloads the original page.
     */
    private UrlErrorHandler getUrlErrorHandler(
            final Activity activity, final View parent,
            final AlWebView alWebView, final String url) {
        return new UrlErrorHandler() {
            @Override
            public void onUrlError(String failingUrl, String description) {
                if (null == mViewError) {
                    ViewStub stub = parent.findViewById(R.id.m4399_webview_stub_error_view);
                    mViewError = stub.inflate();
                }

                // Shows the error screen in place of the web view.
                mViewError.setVisibility(View.VISIBLE);
                alWebView.setVisibility(View.GONE);

                // Listeners are set again on each failure; setOnClickListener replaces the earlier
                // listener, so repeated failures do not stack handlers.
                mViewError.findViewById(R.id.m4399_webview_error_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The web view is shown again before the reload; if the reload fails,
                        // onUrlError runs again and hides it.
                        alWebView.setVisibility(View.VISIBLE);
                        mViewError.setVisibility(View.GONE);
                        alWebView.reloadUrl(url);
                    }
                });
                mViewError.findViewById(R.id.m4399_webview_error_view_header).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the error header opens the system Settings screen.
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
            }
        };
    }

    /**
     * No URL interceptors are installed; an empty array is passed rather than null.
     */
    private UrlInterceptor[] newInterceptors() {
        return new UrlInterceptor[]{};
    }

    /**
     * Inflating with a null root leaves the root element's layout params unapplied until the
     * caller attaches the returned view, hence the suppressed lint warning.
     */
    @SuppressLint("InflateParams")
    public View getView(
            final Activity activity, final String token,
            final OpeResultListener kickOutListener,
            final OpeResultListener verifyListener) {
        View parent = activity.getLayoutInflater().inflate(R.layout.m4399_ope_support_fragment_html, null);

        mWebView = parent.findViewById(R.id.m4399_webview_parent);
        // Page script reaches the JsInterface methods through the global name "opeNativeApi"; the
        // token and both listeners stay captured for the life of this view.
        mWebView.addJsInterface(
                new JsInterface(activity, token, kickOutListener, verifyListener), "opeNativeApi");

        // The same URL is given to the error handler, so a retry reloads exactly this page.
        String mUrlOfPage = OperateProvider.get().config().coupon.myEnterUrl;
        mWebView.loadUrl(
                mUrlOfPage, getUrlErrorHandler(activity, parent, mWebView, mUrlOfPage), newInterceptors());
        return parent;
    }

    /**
     * Asks the loaded page to re-render by running its window.couponRenderRefresh function.
     */
    public void refreshCouponView() {
        if (null != mWebView) {
            mWebView.loadUrl("javascript:window.couponRenderRefresh();");
        }
    }

    private static class JsInterface {
        private final Activity activity;
        private final String gameBoxToken;
        private final OpeResultListener kickOutListener;
        private final OpeResultListener verifyListener;

        public JsInterface(Activity activity,
                           final String token, final OpeResultListener kickOutListener,
                           final OpeResultListener verifyListener) {
            this.activity = activity;
            this.gameBoxToken = token;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        /**
         * User
         * <p>
         * {
         * 'gameBoxToken': 'string',
         * 'accountType': '4399'
         * }
         */
        @JavascriptInterface
        public String user() throws org.json.JSONException {
            // Builds a two-key object; a null token is written as JSON null.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("gameBoxToken").value(gameBoxToken)
                    .key("accountType").value("4399");
            return stringer.endObject().toString();
        }

        // {'code': '', 'toast': ''}
        @JavascriptInterface
        public void kickOut(final String content) throws org.json.JSONException {
            // content must be a JSON object, and malformed input throws JSONException. A missing
            // code becomes 0 and a missing toast becomes "", so {"code":3} calls onResult(3, "").
            JSONObject jsonObject = new JSONObject(content);
            kickOutListener.onResult(jsonObject.optInt("code"), jsonObject.optString("toast"));
        }

        @JavascriptInterface
        public void refreshUser(final String content) throws org.json.JSONException {
            // The page's user JSON is parsed into a new UserModel, which is handed to the provider
            // through refreshUserUnNotify.
            JSONObject jsonObject = new JSONObject(content);
            UserModel user = new UserModel();
            user.parse(jsonObject);
            OperateProvider.get().refreshUserUnNotify(user);
        }

        // { 'union': '', 'key':'', 'pkgName': '', 'clientId':'', 'boxId':'',
        // 'forumId': '', 'circleId': '', 'orientation': '', 'team': '' }
        @JavascriptInterface
        public String game() throws org.json.JSONException {
            // union falls back to "" when no pay config is available; every other field is read
            // directly from the config and OperateCenter.
            final PayConfig payConfig = ApiRecharge.singleton().config();
            final ConfigModel model = OperateProvider.get().config();
            final ConfigModel.GameBox gamebox = model.gamebox;
            final ConfigModel.Basic basic = model.basic;
            final OperateCenter center = OperateCenter.getInstance();
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("union").value(null == payConfig ? "" : payConfig.gameUnion)
                    .key("key").value(center.getConfig().getGameKey())
                    .key("pkgName").value(
                            AlContext.appContext().getPackageName())
                    .key("clientId").value(basic.clientId)
                    .key("boxId").value(gamebox.boxId)
                    .key("forumId").value(gamebox.forumsId)
                    .key("circleId").value(gamebox.circleId)
                    .key("orientation").value(center.getConfig().getOrientation())
                    .key("team").value(basic.team);
            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public String gameBox() throws org.json.JSONException {
            // Reports whether the game box is installed, the device udid, and the game box version
            // name and code.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("installed").value(AlChecker.isGameBoxInstalled())
                    .key("udid").value(OperateProvider.get().udid())
                    .key("versionName").value(App.gameBoxVersion())
                    .key("versionCode").value(App.gameBoxVersionCode());
            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public String device() throws org.json.JSONException {
            // Reports the device model, the system version, the API level and the current network
            // type.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("model").value(Build.MODEL)
                    .key("version").value(Device.SystemVersion)
                    .key("api").value(Build.VERSION.SDK_INT)
                    .key("network").value(Device.networkType());
            return stringer.endObject().toString();
        }

        // { isPortrait: true, forCloud: true }
        @JavascriptInterface
        public String sdk() throws org.json.JSONException {
            // Only the two portrait constants count as portrait; an unspecified or landscape
            // request, for example, gives isPortrait false.
            final int orientation = activity.getRequestedOrientation();
            final boolean isPortrait =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation ||
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == orientation;

            JSONStringer stringer;
            // screenRecordSupport needs API 21 or higher and ApiRecord.support(); because &&
            // short-circuits, support() is never called below API 21. cid is always the empty
            // string.
            stringer = new JSONStringer()
                    .object()
                    .key("isPortrait").value(isPortrait)
                    .key("forCloud").value(OperateProvider.get().forCloud())
                    .key("source").value(Res.getString(R.string.m4399_ope_could_game_coupon_general))
                    .key("device").value(OperateProvider.get().devRaw())
                    .key("env").value(OperateProvider.get().devCipher())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("screenRecordSupport").value(
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ApiRecord.support())
                    .key("cid").value("");
            // The layout dimensions are added only on API 23 and above; on older devices the page
            // gets no width, height or close keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each value from calculate is doubled and then passed through Res.px2dip, so a
                // measurement of 150 becomes 300 before conversion.
                int width = Res.px2dip(UserCenterNewHandler.calculate(activity.getWindow(), "width") * 2);
                int height = Res.px2dip(UserCenterNewHandler.calculate(activity.getWindow(), "height") * 2);
                int mainWidth = Res.px2dip(UserCenterNewHandler.calculate(activity.getWindow(), "left") * 2);
                int viceWidth = Res.px2dip(UserCenterNewHandler.calculate(activity.getWindow(), "viceWidth") * 2);

                // closeWidth and closeHeight are always reported as 0.
                stringer.key("width").value(width)
                        .key("height").value(height)
                        .key("mainWidth").value(mainWidth)
                        .key("viceWidth").value(viceWidth)
                        .key("closeWidth").value(0)
                        .key("closeHeight").value(0);
            }
            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public void bindPhone(final String content) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CouponVerifyDialog(activity, verifyListener).show();
                }
            });
        }

        // Stores each delay under the current uid and returns all delays without the uid prefix
        @JavascriptInterface
        public String sync(String content) throws org.json.JSONException {
            // Each key in content is stored under "<uid>-<key>" in the shared delay JSON,
            // overwriting any earlier value for that key; uid 42 with {"a":5} stores "42-a":5.
            // getInt throws if a value is not an integer.
            DelayedCouponController dcc = OperateProvider.get().getDelayHelper();
            JSONObject jsonObject = new JSONObject(content);
            for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                dcc.getDelayCouponJson().put(OperateProvider.get().user().uid + "-" + key, jsonObject.getInt(key));
                // init is run again after every put, so it always sees the entries added so far.
                dcc.init();
            }
            // Returns the whole delay JSON with every "<uid>-" occurrence removed, so the current
            // user's entries come back under their bare keys, for example {"a":5}.
            String cheated = dcc.getDelayCouponJson().toString().replaceAll(OperateProvider.get().user().uid + "-", "");
            return cheated;
        }

        @JavascriptInterface
        public void performAction(final String input) throws org.json.JSONException {
            // Parses input into a ProtocolSupportModel and passes it, together with the activity,
            // to OperateActionImpl.useJs.
            final JSONObject json = new JSONObject(input);

            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
            model.parse(json);

            OperateActionImpl.useJs(activity, model);
        }
    }

    /**
     * The back key can cancel this dialog but a touch outside it cannot; the close icon dismisses
     * it without calling the listener, and only the confirm button reports to verifyListener.
     */
    private static class CouponVerifyDialog extends AbsDialog {
        private final OpeResultListener verifyListener;

        public CouponVerifyDialog(Activity activity, OpeResultListener verifyListener) {
            super(activity, new Builder()
                    .layout(R.layout.m4399_ope_coupon_verify_dialog)
                    .cancelable(true)
                    .width(R.dimen.m4399_ope_dialog_width_304));
            setCanceledOnTouchOutside(false);
            setOwnerActivity(activity);
            this.verifyListener = verifyListener;
        }

        /**
         * There are no params to apply, because the Builder in the constructor sets the layout and
         * width.
         */
        @Override
        protected void applyParams() {
        }

        @Override
        protected void onViewCreated() {
            findViewById(R.id.m4399_ope_id_iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            final AlignTextView title = findViewById(R.id.m4399_ope_id_atv_coupon_verify_title);
            final AlignTextView content = findViewById(R.id.m4399_ope_id_atv_coupon_verify_content);
            final Button button = findViewById(R.id.m4399_ope_id_btn_coupon_verify_confirm);

            title.drawText(Res.getString(R.string.m4399_ope_could_game_coupon_verify_title),
                    R.color.m4399_ope_color_333333, 4.5f, 16);
            content.drawText(Res.getString(R.string.m4399_ope_could_game_coupon_verify_content),
                    R.color.m4399_ope_color_666666, 2f, 14);
            button.setText(R.string.m4399_ope_could_game_coupon_verify_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports code 0 with the dialog's content text as the message, then dismisses
                    // the dialog.
                    verifyListener.onResult(
                            0, Res.getString(R.string.m4399_ope_could_game_coupon_verify_content));
                    dismiss();
                }
            });
        }
    }
}
