/*
 * Coordinates one-key login as a process-wide singleton. init stores the Client and loads a
 * ClientConfig. After that, canSupport and login each fetch the config from ClientConfigProvider
 * and ask LoginImplProvider for the LoginImpl that matches the current SIM operator. canSupport
 * walks through the config's p3rd entries until one reports support, while login hands control to
 * the chosen LoginImpl along with the caller's listener. That listener is kept in a shared field
 * so later callbacks such as onNegotiateFinished can reach it, and onLoginError and destruct clear
 * it. init must run first, because hadInit gates canSupport and login, and failures are reported
 * through listeners rather than thrown.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountCandidate;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.Client;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.Options;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.api.User;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.security.Sign;

import java.util.Locale;

public class LoginContext {
    private static final String SDK_NAME = "login_union";

    public static String getVersion() {
        return "2.9.0+100";
    }

    /**
     * Holder is loaded only on the first call, so the instance and its session id are created
     * lazily, and Java class initialization guarantees that creation runs once even with
     * concurrent callers.
     */
    public static LoginContext get() {
        return Holder.INSTANCE;
    }

    /**
     * Fixed for the life of the singleton: the uppercase MD5 of the creation time in milliseconds,
     * computed in the constructor.
     */
    private final String mSessionId;
    private final ClientConfigProvider mClientConfigProvider;
    private final LoginImplProvider mLoginImplProvider;
    private final ExtraLoginHandler mExtraLoginHandler;
    /**
     * Set by init and read by hadInit, clientId and clientPth; while it is null, hadInit returns
     * false.
     */
    private Client mClient;
    /**
     * Listener of the login in progress. It is stored only after login has been supplied a
     * LoginImpl, and destruct clears it, including when destruct is reached through onLoginError.
     */
    private OnLoginFinishedListener mOnLoginFinishedListener;

    private LoginContext() {
        mSessionId = Sign.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();

        mClientConfigProvider = new ClientConfigProvider();
        mLoginImplProvider = new LoginImplProvider();
        mExtraLoginHandler = new ExtraLoginHandler();
    }

    private static final class Holder {
        /**
         * The lint suppression covers holding the singleton in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        private static final LoginContext INSTANCE = new LoginContext();
    }

    /**
     * Builds the SDK's own user agent from the version, Device.SystemVersion, Res.screenHeight()
     * then Res.screenWidth() joined by x, and the constant 100, in that order inside the
     * parentheses.
     */
    private UserAgent buildSelfUA() {
        String version = "2.9.0".replace("-SNAPSHOT", "");

        String ua = String.format(
                Locale.getDefault(),
                "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                version,
                Device.SystemVersion,
                Res.screenHeight(),
                Res.screenWidth(),
                100);
        return new UserAgent(0, ua);
    }

    /**
     * Validates in a fixed order and stops at the first failure. The listener is checked first
     * because every later failure is reported through it, so a null listener can only be logged.
     * Returns true only if all five checks pass.
     */
    private boolean checkLoginArgs(
            Activity activity,
            OnLoginFinishedListener onLoginFinishedListener,
            AccountNegotiation negotiation,
            LoginUiModel model) {
        if (onLoginFinishedListener == null) {
            AlLog.e("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }

        if (negotiation == null) {
            onLoginError(onLoginFinishedListener,
                    4L,
                    Res.getString(R.string.m4399_login_error_invalid_negotiation));
            return false;
        }

        if (!AlChecker.isActivityValid(activity)) {
            onLoginError(onLoginFinishedListener,
                    1L,
                    "'activity invalid: null or is finishing");
            return false;
        }

        // hadInit needs both a Client stored by init and an application context.
        if (!hadInit()) {
            onLoginError(onLoginFinishedListener,
                    80103L,
                    activity.getString(R.string.m4399_login_error_not_init));
            return false;
        }

        // validate returns a string resource id describing the problem, or 0 when the privacy text
        // is valid, so a non-zero value is resolved through the activity.
        int err = model.privacySpannableHolder().validate();
        if (err != 0) {
            onLoginError(onLoginFinishedListener, 5L, activity.getString(err));
            return false;
        }

        AlLog.v("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public UserAgent buildQuickLoginUA() {
        return buildSelfUA();
    }

    public void canSupport(final OnResultListener listener) {
        if (listener == null) {
            AlLog.e("OnResultListener invalid, error code: %s", 2);
            return;
        }

        // The not-initialized case answers the listener directly rather than through onLoginError,
        // so no stored listener is cleared and no config is reset.
        if (!hadInit()) {
            listener.onResult(80103L, Res.getString(R.string.m4399_login_error_not_init));
            return;
        }

        mClientConfigProvider.provide(new AlListener<ClientConfig>() {

            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                    return;
                }

                ClientConfig config = result.data();
                config.recycle();
                canSupportImpl(config, listener);
            }
        });
    }

    /**
     * Asks LoginImplProvider for the implementation chosen from config's current p3rd, then asks
     * that implementation whether it is supported. On failure it advances config to the next p3rd
     * and recurses, so the listener is answered with the first success or with the failure from
     * the last p3rd tried.
     */
    private void canSupportImpl(final ClientConfig config, final OnResultListener listener) {
        mLoginImplProvider.provide(config, new LoginImplProvider.Suppler() {

            private void retryIfPossible(long code, String message) {
                if (config.hasNextP3rd()) {
                    AlLog.v("/=/=/=/======== WARING: retry more p3rd....");
                    // Switch to the next p3rd and check it again.
                    config.nextP3rd();
                    canSupportImpl(config, listener);
                } else {
                    listener.onResult(code, message);
                }
            }

            @Override
            public void supply(long code, String message, LoginImpl loginImpl) {
                AlLog.d("====== 2.0 Login-%s canSupport? %s, %s",
                        loginImpl == null ? "None" : loginImpl.serviceType(), code, message);
                // A failed selection (non-zero code or no implementation) and a failed canSupport
                // both fall through to retryIfPossible.
                if (code == 0 && loginImpl != null) {
                    AlLog.v("////// %s available", loginImpl.serviceType());
                    loginImpl.canSupport(new OnResultListener() {

                        @Override
                        public void onResult(long code, String message) {
                            if (code == 0) {
                                listener.onResult(code, message);
                            } else {
                                retryIfPossible(code, message);
                            }
                        }
                    });
                } else {
                    AlLog.v("////// cannot support service, has next p3rd? %s", config.hasNextP3rd());
                    retryIfPossible(code, message);
                }
            }
        });
    }

    /**
     * clientId and clientPth both read from the Client passed to init.
     */
    public String clientId() {
        return mClient.id();
    }

    public String clientPth() {
        return mClient.customer();
    }

    /**
     * Only drops the stored listener; the client, the config provider and the selected LoginImpl
     * are left as they are.
     */
    public synchronized void destruct() {
        mOnLoginFinishedListener = null;
    }

    public ExtraLoginHandler extraLoginHandler() {
        return mExtraLoginHandler;
    }

    /**
     * Before any LoginImpl is selected, this returns a placeholder status that carries 80103.
     * LoginImplProvider reads newPhoneNo from this status when it picks a service type.
     */
    public PreLoginStatus getPreLoginStatus() {
        return loginImpl() != null ?
                loginImpl().getPreLoginStatus() :
                new PreLoginStatus(80103L, "UN", 3, "");
    }

    public boolean hadInit() {
        return mClient != null && AlContext.appContext() != null;
    }

    /**
     * mClient is stored before the config request, so hadInit becomes true at once even if loading
     * the config later fails. Once the config arrives, the LoginImpl for the current operator is
     * selected and initialized. The listener then gets 0 and "success" whenever the config has a
     * further p3rd, and otherwise the code and message from that selection.
     */
    public void init(Options options, Client client, final OnResultListener listener) {
        mClient = client;

        AlLog.i("====== 1.0 Init SDK: %s, %s, %s", LoginContext.getVersion(), options.debuggable(), client.id());
        mClientConfigProvider.init(new AlListener<ClientConfig>() {

            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.i("====== 1.1 Init SDK: %s", result);
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                    return;
                }

                final ClientConfig clientConfig = result.data();
                mLoginImplProvider.provide(clientConfig, new LoginImplProvider.Suppler() {

                    @Override
                    public void supply(long code, String message, LoginImpl loginImpl) {
                        if (clientConfig.hasNextP3rd()) {
                            listener.onResult(0, "success");
                        } else {
                            listener.onResult(code, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * After the argument checks, fetches the client config and selects a LoginImpl. Only if that
     * succeeds does it store the listener and hand the rest of the flow to the implementation,
     * together with the same config, model and negotiation.
     */
    public void login(
            final Activity activity,
            final OnLoginFinishedListener onLoginFinishedListener,
            final AccountNegotiation negotiation,
            final LoginUiModel model) {
        if (!checkLoginArgs(activity, onLoginFinishedListener, negotiation, model)) {
            return;
        }

        mClientConfigProvider.provide(new AlListener<ClientConfig>() {

            @Override
            public void onFinished(final AlResult<ClientConfig> configResult) {
                if (!configResult.success()) {
                    onLoginError(onLoginFinishedListener, configResult.code(), configResult.message());
                    return;
                }

                mLoginImplProvider.provide(configResult.data(), new LoginImplProvider.Suppler() {

                    @Override
                    public void supply(long code, String message, LoginImpl loginImpl) {
                        // A failed selection is reported to the listener directly rather than
                        // through onLoginError, so the config is not reset on this path.
                        if (code != 0 || loginImpl == null) {
                            onLoginFinishedListener.onLoginFinished(code, message, null);
                        } else {
                            // Stored before calling the implementation, so onLoginFinishedListener
                            // and onNegotiateFinished can reach it while the login runs.
                            mOnLoginFinishedListener = onLoginFinishedListener;
                            loginImpl.login(activity, configResult.data(), model, onLoginFinishedListener, negotiation);
                        }
                    }
                });
            }
        });
    }

    /**
     * NullNegotiation makes LoginResultProvider treat a multi-account response as an error instead
     * of calling onMultiAccount.
     */
    public void login(Activity activity, OnLoginFinishedListener loginFinishedListener, LoginUiModel model) {
        login(activity, loginFinishedListener, new NullNegotiation(), model);
    }

    /**
     * Returns the last selected implementation without selecting again, so it is null before the
     * first selection.
     */
    public LoginImpl loginImpl() {
        return mLoginImplProvider.provide();
    }

    /**
     * Reports a login error to the listener and releases the current listener.
     *
     * @param code Operation code
     * @param info Description
     */
    public static void onLoginError(OnLoginFinishedListener listener, long code, String info) {
        if (listener != null) {
            listener.onLoginFinished(code, info, null);
            // Because this method is static, it acts on the singleton: the stored listener is
            // cleared even when the listener passed in is a different one.
            LoginContext loginContext = LoginContext.get();
            loginContext.destruct();

            if (code != 80200L &&
                    code != 80201L) {
                // Reset the client config unless the code is one of these two.
                loginContext.mClientConfigProvider.reset();
            }
        } else {
            // A null listener, for example after destruct, only produces a log line.
            AlLog.v("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    /**
     * When no listener is stored, returns a stub that only logs, so callers can invoke the result
     * without a null check.
     */
    public OnLoginFinishedListener onLoginFinishedListener() {
        OnLoginFinishedListener listener = mOnLoginFinishedListener;
        return listener == null ? new OnLoginFinishedListener() {

            @Override
            public void onLoginFinished(long code, String message, User user) {
                AlLog.wtf("Why OnLoginFinishedListener is null?");
            }
        } : listener;
    }

    /**
     * Forwards the chosen account's username to the current LoginImpl. With no implementation
     * selected, the error goes to the stored listener; if that listener is null too, it is only
     * logged.
     */
    public void onNegotiateFinished(AccountCandidate candidate) {
        AlLog.d("======= Account Negotiation: %s", candidate);
        LoginImpl loginImpl = mLoginImplProvider.provide();
        if (loginImpl == null) {
            onLoginError(mOnLoginFinishedListener,
                    100002L,
                    Res.getString(R.string.m4399_login_error_object_dead));
            return;
        }

        loginImpl.onNegotiateFinished(candidate.username());
    }

    public String sessionId() {
        return mSessionId;
    }
}
