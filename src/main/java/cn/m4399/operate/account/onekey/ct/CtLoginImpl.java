/*
 * Runs the LoginImpl one-key login flow on top of the CT SDK's CtAuth singleton. init checks three
 * config values, initializes CtAuth and starts a pre-login through CtPreLoginStatusProvider; login
 * makes sure a valid pre-login exists before it opens the SDK auth page. The page result is parsed
 * into a CtLoginResult. On success it is stored in mCtr and signed into request parameters, which
 * LoginResultProvider sends to the address saved in mApi; onNegotiateFinished later reuses mCtr
 * and mApi with a user id. After every auth page result the pre-login state is reset, so the next
 * login needs a fresh pre-login.
 */
package cn.m4399.operate.account.onekey.ct;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.component.ViewExtender;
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

public class CtLoginImpl implements LoginImpl {
    /**
     * Set from config.ctApi() only after a successful pre-login in login, and read by both provide
     * calls; it is null until then.
     */
    private String mApi;
    private final String mMnType;
    private final String mServiceType;
    private final LoginResultProvider mLoginResultProvider;
    /**
     * Last successful auth page result; params reads its codes, so it has to be set before params
     * runs.
     */
    private CtLoginResult mCtr;
    /* Whether the CT SDK has been initialized. */
    private boolean mHadInit;
    /**
     * Copied from config.ctKey() in init; used for CtAuth init, error reports and as the
     * LoginResultProvider app id.
     */
    private String mAppId;
    private final CtPreLoginStatusProvider mPreLoginStatusProvider;
    /**
     * The lifecycle callback currently registered for the auth page, kept so it can be
     * unregistered before a new one is added.
     */
    private ActivityLifecycle mExtendLifecycle;

    public CtLoginImpl(String serviceType, String mnType) {
        mServiceType = serviceType;
        mMnType = mnType;
        mPreLoginStatusProvider = new CtPreLoginStatusProvider();
        mLoginResultProvider = new LoginResultProvider(
                "tianyi", "4.5.9", mnType);
    }

    /**
     * Fills the caller's map with the stored access and auth codes, the client id, package name,
     * service type and user id, plus a sign that Api.sign computes over those six values in that
     * order; keys of the same name already in extra are overwritten. Example: onNegotiateFinished
     * passes a fresh empty map, while the login callback passes a copy of uiModel.extraArg() with
     * an empty user id.
     */
    private Map<String, String> params(String userId, Map<String, String> extra) {
        extra.put("accessCode", mCtr.accessCode);
        extra.put("authCode", mCtr.authCode);
        String clientId = LoginContext.get().clientId();
        extra.put("clientId", clientId);
        String packageName = App.packageName();
        extra.put("packageName", packageName);
        extra.put("service", mMnType);
        extra.put("username", userId);
        extra.put("sign", Api.sign(mCtr.accessCode, mCtr.authCode,
                clientId, packageName, mMnType, userId));
        return extra;
    }

    /**
     * Initializes the SDK singleton with the app context, whatever mAppId holds at that moment and
     * the configured secret, with debug mode taken from the app options, and then marks this
     * instance initialized.
     */
    private void initCtAuth(ClientConfig config) {
        CtAuth.getInstance().init(AlContext.appContext(), mAppId, config.ctSecret(),
                AlContext.options().debuggable);
        mHadInit = true;
        AlLog.d("====== 1.2 Init 3rd service: %s ======", serviceType() + ", " + hadInit());
    }

    /**
     * Builds the SDK page and view configs from uiModel, registers the lifecycle hook for extend
     * views and opens the SDK auth activity; all later work happens in the result callback.
     */
    private void loginImpl(final Activity activity, final LoginUiModel uiModel,
                            final AccountNegotiation negotiation) {
        final OnLoginFinishedListener listener = LoginContext.get().onLoginFinishedListener();
        final CtUiAssemble uiAssemble = new CtUiAssemble(activity.getLayoutInflater());

        AlLog.d("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(R.string.m4399_login_3rd_ct);

        registerExtendView(activity, uiModel);

        final AuthViewConfig viewConfig = uiAssemble.view(uiModel);
        CtAuth.getInstance().openAuthActivity(activity, uiAssemble.page(uiModel), viewConfig,
                new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        final CtLoginResult ctr = CtLoginResult.fromResult(result);
                        AlLog.d("====== 3.3 CtUnion callback: %s", ctr.success());
                        AlLog.v("****** 3.3 CtUnion callback: %s", result);

                        if (ctr.success()) {
                            // On success the auth page is closed before the result is stored and
                            // sent. The request uses a copy of uiModel.extraArg(), so the model's
                            // map is left unchanged, and the user id is still empty at this stage.
                            CtAuth.getInstance().finishAuthActivity();
                            mCtr = ctr;
                            mLoginResultProvider.provide(mApi, params("", new HashMap<>(uiModel.extraArg())),
                                    listener, negotiation);
                        } else {
                            int code = ctr.code();
                            // Codes 80200 and 80201 always close the page and are not reported.
                            // Any other failure closes the page only when there are no extend
                            // views and the assembled page does not use the other-login button,
                            // and it is reported either way. Example: code 80201 closes the page
                            // and skips the report, while any other code with extend views leaves
                            // the page open but still reports.
                            boolean otherLogin = code == 80200 || code == 80201;

                            if (otherLogin || uiModel.noExtendView() && !uiAssemble.useOtherLoginBtn) {
                                CtAuth.getInstance().finishAuthActivity();
                            }
                            if (!otherLogin) {
                                report3rdLoginError(code, ctr);
                            }
                            // Every failure, including codes 80200 and 80201, is passed on to the
                            // listener.
                            LoginContext.onLoginError(listener, code, ctr.message());
                        }

                        // Need pre-login again before next login
                        mPreLoginStatusProvider.reset();
                    }
                });
    }

    // Extends view for activity lifecycle to manage
    private void registerExtendView(Activity activity, final LoginUiModel uiModel) {
        // The callbacks fire for every activity in the application, so each one compares the class
        // name against this value before acting.
        final String authActivityName =
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity";

        // Remembers the privacy check state across pause and resume of the auth page.
        if (mExtendLifecycle != null) {
            // Removing the previous callback first keeps only one hook active, so repeated logins
            // do not stack callbacks that hold an older uiModel.
            activity.getApplication().unregisterActivityLifecycleCallbacks(mExtendLifecycle);
        }
        mExtendLifecycle = new ActivityLifecycle() {
            // -1 means no state has been saved yet; 0 means the box was checked and 1 that it was
            // unchecked at the last pause.
            private int checkState = -1;

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity.getClass().getName().equals(authActivityName)) {
                    CheckBox privacy = activity.findViewById(R.id.ct_auth_privacy_checkbox);
                    if (privacy != null) {
                        checkState = privacy.isChecked() ? 0 : 1;
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity.getClass().getName().equals(authActivityName)) {
                    // Attach extend views each time the auth page resumes.
                    ViewExtender.extend(activity, uiModel.extendViewHolders());
                    // Lets the extra login handler adjust the auth page on every resume, after the
                    // extend views are wired.
                    LoginContext.get().extraLoginHandler()
                            .apply(activity);

                    // Apply the configured check state only if none was saved yet.
                    CheckBox privacy = activity.findViewById(R.id.ct_auth_privacy_checkbox);
                    if (privacy != null && checkState == -1) {
                        // Example: the user unchecks the box and the page pauses, so checkState
                        // becomes 1, and on a later resume the default from privacyChecked() is
                        // not applied over the user's choice.
                        privacy.setChecked(uiModel.privacyChecked());
                    }
                }
            }

        };
        activity.getApplication().registerActivityLifecycleCallbacks(mExtendLifecycle);
    }

    /**
     * Reports a failed auth page result with its code and the parsed result, tagged with the
     * current network value and mAppId.
     */
    private void report3rdLoginError(int code, CtLoginResult result) {
        ExpReport.commit(new Exp()
                .subject("3rd_login")
                .result(new AlResult<>(code, false,
                        "3rd login failure", result))
                .provider("tianyi", "4.5.9",
                        MNC.value(), mAppId)
                .build());
    }

    @Override
    public void canSupport(final OnResultListener listener) {
        // Without init no pre-login is attempted; the listener gets 80103 with the not-initialized
        // message.
        if (!hadInit()) {
            listener.onResult(
                    80103L,
                    Res.getString(R.string.m4399_login_error_not_init));
            return;
        }

        // Reuses a pre-login that is still valid or starts a new one, then passes its code and
        // message through.
        mPreLoginStatusProvider.provide(new AlListener<CtPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CtPreLoginStatus> status) {
                listener.onResult(status.code(), status.message());
            }
        });
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return mPreLoginStatusProvider.get();
    }

    @Override
    public boolean hadInit() {
        return mHadInit;
    }

    @Override
    public void init(ClientConfig config, OnResultListener listener) {
        // All three config values must be non-empty; otherwise the listener gets 180 with the
        // config-missing message and nothing is initialized.
        if (TextUtils.isEmpty(config.ctKey())
                || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            listener.onResult(180L,
                    Res.getString(R.string.m4399_login_error_config_miss));
            return;
        }

        mAppId = config.ctKey();
        // CtAuth is initialized before the provider sends its pre-login request, and the listener
        // is answered from the result of that pre-login.
        initCtAuth(config);
        mPreLoginStatusProvider.init(mAppId, mMnType, listener);
        mLoginResultProvider.withAppId(mAppId);
    }

    @Override
    public void login(final Activity activity, final ClientConfig config,
                       final LoginUiModel uiModel, final OnLoginFinishedListener listener,
                       final AccountNegotiation negotiation) {
        // Initializes CtAuth with the given config when init was never called or returned early.
        if (!mHadInit) {
            initCtAuth(config);
            AlLog.d("====== 3.1 CtUnion: 3rd service OK: %s", mHadInit);
        }

        mPreLoginStatusProvider.provide(new AlListener<CtPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CtPreLoginStatus> status) {
                if (status.success()) {
                    // mApi is set only here, after a successful pre-login and before the auth page
                    // opens.
                    mApi = config.ctApi();
                    loginImpl(activity, uiModel, negotiation);
                } else {
                    LoginContext.onLoginError(listener, status.code(), status.message());
                }
            }
        });
    }

    @Override
    public void onNegotiateFinished(String userId) {
        // Second step after account negotiation: signs the stored auth result with the negotiated
        // user id and sends it without the ui model's extra arguments or the negotiation object.
        mLoginResultProvider.provide(mApi, params(userId, new HashMap<>()),
                LoginContext.get().onLoginFinishedListener());
    }

    @Override
    public String serviceType() {
        return this.mServiceType;
    }
}
