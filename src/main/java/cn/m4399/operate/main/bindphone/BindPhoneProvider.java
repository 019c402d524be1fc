/*
 * Asks the server for the phone-binding page address or the current binding status and reports
 * outcomes through an OpeResultListener. Both requests post the developer body from
 * OperateProvider plus the user's state. provider shows a progress dialog and then either opens
 * BindPhoneFragment with the returned URL, which reports later, or answers the listener at once.
 * bindPhoneState answers with 0, 2, 6 or 3 and then passes the response code to
 * ApiAccount.kickOut.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * 绑定手机 Provider.
 */
public class BindPhoneProvider {
    private static final String OAUTH_GET_URL = "https://api.example/openapiv2/oauth-geturl.html";
    private static final String CHECK_BIND_PHONE = "https://api.example/openapiv2/oauth-userInfoCheck.html";
    private static final String TYPE_SAFE_BIND_PHONE = "SAFE_BIND_PHONE";

    /**
     * 启动绑定手机号码界面.
     *
     * @param activity 父 Activity.
     * @param listener 回调.
     */
    public static void provider(final Activity activity,
            final OpeResultListener listener) {

        // An invalid activity returns silently, and the listener is not called in that case.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(activity, R.string.m4399_ope_loading);
        dialog.show();

        Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        // The type field selects the safe phone-binding flow on the same OAuth URL endpoint.
        body.put("type", TYPE_SAFE_BIND_PHONE);

        Request.post().api(OAUTH_GET_URL).body(body).execute(JSONModel.class,
                new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {

                        // Dismissed first, whatever the response code, so the dialog closes before
                        // any page or callback.
                        dialog.dismiss();

                        final JSONModel json = result.data();
                        // Codes: 200 opens the page and leaves the result to
                        // BindPhoneFragment.onDestroy; 201 (BindPhoneFragment.STATE_BOUND_SERVER)
                        // reports 2 with the already-bound text; anything else reports 3 with the
                        // server message.
                        if (result.code() == 200) {
                            HtmlFullScreenFragment54.Creator().clazz(BindPhoneFragment.class)
                                    .url(json.json().optString("url"))
                                    .navigation(2)
                                    .start(activity, OperateActivity.class);
                        } else if (result.code() == BindPhoneFragment.STATE_BOUND_SERVER) {
                            // User had bound phone already.
                            listener.onResult(2,
                                    Res.getString(R.string.m4399_ope_bind_phone_has_bound));
                        } else {
                            listener.onResult(3, result.message());
                            // Runs after the listener has been told 3, with the same code and
                            // message.
                            ApiAccount.kickOut(activity, result.code(), result.message());
                        }
                    }
                });

    }

    /**
     * 查询用户是否已经绑定手机号.
     * <p>
     * 以结果码形式反馈。
     * <pre>
     *     0: 未绑定手机号。
     *     2: 已经绑定手机号。
     *     6: Token 已经失效。
     *     3: 其他错误。
     * </pre>
     *
     * @param listener 查询回调。
     */
    public static void bindPhoneState(final OpeResultListener listener) {

        Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);

        Request.post().api(CHECK_BIND_PHONE).body(body).execute(JSONModel.class,
                new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {

                        // Only a 200 response reads the JSON. A bind_phone of "1" gives 2; any
                        // other value gives 0, including a missing field, which optString reads as
                        // an empty string.
                        if (result.code() == 200) {
                            JSONObject json = result.data().json();
                            boolean isBound = json.optString("bind_phone").equals("1");

                            // The server message is passed along with both 0 and 2.
                            listener.onResult(isBound ? 2 : 0, result.message());
                        } else if (result.code() == 606) {
                            // Token invalid
                            listener.onResult(6, result
                                    .message());
                        } else {
                            // other errors
                            listener.onResult(3, result.message());
                        }

                        // Called for every outcome, including 200, after the listener has been
                        // answered, with the game activity from OperateProvider because no
                        // activity is passed in.
                        ApiAccount.kickOut(OperateProvider.get().gameActivity(), result.code(),
                                result.message());
                    }
                });
    }
}
