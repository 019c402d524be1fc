package cn.m4399.operate;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.main.ApiMain;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;

import java.util.Map;

/**
 * A process-wide singleton. Most calls forward to ApiMain, but the config and the init listener
 * are held here. Order reads getConfig() when it is built.
 */
public class OperateCenter {
    private static OperateCenter mInstance;
    private OperateConfig mConfig;
    private OnInitGlobalListener mOnInitGlobalListener;

    private OperateCenter() {
    }

    /**
     * Get instance.
     *
     * @return The instance object of {@link OperateCenter}.
     */
    public static OperateCenter getInstance() {
        // Creation happens under the class lock, so two first callers cannot create two instances.
        synchronized (OperateCenter.class) {
            if (mInstance == null) {
                mInstance = new OperateCenter();
            }
        }
        return mInstance;
    }

    /**
     * Get current version of SDK.
     *
     * @return The version.
     */
    public static String getVersion() {
        return OperateProvider.version();
    }

    /**
     * Present a activity gift code to user.
     *
     * @param activityId         The activity id.
     * @param code               The gift code instance.
     * @param useActivityGiftListener The result listener.
     */
    public static void useActivityCode(String activityId, String code, OpeResultListener useActivityGiftListener) {
        // Static, unlike most members here, so it can be called without getInstance().
        ApiMain.useActivityCode(activityId, code, useActivityGiftListener);
    }

    /**
     * Present a game gift code to user.
     *
     * @param giftId             The game gift id.
     * @param code               The gift code instance.
     * @param useActivityGiftListener The result listener.
     */
    public static void useGiftCode(String giftId, String code, OpeResultListener useActivityGiftListener) {
        ApiMain.useGiftCode(giftId, code, useActivityGiftListener);
    }

    /**
     * Returns false, after logging, for any activity AlChecker rejects. The log text names a null
     * or finishing activity.
     */
    private static boolean valid(Activity activity) {
        final boolean rt = AlChecker.isActivityValid(activity);
        if (!rt) {
            Log.e(OperateProvider.SDK_NAME, "Activity cannot be null or isFinishing");
        }
        return rt;
    }

    /**
     * Authenticate the user's real name.
     *
     * @param activity  The activity.
     * @param authListener The authentication result listener.
     */
    public void authenticate(Activity activity, OpeResultListener authListener) {
        ApiMain.authenticate(activity, authListener);
    }

    /**
     * Bind a phone number to current user.
     *
     * @param activity       The activity.
     * @param bindPhoneListener The bind result listener.
     */
    public void bindPhone(Activity activity, OpeResultListener bindPhoneListener) {
        ApiMain.bindPhone(activity, bindPhoneListener);
    }

    /**
     * Check current user bind phone state.
     *
     * @param bindPhoneListener checkBindPhoneState listener
     */
    public void checkBindPhoneState(OpeResultListener bindPhoneListener) {
        ApiMain.bindPhoneState(bindPhoneListener);
    }

    /**
     * Present 4399 game comment dialog.
     *
     * @param activity The activity.
     */
    public void comment(Activity activity) {
        ApiMain.comment(activity);
    }

    /**
     * Check whether a game upgrade package is needed.
     *
     * @param activity Provide context and controller.
     * @param listener Listen to the progress of checking.
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> listener) {
        ApiMain.doCheck(activity, listener);
    }

    /**
     * Download a game upgrade package if it is needed.
     *
     * @param update   Base info about upgrade.
     * @param listener Listen to the progress of downloading.
     */
    public void doDownload(UpgradeInfo update, UpgradeProgress<Void> listener) {
        ApiMain.doDownload(update, listener);
    }

    /**
     * Install upgraded files.
     *
     * @param update   Base info about upgrade.
     * @param listener Listen to the progress of installing.
     */
    public void doInstall(UpgradeInfo update, UpgradeProgress<Void> listener) {
        ApiMain.doInstall(update, listener);
    }

    /**
     * Show game charge protocol.
     *
     * @param activity    The activity.
     * @param config          The game configuration.
     * @param chargeProtocolListener The result listener.
     */
    public void gameProtocol(Activity activity, OperateConfig config, OpeResultListener chargeProtocolListener) {
        ApiMain.gameProtocol(activity, config, chargeProtocolListener);
    }

    /**
     * Get configuration after initialized.
     *
     * @return The {@link OperateConfig} object.
     */
    public OperateConfig getConfig() {
        // Null until setConfig has been called.
        return mConfig;
    }

    /**
     * Get coupon view.
     *
     * @param activity          The activity.
     * @param couponData        The coupon data.
     * @param couponListener    The coupon listener.
     * @param onGetCouponCountListener The coupon count listener.
     */
    public View getCouponView(Activity activity, String couponData, OpeResultListener couponListener, OpeResultListener onGetCouponCountListener) {
        return ApiMain.getCouponView(activity, couponData, couponListener, onGetCouponCountListener);
    }

    /**
     * Get the current account.
     *
     * @return The {@link User} object.
     */
    public User getCurrentAccount() {
        return ApiMain.getCurrentAccount();
    }

    /**
     * Get initialized listener.
     *
     * @return The listener of {@link OnInitGlobalListener}.
     */
    public final OnInitGlobalListener getOnInitGlobalListener() {
        // Null until init has been called.
        return mOnInitGlobalListener;
    }

    /**
     * Initialize the system and prepare for login.
     *
     * @param activity  Provide context and controller.
     * @param onInitListener The listener on initialized.
     */
    public void init(Activity activity, OnInitGlobalListener onInitListener) {
        // The listener is stored before ApiMain.init runs, so getOnInitGlobalListener returns it
        // during init. The config passed along is whatever setConfig last stored, or null.
        mOnInitGlobalListener = onInitListener;
        ApiMain.init(activity, getConfig(), onInitListener);
    }

    /**
     * Whether user is logged in.
     *
     * @return True if user logged in, otherwise false.
     */
    public boolean isLogin() {
        return ApiMain.isLogin();
    }

    /**
     * Login.
     *
     * @param activity Provide context and controller.
     * @param onLoginListener Login result listener.
     */
    public void login(Activity activity, OnLoginFinishedListener onLoginListener) {
        ApiMain.login(activity, onLoginListener);
    }

    /**
     * Logout.
     */
    public void logout() {
        ApiMain.logout();
    }

    /**
     * Create a recharge order and perform to pay.
     *
     * @param activity            The activity.
     * @param money               Amount of money.
     * @param mark                User-defined business marks.
     * @param commodity           Commodity text shown on payment page.
     * @param onRechargeListener The charge result listener.
     */
    public void recharge(final Activity activity, int money, String mark, String commodity, final OnRechargeFinishedListener onRechargeListener) {
        // Money and mark are not checked here. The new Order takes its supportExcess default from
        // the current config.
        recharge(activity, new Order(money, mark).commodity(commodity), onRechargeListener);
    }

    /**
     * Create a recharge order and perform to pay.
     *
     * @param activity            The activity.
     * @param order               The order to pay, see {@link Order}.
     * @param onRechargeListener The charge result listener.
     */
    public void recharge(final Activity activity, final Order order, final OnRechargeFinishedListener onRechargeListener) {
        // For an invalid activity the order is dropped and the listener is never called.
        if (valid(activity)) {
            // Moves the recharge onto the UI thread. Android runs it at once if this already is
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ApiRecharge.singleton().recharge(activity, order, onRechargeListener);
                }
            });
        }
    }

    /**
     * Pay for cloud gaming with the given parameters.
     *
     * @param activity The activity.
     * @param params   The payment parameters.
     * @param listener The charge result listener.
     */
    public void recharge(Activity activity, Map<String, String> params, OnRechargeFinishedListener listener) {
        // This overload skips the activity check and the UI-thread hop and goes to payForCloud.
        ApiMain.payForCloud(activity, params, listener);
    }

    /**
     * Refresh coupon view.
     */
    public void refreshCouponView() {
        ApiMain.refreshCouponView();
    }

    /**
     * The map is forwarded to ApiMain as given.
     */
    public void reportViolation(Activity activity, final Map<String, String> map) {
        ApiMain.reportViolation(activity, map);
    }

    /**
     * Set configuration.
     *
     * @param config The {@link OperateConfig} object to set.
     */
    public void setConfig(OperateConfig config) {
        mConfig = config;
    }

    /**
     * Set the game server of the current user.
     *
     * @param server The server.
     */
    public void setServer(final String server) {
        // When no config is set or the provider is not ready, the server is logged and dropped,
        // not kept for later.
        if ((getInstance().getConfig() == null) || !OperateProvider.get().isReady()) {
            AlLog.e("not init or sdk process is killed,method:setServer()");
            return;
        }
        ApiAccount.setServer(server);
    }

    /**
     * Share the game.
     *
     * @param activity The activity.
     */
    public void share(Activity activity) {
        ApiMain.share(activity);
    }

    /**
     * Present a quit game dialog.
     *
     * @param activity         The activity.
     * @param quitGameListener The result listener.
     */
    public void shouldQuitGame(Activity activity, OnQuitGameListener quitGameListener) {
        ApiMain.quitGame(activity, quitGameListener);
    }

    /**
     * Show 4399 activity detail page of a game.
     *
     * @param activity   The activity.
     * @param gid        The game id. 4399 activity is related to a game.
     * @param activityId Activity id on the platform.
     */
    public void showActivityDetail(Activity activity, int gid, String activityId) {
        ApiMain.showActivityDetail(activity, gid, activityId);
    }

    /**
     * To show small blue ball in SDK.
     *
     * @param activity Provide context and controller.
     */
    public void showBall(final Activity activity) {
        ApiMain.showBall(activity);
    }

    /**
     * To show user coupons, a window list present the coupons user holding.
     *
     * @param activity Provide context and controller.
     */
    public void showCoupon(Activity activity) {
        ApiMain.showCoupon(activity);
    }

    /**
     * Show game comment area to user to comment the game.
     *
     * @param activity The activity.
     */
    public void showGameCommentArea(Activity activity) {
        ApiMain.showGameCommentArea(activity);
    }

    /**
     * Show game detail page in 4399.
     *
     * @param activity The activity.
     */
    public void showGameDetail(Activity activity) {
        ApiMain.showGameDetail(activity);
    }

    /**
     * Show the forum in 4399 of a game.
     *
     * @param activity The activity.
     */
    public void showGameForum(Activity activity) {
        ApiMain.showGameForum(activity);
    }

    /**
     * Show the forum post detail in 4399.
     *
     * @param activity      The activity.
     * @param forumPostId The id of post to show.
     */
    public void showGameForumDetail(Activity activity, int forumPostId) {
        ApiMain.showGameForumDetail(activity, forumPostId);
    }

    /**
     * Show 4399 gift page of a game.
     *
     * @param activity The activity.
     */
    public void showGift(Activity activity) {
        ApiMain.showGift(activity);
    }

    /**
     * Show 4399 game box.
     *
     * @param activity The activity.
     */
    public void startGameBox(final Activity activity) {
        ApiMain.startGameBox(activity);
    }

    /**
     * Show 4399 account switch panel.
     *
     * @param activity    The activity.
     * @param loginListener The result listener.
     */
    public void switchAccount(final Activity activity, final OnLoginFinishedListener loginListener) {
        ApiMain.switchAccount(activity, loginListener);
    }

    /**
     * Initialization listener.
     */
    public interface OnInitGlobalListener {
        /**
         * Initialization has completed.
         *
         * @param success Whether it has been successfully executed.
         * @param user    {@link User}
         */
        public void onInitFinished(boolean success, User user);

        /**
         * Switch user has completed.
         *
         * @param success Whether it has been successfully executed.
         * @param user    {@link User}
         */
        public void onSwitchUserAccountFinished(boolean success, User user);

        /**
         * Logout has completed.
         *
         * @param success Whether it has been successfully executed.
         */
        public void onUserAccountLogout(boolean success);
    }

    /**
     * Login listener.
     */
    public interface OnLoginFinishedListener {

        /**
         * Login result callback.
         *
         * @param success      Whether login succeeded.
         * @param responseCode The result code.
         * @param user   {@link User}
         */
        public void onLoginFinished(boolean success, int responseCode, User user);

    }

    /**
     * Quit game listener.
     */
    public interface OnQuitGameListener {

        /**
         * Notify the quit-game action or not.
         *
         * @param isNeedQuit Whether the game should quit.
         */
        public void onQuitGame(boolean isNeedQuit);
    }

    /**
     * When recharge finished, this will be called to notify recharge result.
     */
    public interface OnRechargeFinishedListener {

        /**
         * Recharge result callback.
         *
         * @param result Whether the recharge succeeded.
         * @param code The result code.
         * @param info The result message.
         */
        public void onRechargeFinished(boolean result, int code, String info);
    }

}
