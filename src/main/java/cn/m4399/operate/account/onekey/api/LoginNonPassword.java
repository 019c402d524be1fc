package cn.m4399.operate.account.onekey.api;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.LoginContext;

/**
 * Entry point of the one-key login.
 */
public class LoginNonPassword {

    /**
     * Releases the login context.
     */
    public static void destruct() {
        LoginContext.get().destruct();
    }

    /**
     * Get the used login SDK version.
     *
     * @return the SDK version
     */
    public static String getVersion() {
        return LoginContext.getVersion();
    }

    /**
     * Initializes the login SDK.
     *
     * @param options  login options
     * @param client   client info
     * @param listener callback after the init finished
     */
    public static void init(Options options, Client client, OnResultListener listener) {
        LoginContext.get().init(options, client, listener);
    }

    /**
     * Every call in this class goes to the same LoginContext instance, so init and destruct affect
     * all of them.
     */
    public static boolean isInited() {
        return LoginContext.get().hadInit();
    }

    /**
     * Checks if the one-key login is enabled.
     *
     * @param listener notified whether the one key login is enabled
     */
    public static void canSupport(OnResultListener listener) {
        LoginContext.get().canSupport(listener);
    }

    /**
     * Gets the pre login status.
     *
     * @return pre login status
     */
    public static PreLoginStatus getPreLoginStatus() {
        return LoginContext.get().getPreLoginStatus();
    }

    /**
     * Starts the login with a default {@link LoginUiModel}.
     *
     * @param finishedListener to return the login result
     * @param negotiation      to select an account which has already logged in
     */
    public static void login(Activity activity,
                             OnLoginFinishedListener finishedListener, AccountNegotiation negotiation) {
        // A fresh default LoginUiModel is used for each call.
        LoginContext.get().login(activity, finishedListener, negotiation, new LoginUiModel());
    }

    /**
     * Combines account negotiation with a caller-supplied UI model.
     */
    public static void login(Activity activity,
                             OnLoginFinishedListener finishedListener, AccountNegotiation negotiation,
                             LoginUiModel model) {
        LoginContext.get().login(activity, finishedListener, negotiation, model);
    }

    /**
     * Starts the login with the given {@link LoginUiModel}.
     *
     * @param finishedListener to return the login result
     */
    public static void login(Activity activity,
                             OnLoginFinishedListener finishedListener, LoginUiModel loginUiModel) {
        // Has no AccountNegotiation and uses a separate LoginContext.login overload.
        LoginContext.get().login(activity, finishedListener, loginUiModel);
    }
}
