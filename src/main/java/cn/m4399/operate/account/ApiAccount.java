package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

/**
 * The M4399 SSO Account APIs.
 */
@SuppressWarnings("WeakerAccess")
public class ApiAccount {

    /**
     * One or more ASCII digits, with no sign or spaces.
     */
    private static final String REG_DIGIT = "[0-9]+";
    /**
     * M4399 SDK Login / Switch interface.
     */
    public static final int LOGIN_INTERFACE = 10;
    /**
     * Show M4399 SDK switch account interface.
     */
    public static final int SWITCH_INTERFACE = 20;
    public static final int SWITCH_IDENTITY_DIALOG = 21;
    public static final int SWITCH_ASSIST = 22;
    /**
     * Show M4399 SDK AGA switch account interface.
     */
    public static final int SWITCH_AGA_DIALOG = 23;
    public static final int SWITCH_ACTIVATE = 24;
    /**
     * Show M4399 SDK FV switch account interface.
     */
    public static final int SWITCH_FV_DIALOG = 25;
    /**
     * To validate the init result of M4399 SDK.
     */
    public static final int VALIDATE_INIT = 1;

    /**
     * Clear the current user for switching.
     */
    public static void clearCurrentAccount() {
        OperateProvider.get().resetUser();
    }

    /**
     * Login with the SDK param {@link #LOGIN_INTERFACE} or
     * {@link #SWITCH_INTERFACE}.
     *
     * @param activity        The base activity of the login interface.
     * @param src             The src to show the login dialog.
     * @param finishedListener A listener to get the user information after login.
     */
    public static void doLogin(final Activity activity, final int src, final AlListener<UserModel>
            finishedListener) {
        // On success the agreement dialog decides. A non-success with code 200 logs in directly
        // without the dialog. Anything else reports code 24.
        Login.singleton().agreement(new AlListener<AgreementEntity>() {
            @Override
            public void onFinished(AlResult<AgreementEntity> result) {
                if (result.success()) {
                    new AgreementDialog(activity, result.data(), new AlListener<Void>() {

                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                Login.singleton().doLogin(activity, src, finishedListener);
                            } else if (result.code() == 5) {
                                // Code 5 ("kill_process") quits the game activity, and
                                // finishedListener is never called.
                                App.forceQuit(OperateProvider.get().gameActivity());
                            } else {
                                // Cancelling is passed on as code 24 with the dialog's message.
                                finishedListener.onFinished(new AlResult<UserModel>(24, false,
                                        result.message()));
                            }
                        }
                    }).show();
                } else if (result.code() == 200) {
                    Login.singleton().doLogin(activity, src, finishedListener);
                } else {
                    finishedListener.onFinished(new AlResult<UserModel>(24,
                            false, result.message()));
                }
            }
        });
    }

    /**
     * Switch the account with the SDK param {@link #LOGIN_INTERFACE} or {@link #SWITCH_INTERFACE}.
     *
     * @param activity        The base activity of the login interface.
     * @param src             The src to show the switch account dialog.
     * @param finishedListener A listener to get the user information after login.
     */
    public static void doSwitch(final Activity activity, final int src, final AlListener<UserModel>
            finishedListener) {
        // Same agreement flow as doLogin, ending in a switch instead of a login.
        Login.singleton().agreement(new AlListener<AgreementEntity>() {
            @Override
            public void onFinished(AlResult<AgreementEntity> result) {
                if (result.success()) {
                    new AgreementDialog(activity, result.data(), new AlListener<Void>() {

                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                Login.singleton().doSwitch(activity, src, finishedListener);
                            } else if (result.code() == 5) {
                                App.forceQuit(OperateProvider.get().gameActivity());
                            } else {
                                finishedListener.onFinished(new AlResult<UserModel>(24, false,
                                        result.message()));
                            }
                        }
                    }).show();
                } else if (result.code() == 200) {
                    Login.singleton().doSwitch(activity, src, finishedListener);
                } else {
                    finishedListener.onFinished(new AlResult<UserModel>(24,
                            false, result.message()));
                }
            }
        });

    }

    /**
     * Same flow as doSwitch; fvDialogChangeListener is only forwarded to Login.
     */
    public static void doSwitchFv(final Activity activity, final int src, final AlListener<UserModel>
            finishedListener, final AlListener<Void> fvDialogChangeListener) {
        Login.singleton().agreement(new AlListener<AgreementEntity>() {
            @Override
            public void onFinished(AlResult<AgreementEntity> result) {
                if (result.success()) {
                    new AgreementDialog(activity, result.data(), new AlListener<Void>() {

                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                Login.singleton().doSwitch(activity, src, finishedListener,
                                        fvDialogChangeListener);
                            } else if (result.code() == 5) {
                                App.forceQuit(OperateProvider.get().gameActivity());
                            } else {
                                finishedListener.onFinished(new AlResult<UserModel>(24, false,
                                        result.message()));
                            }
                        }
                    }).show();
                } else if (result.code() == 200) {
                    Login.singleton().doSwitch(activity, src, finishedListener,
                            fvDialogChangeListener);
                } else {
                    finishedListener.onFinished(new AlResult<UserModel>(24,
                            false, result.message()));
                }
            }
        });
    }

    /**
     * To validate the cached user.
     *
     * @param activity        The base activity of the login interface.
     * @param user            The user to be validated.
     * @param src             The src to show the switch account dialog.
     * @param finishedListener A listener to get the user information after login.
     */
    public static void doValidate(Activity activity, UserModel user,
                                  final int src,
                                  final AlListener<UserModel> finishedListener) {
        // Unlike doLogin and doSwitch, no agreement step comes first.
        Login.singleton().doValidate(activity, user, src, finishedListener);
    }

    /**
     * Get the local user information.
     *
     * @return The currently logged in user.
     */
    public static User getCurrentAccount() {
        return OperateProvider.get().user().toUser();
    }

    /**
     * Show auth failed / frozen dialog.
     *
     * @param activity   The user activity.
     * @param kickOutMsg Kick-out message.
     * @param kickOutCode  Reason of kickout.
     *
     */
    public static void kickOut(Activity activity, int kickOutCode, final String kickOutMsg) {
        // Only 606 to 609 cause a kick-out; any other code does nothing.
        boolean kickOuted =
                kickOutCode == 606 ||
                kickOutCode == 607 ||
                kickOutCode == 608 ||
                kickOutCode == 609;
        if (kickOuted) {
            // The UI work is posted to the UI thread, so this can be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Order: close the user-center UI, log out as not automatic, then show the
                    // message.
                    UserCenterUiHandler.dismissAll(activity);
                    ApiAccount.logout(false);
                    ActivityExt.toast(kickOutMsg);
                }
            });
        }
    }

    public static void kickOut(final Activity activity, int kickOutCode, final String message,
                               JSONArray buttons) {
        // Nothing happens when there is no valid user.
        if (OperateProvider.get().isUserValid()) {
            if (kickOutCode == 104) {
                // For 104, a kick-out with 606 and an empty message comes first. Then a dialog
                // whose button quits the app. buttons must be non-null and hold an object at index
                // 0.
                kickOut(activity, 606, "");
                new ConfirmDialog(activity, new AbsDialog.Builder()
                        .title(message)
                        .positiveButton(buttons.optJSONObject(0).optString("name"), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        App.forceQuit(activity);
                                    }
                                })).show();
            } else {
                // Other codes go to the three-argument kickOut, which ignores anything outside 606
                // to 609.
                kickOut(activity, kickOutCode, message);
            }
        }
    }

    /**
     * Log out the user and clear the cache.
     */
    public static void logout() {
        Logout.logout();
    }

    /**
     * Log out the user and clear the cache.
     *
     * @param auto Identify if called by system
     */
    public static void logout(boolean auto) {
        Logout.logout(auto);
    }

    /**
     * Set the login result server of current user.
     *
     * @param server The selected server name.
     */
    public static void setServer(final String server) {
        // server must not be null. Accepts 1 to 10 digits except exactly "0": "12" and "00" pass,
        // "0" and the 11-digit "12345678901" do not.
        if (!"0".equals(server) && server.matches(REG_DIGIT) && server.length() <= 10) {
            OperateProvider.get().user().setServer(server);
        } else {
            // The error toast is posted to the main looper, so setServer works from any thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityExt.toast(R.string.m4399_ope_api_account_server_error);
                }
            });
        }
    }
}
