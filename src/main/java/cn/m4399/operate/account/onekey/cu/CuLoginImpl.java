/*
 * Provides the login service on top of UniAccountHelper. init checks the keys, starts the SDK and
 * begins the pre-login query. canSupport and login wait on that pre-login status. login launches
 * CuLoginActivity after placing a result listener that the activity fetches through
 * loginListener(). On success that listener stores the access token, builds signed request
 * parameters and sends them through LoginResultProvider; onNegotiateFinished later resends them
 * with a chosen username, reusing the stored token and api.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.main.Api;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.LoginResultProvider;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Implement Unicom login and provide the login service.
 */
public class CuLoginImpl implements LoginImpl {

    static final int TIMEOUT_DEFAULT = 10000;
    private final CuPreLoginStatusProvider mPreLoginStatusProvider;
    private final LoginResultProvider mLoginResultProvider;

    private final String mServiceType;
    /**
     * Holds the serviceCenter argument and is sent as the "service" parameter and as part of the
     * signature.
     */
    private final String mMnType;
    /**
     * Set in login just before loginImpl, and read by both request paths.
     */
    private String mApi;
    private boolean mHadInit;

    private LoginUiModel mUiModel;
    /**
     * Set only by a successful activity result; params() reads it for the request and the
     * signature.
     */
    private String mAccessToken;
    /**
     * Stays false unless init runs, because only init assigns it.
     */
    private boolean mEnableNewerCheck;
    private AlListener<String> mLoginListener;

    /**
     * Constructor.
     *
     * @param serviceType   the service type of this login
     * @param serviceCenter the service name sent with login requests
     */
    public CuLoginImpl(String serviceType, String serviceCenter) {
        mServiceType = serviceType;
        mMnType = serviceCenter;

        mPreLoginStatusProvider = new CuPreLoginStatusProvider();
        mLoginResultProvider = new LoginResultProvider("unicom", "2.9.0", "unicom");
    }

    /**
     * Turns off the SDK's config cache and marks this instance initialised; mHadInit is set after
     * init() returns, with no check of its outcome.
     */
    private void initUc(ClientConfig config) {
        UniAccountHelper uam = UniAccountHelper.getInstance();
        // Disable cache for config
        uam.setUseCacheFlag(false);
        uam.init(AlContext.appContext(), config.cuKey(), false);
        mHadInit = true;

        AlLog.d("====== 1.2 Init 3rd service: %s, %s ", serviceType(), hadInit());
    }

    /**
     * A null model is replaced by a default LoginUiModel before the activity reads it through
     * uiModel().
     */
    private void loginImpl(
            final Activity activity, LoginUiModel model, final AccountNegotiation negotiation
    ) {
        mUiModel = null == model ? new LoginUiModel() : model;

        final OnLoginFinishedListener listener = LoginContext.get().onLoginFinishedListener();
        // Must be assigned before startActivity, because CuLoginActivity reads it in onCreate.
        mLoginListener = new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                AlLog.d("====== 3.3 Login-Cu callback: %s", result.success());
                AlLog.v("****** 3.3 Login-Cu callback: %s, %s", result.code(), result.message());

                // The result is handled on the UI thread of the launching activity, not the one
                // that finished.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.success()) {
                            mAccessToken = result.data();

                            ChainedMap<String, String> extra = new ChainedMap<>();
                            if (mEnableNewerCheck) {
                                extra.chain("action", "confirm_login");
                            }
                            // The model's extra arguments are added after the optional
                            // confirm_login action into the same map.
                            extra.putAll(mUiModel.extraArg());

                            // The negotiation object is passed only on this first request;
                            // onNegotiateFinished sends without it.
                            mLoginResultProvider.provide(mApi, params("", extra), listener, negotiation);
                        } else {
                            LoginContext.onLoginError(listener, result.code(), result.message());
                        }
                        // After either outcome the pre-login status is reset and the listener
                        // cleared, so the next login needs a fresh pre-login query and a new
                        // listener.
                        mPreLoginStatusProvider.reset();
                        mLoginListener = null;
                    }
                });
            }
        };

        // Correspond to: 1.2 - 3.3
        AlLog.d("====== 3.2 Login-Cu start activity...");
        MNC.showP3rdAndMNC(R.string.m4399_login_3rd_uc);
        Intent intent = new Intent(activity, CuLoginActivity.class);
        intent.putExtra(CuLoginActivity.KEY_DESENSITISED_PHONE_NO, mPreLoginStatusProvider.mobile());
        intent.putExtra(CuLoginActivity.KEY_DESENSITISED_ACCESS_CODE, mPreLoginStatusProvider.accessCode());
        // The masked phone number and access code come from the pre-login status fetched just
        // before this call.
        activity.startActivity(intent);
        // Applies the model's enter animations to the launch of CuLoginActivity.
        activity.overridePendingTransition(mUiModel.startEnterAnimation(), mUiModel.startExitAnimation());
    }

    /**
     * Writes into the given map and returns the same map. The signature covers the token, client
     * id, package name, service and username in that order, so username is "" on the first request
     * and the chosen name after negotiation.
     */
    private Map<String, String> params(String username, Map<String, String> extra) {

        extra.put("accessToken", mAccessToken);

        String cId = LoginContext.get().clientId();
        extra.put("clientId", cId);

        String pkgName = App.packageName();
        extra.put("packageName", pkgName);

        extra.put("service", mMnType);
        extra.put("username", username);

        String sign = Api.sign(mAccessToken, cId, pkgName, mMnType, username);
        extra.put("sign", sign);

        return extra;
    }

    /**
     * Reports 80103 if init never ran. Otherwise it reports the pre-login result, replaced by code
     * 6 when the query succeeded, newer checking is on and the number is flagged as new.
     */
    @Override
    public void canSupport(final OnResultListener listener) {
        if (hadInit()) {
            mPreLoginStatusProvider.provide(new AlListener<CuPreLoginStatus>() {
                @Override
                public void onFinished(AlResult<CuPreLoginStatus> result) {
                    if (result.success() && mEnableNewerCheck
                            && mPreLoginStatusProvider.get().newPhoneNo()) {
                        // @Hardcode(errorCode) 6: new account disabled
                        listener.onResult(6, Res.getString(R.string.m4399_login_error_new_user_disabled));
                    } else {
                        listener.onResult(result.code(), result.message());
                    }
                }
            });
        } else {
            // @Hardcode(errorCode) 80103: uninitialized
            listener.onResult(80103, Res.getString(R.string.m4399_login_error_not_init));
        }
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return mPreLoginStatusProvider.get();
    }

    @Override
    public boolean hadInit() {
        return mHadInit;
    }

    /**
     * Either key being empty stops here with code 180, before initUc, so hadInit() stays false.
     */
    @Override
    public void init(ClientConfig config, OnResultListener listener) {
        // Validate configurations
        String cuKey = config.cuKey();
        if (TextUtils.isEmpty(cuKey) || TextUtils.isEmpty(config.cuPublicKey())) {
            listener.onResult(180, Res.getString(R.string.m4399_login_error_config_miss));
            return;
        }

        // Correspond to: 3.1 - 1.2
        initUc(config);

        // Must be read before the provider's init, which receives the flag.
        mEnableNewerCheck = config.enableNewerCheck(mServiceType);

        // Start preparing for login at initialization.
        mPreLoginStatusProvider.init(cuKey, mMnType, mEnableNewerCheck, listener);

        // Keep the app id of uc for requesting
        mLoginResultProvider.withAppId(cuKey);
    }

    @Override
    public void login(
            Activity activity, ClientConfig config, LoginUiModel uiModel,
            OnLoginFinishedListener listener, AccountNegotiation negotiation
    ) {

        // Lets login work without an earlier init; on this path the newer-check flag keeps its
        // default and the provider's app id is not set.
        if (!mHadInit) {
            // Correspond to: 1.2 - 3.1
            initUc(config);
            AlLog.d("====== 3.1 Login-Cu: 3rd service OK: %s", hadInit());
        }

        // The activity is launched only when the pre-login query succeeds; a failure goes straight
        // to the finished listener.
        mPreLoginStatusProvider.provide(new AlListener<CuPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CuPreLoginStatus> result) {
                if (result.success()) {
                    // Taken fresh on each login, so it is set before loginImpl uses it.
                    mApi = ClientConfig.cuApi();
                    loginImpl(activity, uiModel, negotiation);
                } else {
                    LoginContext.onLoginError(listener, result.code(), result.message());
                }
            }
        });
    }

    /**
     * Read by CuLoginActivity; returns null once a result has been handled.
     */
    AlListener<String> loginListener() {
        return mLoginListener;
    }

    /**
     * Uses a fresh map, so this request carries neither the confirm_login action nor the model's
     * extra arguments.
     */
    @Override
    public void onNegotiateFinished(String username) {
        mLoginResultProvider.provide(mApi, params(username, new HashMap<String, String>()),
                LoginContext.get().onLoginFinishedListener());
    }

    @Override
    public String serviceType() {
        return mServiceType;
    }

    /**
     * Null until the first loginImpl call.
     */
    LoginUiModel uiModel() {
        return mUiModel;
    }
}
