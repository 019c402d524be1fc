/*
 * Runs a one-tap login through the object returned by authHelper() and turns a successful token
 * into a request to the login result provider. init checks that the id, key and API values are
 * present, keeps the helper and starts a pre-login. login first waits for a valid pre-login status
 * and then opens the auth flow in loginImpl. A successful token is kept in mCmr and sent with
 * signed params, and onNegotiateFinished reuses that same mCmr and mApi, so it depends on an
 * earlier successful login. After every token callback, success or failure, the pre-login status
 * is reset and refreshed for the next attempt.
 */
package cn.m4399.operate.account.onekey.cm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.cm.attr.CmUiAssemble;
import cn.m4399.operate.account.onekey.main.Api;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.LoginResultProvider;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import q.d;
import q.e;

import z.a_2;
import z.c_2;

public class CmLoginImpl implements LoginImpl {
    /**
     * Code expected by the page-start hook when the login page opens; any other start code is
     * turned into a login error.
     */
    public final static String CODE_START_ACTIVITY_SUCCESS = "200087";

    private final static int CODE_REQUEST_AUTH = 110;
    private final String mServiceType;
    private final String mMnType;
    private final CmPreLoginStatusProvider mPreLoginStatusProvider;
    private final LoginResultProvider mLoginResultProvider;

    /**
     * Assigned only in init, after the config check passes; loginImpl and the lifecycle callbacks
     * call it, so a login needs a successful init first.
     */
    private d mGenAuthHelper;
    /**
     * Last successful token result; params reads its token, so it must be set before params runs.
     */
    private CmLoginResult mCmr;
    /**
     * Set from config.cmApi() only when login's pre-login check passes, and passed as the first
     * argument to both provide calls.
     */
    private String mApi;

    public CmLoginImpl(String type, String mnType) {
        mServiceType = type;
        mMnType = mnType;
        mPreLoginStatusProvider = new CmPreLoginStatusProvider();
        // The result provider gets fixed operator name and version strings plus mnType here; its
        // app id is added later in init.
        mLoginResultProvider = new LoginResultProvider("cmcc", "5.9.6", mnType);
    }

    /**
     * Obtains the helper from d.f with the application context; CmPreLoginStatusProvider calls
     * this directly instead of using mGenAuthHelper.
     */
    public static d authHelper() {
        return d.f(AlContext.appContext());
    }

    /**
     * Registers a page-start hook and the UI extension, then requests the token with the given id
     * and key; the finish listener comes from LoginContext, not from the listener argument of
     * login.
     */
    private void loginImpl(Activity activity, String cmId, String cmKey, LoginUiModel uiModel, AccountNegotiation mAccountNegotiation) {
        final OnLoginFinishedListener listener = LoginContext.get().onLoginFinishedListener();

        // Hook start up
        mGenAuthHelper.l(new c_2() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject data) {
                AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", resultCode, CODE_START_ACTIVITY_SUCCESS);

                // A start code of 200087 only means the page opened; the token itself arrives
                // later in onGetTokenComplete, so only other start codes are reported here.
                if (!resultCode.equals(CODE_START_ACTIVITY_SUCCESS)) {
                    LoginContext.onLoginError(listener, Integer.parseInt(resultCode), String.valueOf(data));
                }
            }
        });

        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        // Show 3rd service and Operator Type.
        MNC.showP3rdAndMNC(R.string.m4399_login_3rd_cm);

        // Handle extra actions for UI
        registerExtendView(activity, uiModel);

        mGenAuthHelper.h(cmId, cmKey, new e() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                // fromResult already aligns the code, so a raw 103000 arrives here as 0 and a raw
                // 200020 cancel as 80200.
                CmLoginResult loginResult = CmLoginResult.fromResult(result);
                AlLog.d("====== 3.3 CmUnion callback: %s", loginResult.success());
                AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, result);

                if (loginResult.success()) {
                    // Stored before provide is called because params reads mCmr.token.
                    mCmr = loginResult;
                    mGenAuthHelper.j();

                    // The UI model's extra args are copied into a new HashMap, so params can add
                    // its keys without changing the model's own map.
                    mLoginResultProvider.provide(mApi, params("", new HashMap<>(uiModel.extraArg())),
                            listener, mAccountNegotiation);
                } else {
                    // Both 80200, the aligned cancel code, and 80201 are treated as a cancel by
                    // the user.
                    boolean realCancel = loginResult.resultCode == 80200
                            || loginResult.resultCode == 80201;
                    if (realCancel || loginResult.isNetworkIssue()) {
                        // Should release the auth page.
                        mGenAuthHelper.j();
                    }
                    // Cancels are not reported as errors, but every failure, cancels included,
                    // still reaches onLoginError below.
                    if (!realCancel) {
                        report3rdLoginError(loginResult.resultCode, loginResult, cmId);
                    }
                    LoginContext.onLoginError(listener, loginResult.resultCode, loginResult.resultDesc);
                }
                // Runs on success and on failure alike, so each token callback is followed by a
                // fresh pre-login.
                mPreLoginStatusProvider.reset();
            }
        });
    }

    /**
     * Fills the given map in place and returns it; the sign is computed from the same token,
     * clientId, package name, mnType and username that go into the map. The first token call
     * passes an empty username, while onNegotiateFinished passes the negotiated one with an empty
     * map.
     */
    private Map<String, String> params(String username, Map<String, String> params) {
        params.put("accessToken", mCmr.token);
        String clientId = LoginContext.get().clientId();
        params.put("clientId", clientId);
        String pkgName = App.packageName();
        params.put("packageName", pkgName);
        params.put("service", mMnType);
        params.put("username", username);
        params.put("sign", Api.sign(mCmr.token, clientId, pkgName, mMnType, username));
        return params;
    }

    // <editor-fold defaultstate="collapsed" desc="UI">
    private void registerExtendView(Activity activity, LoginUiModel uiModel) {
        // Registered on the Application so it also sees the activity opened by the helper; the
        // callback stays active until some activity is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(
                new ActivityLifecycle() {
                    // Matches the exact class name, so only that auth activity gets the extended
                    // UI.
                    private boolean isTarget(Activity activity) {
                        return activity.getClass().getName()
                                .equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
                    }

                    // onActivityPreCreated is only delivered on Android 10 (API 29) and later,
                    // which is why onActivityCreated repeats the same registration as a fallback.
                    @Override
                    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                        AlLog.v("---- onActivityPreCreated  ----");
                        registerUiModel(activity);
                    }

                    // Fallback.
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        AlLog.v("++++ onActivityCreated  ++++");
                        registerUiModel(activity);
                    }

                    // Handle extra
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Non-target activities are ignored; on each resume of the target, the
                        // extension is registered again and then the extra login handler is
                        // applied.
                        if (!isTarget(activity)) {
                            return;
                        }
                        registerUiModel(activity);
                        LoginContext.get().extraLoginHandler().apply(activity);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Removes this callback when any activity is destroyed, not only the
                        // target, so each login registers a new one.
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }

                    // Builds a new CmUiAssemble on every call and hands the extended view to the
                    // helper; for one auth activity this runs on creation and again on each
                    // resume.
                    private void registerUiModel(Activity activity) {
                        if (!isTarget(activity)) {
                            return;
                        }
                        // Extend UI Model
                        CmUiAssemble assemble = new CmUiAssemble();
                        assemble.preBuild(uiModel);
                        a_2.a_3 extendView = assemble.extendView(activity, uiModel);
                        // Register extend view
                        mGenAuthHelper.k(extendView.L());
                    }
                });
    }
    //</editor-fold>

    private void report3rdLoginError(int code, CmLoginResult loginResult, String cmId) {
        // The report carries the aligned code, the whole CmLoginResult, the subject 3rd_login and
        // the current MNC value, and is committed at once.
        JSONObject exp = new Exp().subject("3rd_login").result(new AlResult<>(
                code, false, "cm union login failure", loginResult))
                .provider("cmcc", "4.5.9", MNC.value(), cmId)
                .build();
        ExpReport.commit(exp);
    }

    /**
     * A still-valid pre-login status answers at once without another request; otherwise the
     * listener gets the code and message of a new pre-login.
     */
    @Override
    public void canSupport(final OnResultListener listener) {
        // Required to access network to get the results.
        mPreLoginStatusProvider.provide(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                listener.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return mPreLoginStatusProvider.get();
    }

    @Override
    public boolean hadInit() {
        // Returns true even before init has run or after init rejected the config.
        return true;
    }

    @Override
    public void init(ClientConfig config, OnResultListener listener) {
        // All three values are needed: the id and key for the helper calls, and the API for the
        // result provider.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            // Code 180 signals missing config; init stops here without creating the helper or
            // starting a pre-login.
            listener.onResult(180L,
                    Res.getString(R.string.m4399_login_error_config_miss));
            return;
        }

        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.6");

        mGenAuthHelper = authHelper();

        // init's listener is answered later by the pre-login callback, so the init result arrives
        // asynchronously.
        mPreLoginStatusProvider.init(mMnType, config, listener);

        mLoginResultProvider.withAppId(config.cmId());
    }

    @Override
    public void login(final Activity activity, final ClientConfig config, final LoginUiModel loginUiModel,
                      final OnLoginFinishedListener listener, final AccountNegotiation accountNegotiation) {
        // A valid pre-login status leads to loginImpl; otherwise a new pre-login runs, and if it
        // fails, its code and message go to onLoginError with the caller's listener.
        mPreLoginStatusProvider.provide(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                if (result.success()) {
                    // mApi is only set here, so onNegotiateFinished relies on a login that got
                    // this far.
                    mApi = config.cmApi();
                    loginImpl(activity, config.cmId(), config.cmKey(),
                            loginUiModel, accountNegotiation);
                } else {
                    LoginContext.onLoginError(listener, result.code(), result.message());
                }
            }
        });
    }

    @Override
    public void onNegotiateFinished(String username) {
        // Sends the token from the last successful login again, now with the negotiated username
        // in a fresh map, through the provide overload without AccountNegotiation.
        mLoginResultProvider.provide(mApi, params(username, new HashMap<>()),
                LoginContext.get().onLoginFinishedListener());
    }

    @Override
    public String serviceType() {
        return mServiceType;
    }
}
