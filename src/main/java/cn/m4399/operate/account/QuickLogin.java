/*
 * Runs a password-free login. checkEnable asks a server for an on/off switch. If the switch is on,
 * it starts the LoginNonPassword SDK and reports whether the device can use it. doLogin opens the
 * SDK login screen. On success it trades the returned refresh token and uid for an OauthModel, and
 * runs a verification step followed by a second refresh when the server asks for one. The outcomes
 * handled here end in Login.singleton().postLogin, and some failures first call disableQuickLogin.
 * initConfig must start the extra login handler first, because newUiModel later reads that
 * handler's privacy list and checked state.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountCandidate;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.Client;
import cn.m4399.operate.account.onekey.api.LoginNonPassword;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.Options;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.account.onekey.api.User;
import cn.m4399.operate.account.onekey.main.ExtraLoginHandler;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.Verify;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class QuickLogin {
    /**
     * Code reported by checkEnable when the response code is 200 but quick login did not come out
     * enabled. The server message is passed along with it.
     */
    private static final int ERROR_MALFORMED_SUCCESS = 188;
    /**
     * SDK login code on which doLogin also disables quick login before posting the failure.
     */
    private static final int ERROR_6MORE_ACCOUNTS = 102;

    /**
     * Calls canSupport only from inside init's callback, whatever init returned. Init's own code
     * is only logged. The listener receives canSupport's code, cast to int, and success is true
     * only when that code is 0.
     */
    private void initQuickLogin(final AlListener<Void> listener) {
        LoginNonPassword.init(new Options().debuggable(false).appContext(AlContext.appContext()),
                new Client().withId(OperateProvider.get().config().basic.clientId),
                new OnResultListener() {
                    @Override
                    public void onResult(long code, String message) {
                        AlLog.v("QuickLogin init: %s, %s", code, message);
                        LoginNonPassword.canSupport(new OnResultListener() {
                            @Override
                            public void onResult(long code, String message) {
                                AlLog.v("QuickLogin canSupport?:" + code);
                                listener.onFinished(new AlResult<>((int) code, code == 0, message));
                            }
                        });
                    }
                });
    }

    private Login loginInstance() {
        return Login.singleton();
    }

    /**
     * Builds the privacy text as a format template. Placeholders are numbered i + 2 so that they
     * line up with contents[i + 1], while contents[0] holds the operator privacy. For example, two
     * entries append "《%2$s》、《%3$s》" after the "and" text, and contents gets length 3.
     */
    private LoginUiModel newUiModel(View.OnClickListener cusListener,
                                    View.OnClickListener onePwdLogin) {
        ExtraLoginHandler handler = LoginContext.get().extraLoginHandler();
        JSONArray array = handler.privacyList();
        final int len = array.length();
        StringBuilder privacyString = new StringBuilder(Res.getString(R.string
                .m4399_login_account_privacy_basic));
        PrivacySpannableHolder.Content[] contents =
                new PrivacySpannableHolder.Content[len + 1];
        contents[0] = new PrivacySpannableHolder.OperatorPrivacy(R.color.m4399_ope_color_666666);
        // The joining text is added only when there is at least one extra privacy entry.
        if (len > 0) {
            privacyString.append(Res.getString(R.string.m4399_ope_quick_auth_and));
        }
        //《%2$s》、《%3$s》、《%4$s》
        for (int i = 0; i < len; i++) {
            JSONObject privacy = array.optJSONObject(i);
            // A non-object entry adds no placeholder and leaves its contents slot null. Later
            // entries keep the i + 2 numbering.
            if (privacy == null) {
                continue;
            }
            privacyString.append(i == 0 ? "《%" : "、《%").append(i + 2).append("$s》");
            contents[i + 1] = new PrivacySpannableHolder.Privacy(privacy.optString("name"),
                    Res.getColor(R.color.m4399_ope_color_666666), privacy.optString("url"));
        }

        // The two click listeners are bound to the left and right extra-login views.
        return new LoginUiModel()
                .privacyChecked(handler.privacyChecked())
                .privacySpans(new PrivacySpannableHolder(privacyString.toString(), contents))
                .extendView(new LoginUiModel.ExtendViewHolder(R.id.m4399_ope_extra_login_left,
                                cusListener),
                        new LoginUiModel.ExtendViewHolder(R.id.m4399_ope_extra_login_right,
                                onePwdLogin));
    }

    /**
     * Reports the failed refresh with its code and message, then still posts the failure to Login
     * so the login flow ends.
     */
    private void onRefreshError(Activity activity, AlResult<OauthModel> result) {
        new OpeExpReport().action("login.auth.refresh_token")
                .entry(activity)
                .statusCode(result.code())
                .errorResponse(result.message()).report();
        loginInstance().postLogin(result);
    }

    /**
     * First token exchange after SDK login, sent with an empty third argument. Both overloads send
     * success to verifyIfNeed and failure to onRefreshError.
     */
    private void refreshUser(final Activity activity, final String token, final String uid) {
        OperateProvider.get().refreshUser(token, uid, "",
                new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            verifyIfNeed(activity, result, token, uid);
                        } else {
                            onRefreshError(activity, result);
                        }
                    }
                });
    }

    /**
     * Retry after verification, posted directly with the uid body, the captcha JSON from the
     * verify result and the same refresh token. Success goes back through verifyIfNeed, so if the
     * server asks for verification again, another round starts.
     */
    private void refreshUser(final Activity activity,
                             final String token, final String uid,
                             RetValue verify) {
        ChainedMap<String, String> body = OperateProvider.get().devBodyUseUid(uid)
                .chain("captcha", verify.jsonfy())
                .chain("refresh_token", token);
        Request.post()
                .api("https://m.api.example/openapiv2/oauth-getinfobyrefresh.html")
                .body(body)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            verifyIfNeed(activity, result, token, uid);
                        } else {
                            onRefreshError(activity, result);
                        }
                    }
                });
    }

    private void verifyIfNeed(final Activity activity,
                              final AlResult<OauthModel> result,
                              final String token, final String uid) {
        // data() is read without a null check; this path is reached only from a successful result.
        OauthModel oauth = result.data();
        if (oauth.needVerify()) {
            // Login later by onFinish callback if `needVerify`.
            new Verify().doVerify(activity, oauth.verifyModel, uid, new AlListener<RetValue>() {
                @Override
                public void onFinished(AlResult<RetValue> pr) {
                    if (pr.success()) {
                        refreshUser(activity, token, uid, pr.data());
                    } else {
                        // If verification fails, quick login is disabled and the verify failure is
                        // wrapped as an OauthModel result for postLogin.
                        loginInstance().disableQuickLogin();
                        loginInstance().postLogin(new AlResult<OauthModel>(pr));
                    }
                }
            });
        } else {
            loginInstance().postLogin(result);
        }
    }

    /**
     * Sends the device body plus the current user state and the switch key. Quick login counts as
     * enabled only when the request succeeds and func_switch is 1. The SDK is not initialised when
     * the switch is off.
     */
    void checkEnable(final AlListener<Void> listener) {
        HashMap<String, String> params = OperateProvider.get().devBody();
        String state = OperateProvider.get().user().state;
        params.put("state", state);
        params.put("key", "sdk_third_login_swith");
        Request.post()
                .api("https://m.api.example/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // When it's open, the value of func_switch is equal to 1,
                        // others are 0
                        boolean enableQuickLogin = false;
                        if (result.success()) {
                            enableQuickLogin = result.data().json()
                                    .optInt("func_switch") == 1;
                        }
                        if (enableQuickLogin) {
                            initQuickLogin(listener);
                        } else {
                            // Example: a 200 response whose func_switch is 0 yields code 188 with
                            // the server message. Any other code yields AlResult.BAD.
                            if (result.code() == 200) {
                                listener.onFinished(new AlResult<Void>(ERROR_MALFORMED_SUCCESS,
                                        false, result.message()));
                            } else {
                                listener.onFinished(AlResult.BAD);
                            }
                        }
                    }
                });
    }

    void doLogin(final Activity activity,
                 final View.OnClickListener onCus,
                 final View.OnClickListener onPwdLogin) {
        LoginNonPassword.login(activity, new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(long code, String message, User user) {
                // Code 0 means the SDK login succeeded and user carries the refresh token and uid
                // used for the server exchange.
                if (code == 0) {
                    // Stored before the refresh starts, so it is recorded even if the refresh
                    // later fails.
                    SdkPreference.set("key_login_type", "quick");
                    refreshUser(activity, user.refreshToken(), user.uid());
                    return;
                }

                if (code == ERROR_6MORE_ACCOUNTS) {
                    loginInstance().disableQuickLogin();
                }

                // Code 80200 becomes error 1. Every other failure, including 102, becomes 22, and
                // the SDK message is passed through.
                int error = code == 80200 ? 1 : 22;
                loginInstance().postLogin(new AlResult<OauthModel>(error, false, message));
            }
        }, new AccountNegotiation() {
            @Override
            public void onMultiAccount(String id, List<AccountCandidate> candidates) {
                // Shown when the SDK finds several accounts for the id. Picking one is handled
                // inside the dialog through the candidate. Only a cancel posts the user-cancelled
                // result with code 18.
                QuickLoginNegotiation dialog = new QuickLoginNegotiation(activity, id, candidates);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loginInstance().postLogin(new AlResult<OauthModel>(
                                18,
                                false,
                                R.string.m4399_ope_account_login_user_cancelled
                        ));
                    }
                });
                dialog.show();
            }
        }, newUiModel(onCus, onPwdLogin));
    }

    /**
     * Starts the extra login handler first and initialises the SDK only if that succeeds. The
     * combined result carries the SDK init status plus the handler's entry. A handler failure
     * passes straight to the listener and skips SDK init.
     */
    void initConfig(final AlListener<ExtraLoginHandler.Entry> listener, int gravityOfTextView) {
        LoginContext.get().extraLoginHandler().init(new AlListener<ExtraLoginHandler.Entry>() {
            @Override
            public void onFinished(final AlResult<ExtraLoginHandler.Entry> prStart) {
                if (prStart.success()) {
                    initQuickLogin(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> prQuickInit) {
                            listener.onFinished(new AlResult<>(prQuickInit, prStart.data()));
                        }
                    });
                } else {
                    listener.onFinished(prStart);
                }
            }
        }, gravityOfTextView);
    }
}
