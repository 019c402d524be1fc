package cn.m4399.operate.main;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.User;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.extension.ics.FeedbackUrlProvider;
import cn.m4399.operate.flavor.ea.EaApi;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.main.authenticate.ApiAuthentication;
import cn.m4399.operate.main.bindphone.BindPhoneProvider;
import cn.m4399.operate.main.share.SharePresenter;
import cn.m4399.operate.main.upgrade.ApiUpgrade;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLogFile;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.Map;

import static cn.m4399.operate.provider.OperateProvider.SDK_NAME;

/**
 * Main facade of all supported APIs(without APIs used in {@link ApiInitialize}).
 */
@SuppressWarnings("WeakerAccess")
public class ApiMain {

    // Global APIs.

    /**
     * Authentication, user must authenticate their profile.
     *
     * @param activity {@link Activity}
     * @param listener {@link OpeResultListener}
     */
    public static void authenticate(Activity activity, final OpeResultListener listener) {
        // Checks run left to right and stop at the first failure, so only that one logs. The
        // listener is never called when a check fails.
        if (!valid(activity) || !inited() || !userValid() ||
                !notNull(listener, "authenticate OpeResultListener listener")) {
            return;
        }

        // The authentication UI is started on the activity's UI thread, so this may be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ApiAuthentication().authenticate(activity, listener);
            }
        });
    }

    /**
     * Entry the dialog to bind phone number.
     *
     * @param activity {@link Activity}
     * @param listener {@link OpeResultListener}
     */
    public static void bindPhone(final Activity activity, final OpeResultListener listener) {
        if (!valid(activity) || !inited() || !userValid() ||
                !notNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }

        // Registration with the provider happens synchronously, before the dialog work is queued
        // on the UI thread.
        provider().setPhoneBindResultListener(listener);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindPhoneProvider.provider(activity, listener);
            }
        });
    }

    /**
     * Check weather the account is bind phone.
     *
     * @param listener {@link OpeResultListener}
     */
    public static void bindPhoneState(OpeResultListener listener) {
        // No activity is needed. The state query runs on the caller's thread.
        if (!inited() || !userValid() ||
                !notNull(listener, "bindPhoneState OpeResultListener listener")) {
            return;
        }
        BindPhoneProvider.bindPhoneState(listener);
    }

    /**
     * Comment this game.
     *
     * @param activity {@link Activity}
     */
    public static void comment(final Activity activity) {
        if (!valid(activity) || !inited() || !userValid()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateProvider.get().commentProvider.manualProvider(activity);
            }
        });
    }

    /**
     * Check the game version.
     *
     * @param activity {@link Activity}
     * @param listener {@link UpgradeProgress< UpgradeInfo >}
     */
    public static void doCheck(Activity activity, final UpgradeProgress<UpgradeInfo> listener) {
        if (!valid(activity) || !notNull(listener, "UpgradeProgress<UpgradeInfo> progress") ||
                !inited()) {
            return;
        }

        // With automatic update configured, a manual check is refused. The listener gets code 199
        // synchronously and no check is started.
        if (provider().config().update.autoUpdate) {
            String message =
                    Res.getString(R.string.m4399_ope_upd_check_error_customized_disabled);
            listener.onFinished(199,
                    message,
                    new UpgradeModel().code(199).message(message));
            return;
        }

        ApiUpgrade.doCheck(listener);
    }

    /**
     * Download the update package of this game.
     *
     * @param gui {@link UpgradeInfo}
     */
    public static void doDownload(UpgradeInfo gui, final UpgradeProgress<Void> progress) {
        // Reads the activity stored by login or gameProtocol, so validation fails until one of
        // those has run with a valid activity.
        if (!valid(provider().gameActivity()) ||
                !notNull(gui, "GameUpgradeInfo gui") ||
                !notNull(progress, "AlProgress<Void> progress") ||
                !inited()) {
            return;
        }

        // The cast requires gui to be an UpgradeModel, such as the one doCheck delivers. Any other
        // UpgradeInfo implementation throws ClassCastException.
        ApiUpgrade.doDownload((UpgradeModel) gui, progress);
    }

    /**
     * Install the update package of this game.
     *
     * @param gui {@link UpgradeInfo}
     */
    public static void doInstall(UpgradeInfo gui, final UpgradeProgress<Void> progress) {
        if (!valid(provider().gameActivity()) ||
                !notNull(gui, "GameUpgradeInfo gui") ||
                !notNull(progress, "UpgradeProgress<Void> progress") ||
                !inited()) {
            return;
        }

        ApiUpgrade.doInstall((UpgradeModel) gui, progress);
    }

    /**
     * Game protocol.
     *
     * @param activity {@link Activity}
     * @param config   {@link OperateConfig}
     * @param listener {@link OpeResultListener}
     */
    public static void gameProtocol(final Activity activity,
                                    final OperateConfig config,
                                    final OpeResultListener listener) {
        // Does not call inited(), because this runs before initialization.
        if (config == null || !valid(activity)) {
            Log.e(SDK_NAME, "OperateConfig cannot be null");
            return;
        }

        // Config and activity are stored before the dialog is posted, so the dialog and later
        // calls that read the stored game activity see them.
        OperateCenter.getInstance().setConfig(config);
        provider().gameActivity(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameProtocol.showDialog(activity, config, listener);
            }
        });
    }

    /**
     * Show cloud game coupon view.
     *
     * @param activity      {@link Activity}
     * @param gameBoxToken  gamebox_token
     * @param kickOutListen kick out listener
     * @param verifyListen  verify listener
     * @return {@link View}
     */
    public static View getCouponView(final Activity activity,
                                     final String gameBoxToken,
                                     final OpeResultListener kickOutListen,
                                     final OpeResultListener verifyListen) {
        if (!valid(activity) || !inited() ||
                !notNull(gameBoxToken, "authenticate gameBoxToken") ||
                !notNull(kickOutListen, "authenticate OpeResultListener kickOutListener") ||
                !notNull(verifyListen, "authenticate OpeResultListener verifyListener")) {
            // Callers get null, not a placeholder view, when any check fails.
            return null;
        }
        return OperateProvider.get().cloudGameCouponViewProvider
                .getView(activity, gameBoxToken, kickOutListen, verifyListen);
    }

    /**
     * Get account information.
     *
     * @return {@link User}
     */
    public static User getCurrentAccount() {
        // Never returns null. An empty User stands in when the SDK is not initialized.
        return inited() ? ApiAccount.getCurrentAccount() : new User();
    }

    /**
     * Initialize the SDK.
     *
     * @param activity {@link Activity}
     * @param config   {@link OperateConfig}
     * @param listener {@link OperateCenter.OnInitGlobalListener}
     */
    public static void init(final Activity activity,
                            final OperateConfig config,
                            OperateCenter.OnInitGlobalListener listener) {
        // The game key must be non-empty. An empty string is rejected the same way as null.
        if (!valid(activity) || !notNull(config, "OpeConfig config") ||
                !notEmpty(config.getGameKey(), "String OpeConfig.mGameKey") ||
                !notNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiInitialize.initialize(activity, config);
            }
        });
    }

    /**
     * Check whether the sdk is initialized.
     *
     * @return true if it is, false if it is not.
     */
    public static boolean inited() {
        // Logs on every false result, so polling before init repeats the log line.
        boolean result = ApiInitialize.finished();
        if (!result) {
            Log.e(SDK_NAME, SDK_NAME + " not inited");
        }
        return result;
    }

    /**
     * Check weather the user logged on.
     *
     * @return true login, false logout
     */
    public static boolean isLogin() {
        // inited() is checked first, so the provider is not asked about the user before
        // initialization.
        return inited() && provider().isUserValid();
    }

    /**
     * Login.
     *
     * @param activity {@link Activity}
     * @param listener {@link OperateCenter.OnLoginFinishedListener}
     */
    public static void login(final Activity activity,
                             final OperateCenter.OnLoginFinishedListener listener) {
        // The listener is checked first because every later failure is reported through it.
        if (!notNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        // An invalid activity and a missing init both report failure with code 21 and an empty
        // User.
        if (!valid(activity) || !inited()) {
            AlLogFile.sendLog();
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        // If the user logged on in the last 3 seconds, don't start the login panel.
        if (userValid() && ((System.currentTimeMillis() - provider().lastLoginTime()) < 3000)) {
            // A call 2500 ms after the last login lands here and reports success with code 16 and
            // the current account, without opening the panel. At 3000 ms or later the panel opens.
            AlLogFile.sendLog();
            listener.onLoginFinished(true, 16, getCurrentAccount());
            return;
        }

        // Stored for later calls that take no activity, such as logout, support, doDownload and
        // doInstall.
        provider().gameActivity(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiAccount.doLogin(activity, 10, new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> response) {
                        // A missing payload still yields an empty User, so the listener never
                        // receives null.
                        User user = response.data() == null ? new User() : response.data().toUser();
                        AlLogFile.sendLog();
                        listener.onLoginFinished(response.success(), response.code(), user);
                    }
                });
            }
        });
    }

    /**
     * Logout.
     */
    public static void logout() {
        // Uses the activity stored by login or gameProtocol. Without one, logout does nothing.
        Activity activity = OperateProvider.get().gameActivity();
        if (!valid(activity) || !inited()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiAccount.logout(false);
            }
        });
    }

    /**
     * Returns false for both null and "", and logs the given parameter description.
     */
    private static boolean notEmpty(String target, String paraName) {
        boolean r = !TextUtils.isEmpty(target);
        if (!r) {
            Log.e(SDK_NAME, paraName + " cannot be empty");
        }
        return r;
    }

    /**
     * The description is only used in the log message.
     */
    private static boolean notNull(Object target, String paraName) {
        boolean r = target != null;
        if (!r) {
            Log.e(SDK_NAME, paraName + " cannot be null");
        }

        return r;
    }

    /**
     * Pay for cloud game.
     *
     * @param activity {@link Activity}
     * @param params   pay parameters
     * @param listener {@link OperateCenter.OnRechargeFinishedListener}
     */
    public static void payForCloud(
            final Activity activity,
            final Map<String, String> params,
            final OperateCenter.OnRechargeFinishedListener listener) {
        // A null listener is tolerated here. Failure is reported with code 49 only when a listener
        // is given, and params is passed on unchecked.
        if (!valid(activity) || !inited()) {
            if (listener != null) {
                listener.onRechargeFinished(false, 49,
                        "Cloud pay failed: SDK had not init!");
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiRecharge.singleton().recharge(activity, params, listener);
            }
        });
    }

    /**
     * Perform SDK action by name.
     *
     * @param name   {@link String}
     * @param params {@link Intent}
     * @return result of the action
     */
    public static int performAction(String name, Intent params) {
        // No init or activity check. The name and intent are passed through as given.
        return OperateActionImpl.use(name, params);
    }

    private static OperateProvider provider() {
        return OperateProvider.get();
    }

    /**
     * Quit game.
     *
     * @param activity {@link Activity}
     * @param listener {@link OperateCenter.OnQuitGameListener}
     */
    public static void quitGame(final Activity activity,
                                final OperateCenter.OnQuitGameListener listener) {
        if (!valid(activity) || !inited() ||
                !notNull(listener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuitGame.exit(activity, listener);
            }
        });
    }

    /**
     * Refresh coupon view.
     */
    public static void refreshCouponView() {
        // No init check. The coupon view provider is called directly.
        OperateProvider.get().cloudGameCouponViewProvider.refreshCouponView();
    }

    /**
     * Report user's violation.
     *
     * @param activity  {@link Activity}
     * @param behaviors violation details
     */
    public static void reportViolation(final Activity activity,
                                       final Map<String, String> behaviors) {
        if (!valid(activity) || !inited() || !userValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FeedbackUrlProvider.receiver(activity, behaviors);
            }
        });
    }

    /**
     * Share.
     *
     * @param activity {@link Activity}
     */
    public static void share(final Activity activity) {
        if (!valid(activity) || !inited() || !userValid()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharePresenter.obtain(activity);
            }
        });
    }

    /**
     * Show activity detail.
     *
     * @param activity      {@link Activity}
     * @param activityBoxId activity box id
     * @param activityKey   activity key
     */
    public static void showActivityDetail(Activity activity, int activityBoxId,
                                          String activityKey) {
        if (!valid(activity) || !inited()) {
            return;
        }

        // Started on the caller's thread, not posted to the UI thread.
        new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out)
                .activityDetail(activityBoxId, activityKey)
                .start(activity);
    }

    /**
     * Show ball.
     *
     * @param activity {@link Activity}
     */
    public static void showBall(final Activity activity) {
        if (!inited() || !userValid() || !valid(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateProvider.get().getBallController().ballShow(activity);
            }
        });
    }

    /**
     * Show coupon panel.
     *
     * @param activity {@link Activity}
     */
    public static void showCoupon(Activity activity) {
        if (!valid(activity) || !inited()) {
            return;
        }
        new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out)
                .coupon("")
                .start(activity);
    }

    /**
     * Show game comment area.
     *
     * @param activity {@link Activity}
     */
    public static void showGameCommentArea(final Activity activity) {
        if (!valid(activity) || !inited()) {
            return;
        }

        // A box id of zero or less shows a toast instead of opening the comment area. The toast is
        // posted to the UI thread because the caller's thread is not known.
        if (OperateProvider.get().config().gamebox.boxId <= 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(R.string.m4399_ope_main_empty_no_inited),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out)
                .comment()
                .start(activity);
    }

    /**
     * Show game detail.
     *
     * @param activity {@link Activity}
     */
    public static void showGameDetail(final Activity activity) {
        if (!valid(activity) || !inited()) {
            return;
        }

        new GameBoxAction()
                .gameDetail()
                .fromPath(R.string.m4399_ope_game_box_from_out)
                .start(activity);
    }

    /**
     * Show forum.
     *
     * @param activity {@link Activity}
     */
    public static void showGameForum(final Activity activity) {
        if (!valid(activity) || !inited()) {
            return;
        }

        // When the config has no forums, only a toast is shown.
        if (!OperateProvider.get().config().gamebox.haveForums) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(R.string.m4399_ope_main_game_have_no_forum),
                            Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        new GameBoxAction()
                .fromPath(R.string.m4399_ope_game_box_from_out)
                .forum()
                .start(activity);
    }

    /**
     * Show post detail.
     *
     * @param activity {@link Activity}
     */
    public static void showGameForumDetail(final Activity activity, int postId) {
        if (!valid(activity) || !inited()) {
            return;
        }

        if (!OperateProvider.get().config().gamebox.haveForums) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(R.string.m4399_ope_main_game_have_no_forum),
                            Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }
        // When start from api, add extra in fromPath.
        new GameBoxAction()
                .fromPath(R.string.m4399_ope_game_box_from_out)
                .post(postId, OperateProvider.get().config().gamebox.forumsId, "extra_main_api")
                .start(activity);
    }

    /**
     * Show gift panel.
     *
     * @param activity the context.
     */
    public static void showGift(Activity activity) {
        if (!valid(activity) || !inited()) {
            return;
        }

        // The gift tab is taken from the game box config and passed on as is.
        final String giftTab = OperateProvider.get().config().gamebox.giftAction;
        new GameBoxAction()
                .fromPath(R.string.m4399_ope_game_box_from_out)
                .gift(giftTab)
                .start(activity);
    }

    /**
     * Start 游戏盒.
     *
     * @param activity {@link Activity}
     */
    public static void startGameBox(Activity activity) {
        // Runs without any validation, even before init.
        new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out).home(activity);
    }

    /**
     * Start WeChat.
     *
     * @param activity {@link Activity}
     * @param name     wechat name
     * @param listener {@link OpeResultListener}
     */
    public static void startWechat(Activity activity, String name,
                                   OpeResultListener listener) {
        // Init and login are checked before the activity here. The name must be non-empty.
        if (!inited() || !userValid() || !valid(activity) ||
                !notEmpty(name, "startWechat name") ||
                !notNull(listener, "startWechat OpeResultListener")) {
            return;
        }
        OperateActionImpl.startWechat(activity, name, listener);
    }

    /**
     * Start WeiBo.
     *
     * @param activity {@link Activity}
     * @param uid      user id
     * @param listener {@link OpeResultListener}
     */
    public static void startWeibo(Activity activity, String uid, OpeResultListener listener) {
        if (!inited() || !userValid() || !valid(activity) ||
                !notEmpty(uid, "startWeibo uid") ||
                !notNull(listener, "startWeibo OpeResultListener")) {
            return;
        }
        OperateActionImpl.startWeibo(activity, uid, listener);
    }

    /**
     * Support the resource.
     *
     * @param itemId          the resource type
     * @param opeResultListen result listener
     */
    public static void support(final String itemId, final OpeResultListener opeResultListen) {
        // The stored game activity is only used to reach the UI thread. itemId is passed on
        // unchecked.
        final Activity activity = OperateProvider.get().gameActivity();
        if (!inited() || !valid(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateActionImpl.support(itemId, opeResultListen);
            }
        });
    }

    /**
     * Switch account.
     *
     * @param activity {@link Activity}
     * @param listener {@link OperateCenter.OnLoginFinishedListener}
     */
    public static void switchAccount(final Activity activity,
                                     final OperateCenter.OnLoginFinishedListener listener) {
        if (!notNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        // Same failure reporting as login, but there is no recent-login shortcut and the activity
        // is not stored.
        if (!valid(activity) || !inited()) {
            AlLogFile.sendLog();
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiAccount.doSwitch(activity, 20, new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> response) {
                        User user =
                                response.data() == null ? new User() : response.data().toUser();
                        AlLogFile.sendLog();
                        // A missing payload still yields an empty User, so the listener never
                        // receives null.
                        listener.onLoginFinished(response.success(), response.code(), user);
                    }
                });
            }
        });
    }

    /**
     * Use activity code in the current game.
     *
     * @param activityCode {@link String}
     * @param uid          {@link String}
     * @param listener     {@link OpeResultListener}
     */
    public static void useActivityCode(String activityCode, String uid,
                                       final OpeResultListener listener) {
        // When not initialized, notNull is skipped and a non-null listener gets code 5. When
        // initialized with a null listener, only the log line is written.
        if (!inited() || !notNull(listener, "authenticate OpeResultListener listener")) {
            if (listener != null) {
                listener.onResult(5, Res.getString(R.string.m4399_login_error_not_init));
            }
            return;
        }

        EaApi.getInstance().operateUseActivityCode(activityCode, uid, listener);
    }

    /**
     * Use gift code in the current game.
     *
     * @param giftCode {@link String}
     * @param uid      {@link String}
     * @param listener {@link OpeResultListener}
     */
    public static void useGiftCode(String giftCode, String uid, final OpeResultListener listener) {
        // Same rules as useActivityCode: code 5 when not initialized, and only a log line for a
        // null listener.
        if (!inited() || !notNull(listener, "authenticate OpeResultListener listener")) {
            if (listener != null) {
                listener.onResult(5, Res.getString(R.string.m4399_login_error_not_init));
            }
            return;
        }

        EaApi.getInstance().operateUseGiftCode(giftCode, uid, listener);
    }

    // Validation assert.

    private static boolean userValid() {
        boolean r = provider().isUserValid();
        if (!r) {
            Log.e(SDK_NAME, SDK_NAME + " User not Valid");
        }
        return r;
    }

    private static boolean valid(Activity activity) {
        boolean r = AlChecker.isActivityValid(activity);
        if (!r) {
            // The same message is logged for a null activity and for a finishing one.
            Log.e(SDK_NAME, "Activity cannot be null or isFinishing");
        }

        return r;
    }
}
