/*
 * A process-wide singleton that owns one device, config and user provider and the controllers
 * built on them, and forwards most calls to those providers. The usual order is init, which
 * prepares the device info and then loads the config, followed by initUser. onPrivacyAgreement
 * then starts the identifier that waits for consent. The game activity is held weakly, and a few
 * listener slots let separate screens hand results back through this shared object.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.AntiController;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.coupon.DelayedCouponController;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.comment.CommentProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;

import java.lang.ref.WeakReference;
import java.util.Observer;

/**
 * The process-wide facade of the SDK: config, user and device providers, the game activity, and
 * the controllers built on them.
 */
public class OperateProvider {
    public static final String SDK_NAME = "OperateSDK";
    private static final String VERSION = "1.0.0+1";

    /**
     * Package-visible rather than private, so classes of this package can reach it directly;
     * onPrivacyAgreement reaches its SM id provider through it.
     */
    final DeviceProvider mDeviceProvider;
    private final ConfigProvider mConfigProvider;
    private final UserProvider mUserProvider;

    private final FabController mBallController;
    private final AntiController mAntiController;
    private final DelayedCouponController mDelayHelper;
    /**
     * Created on the first timeMachine() call, not in the constructor.
     */
    private TimeMachine mTimeMachine;

    /**
     * Weak, so this object never keeps a finished activity alive. It starts with no referent, so
     * gameActivity() can return null.
     */
    private WeakReference<Activity> mGameActivity = new WeakReference<>(null);
    private AlListener<Void> mPayAgaAuthResultListener;
    private OpeResultListener mPhoneBindResultListener;

    public AlListener<Void> commentResultListener;
    public final CommentProvider commentProvider;
    public final CloudGameCouponViewProvider cloudGameCouponViewProvider;
    public final NameAuthConfig nameAuthConfig;

    /**
     * Private, so the only instance is the one built in Holder.
     */
    private OperateProvider() {
        mDeviceProvider = new DeviceProvider();
        mConfigProvider = new ConfigProvider();
        mUserProvider = new UserProvider();
        // An empty user until init loads the saved one, so callers never meet null.
        mUserProvider.model = new UserModel();

        // The ball follows the user: it observes every user refresh.
        mBallController = new FabController(mUserProvider);
        // The anti-addiction controller is created here but is initialized only after the config
        // loads in init.
        mAntiController = new AntiController();
        mDelayHelper = new DelayedCouponController();

        // These helpers are public final fields, one of each shared by the whole process.
        commentProvider = new CommentProvider();
        cloudGameCouponViewProvider = new CloudGameCouponViewProvider();
        nameAuthConfig = new NameAuthConfig();
    }

    /**
     * Lazy holder: the instance is built on the first get().
     */
    private static final class Holder {
        /**
         * Class initialization of the holder makes the creation thread-safe without a lock.
         */
        private static final OperateProvider INSTANCE = new OperateProvider();
    }

    public static OperateProvider get() {
        return Holder.INSTANCE;
    }

    public static String version() {
        return VERSION;
    }

    //
    // REGION - Lifecycle
    //

    /**
     * Prepares the device info, then loads the config from the server and readies the
     * anti-addiction controller on it. The listener hears OK once the config is held, or the config failure.
     */
    public void init(Activity activity, final AlListener<Void> listener) {
        gameActivity(activity);
        mDeviceProvider.init();

        mConfigProvider.init(activity, new AlListener<ConfigModel>() {
            @Override
            public void onFinished(AlResult<ConfigModel> result) {
                // On failure the anti-addiction controller stays uninitialized and the listener
                // gets the config failure as a Void result.
                if (result.success()) {
                    // The foreground state is sampled no more often than the watcher period.
                    App.foregroundTick(result.data().statistics.watcherTime);
                    // The anti-addiction model reads the config's fcm section.
                    mAntiController.init();
                    listener.onFinished(AlResult.OK);
                } else {
                    listener.onFinished(new AlResult<Void>(result));
                }
            }
        });
    }

    public void initUser(Activity activity, AlListener<UserModel> listener) {
        mUserProvider.init(activity, listener);
    }

    /**
     * Runs what had to wait for the user's agreement to the privacy terms.
     */
    public void onPrivacyAgreement() {
        // Only the SM id waits for consent. Repeated calls do no harm, because SMIdProvider.init
        // returns once an id is held.
        mDeviceProvider.mSMIdProvider.init();
    }

    /**
     * True once both the config and the user are held. Not so before initialization, or in a
     * process restarted by the system.
     */
    public boolean isReady() {
        // The constructor gives the user provider an empty model, so the user check fails only if
        // a null model is stored later; readiness mostly rests on the config.
        return config() != null && user() != null;
    }

    public boolean isAppActive() {
        return App.isForeground();
    }

    public boolean forCloud() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // False when no config was set on OperateCenter.
        return config != null && config.isForCloud();
    }

    //
    // REGION - Config and user
    //

    public ConfigModel config() {
        // Can be null, which is why isReady and other callers check it.
        return mConfigProvider.model;
    }

    /**
     * An empty, invalid user until the user has been initialized (or synced, for the cloud game).
     */
    public UserModel user() {
        return mUserProvider.model;
    }

    public boolean isUserValid() {
        UserModel user = user();
        // Null-safe: a null model counts as invalid, as does the empty model set at construction.
        return user != null && user.isValid();
    }

    /**
     * The time of the last login that observers were told of, 0 if none.
     */
    public long lastLoginTime() {
        return mUserProvider.lastLoginTime;
    }

    public void refreshUser(UserModel user) {
        mUserProvider.refresh(user);
    }

    public void refreshUser(String refreshToken, String uid, String cloudExt,
            AlListener<OauthModel> listener) {
        // The listener receives the OauthModel result of the refresh.
        mUserProvider.refresh(refreshToken, uid, cloudExt, listener);
    }

    public void refreshUserUnNotify(UserModel user) {
        mUserProvider.refreshUnNotify(user);
    }

    public void resetUser() {
        mUserProvider.reset();
    }

    public void validateUserForce(AlListener<UserModel> listener) {
        mUserProvider.validateUserForce(listener);
    }

    public void syncCloudUser(String state, String uid, AlListener<UserModel> listener) {
        mUserProvider.syncCloudUser(state, uid, listener);
    }

    /**
     * Observers receive the new UserModel on every refresh or reset of the user.
     */
    public void addUserObserver(Observer observer) {
        mUserProvider.addObserver(observer);
    }

    public void deleteUserObserver(Observer observer) {
        // Removal needs the same observer instance that was added.
        mUserProvider.deleteObserver(observer);
    }

    //
    // REGION - Device
    //

    public ChainedMap<String, String> devBody() {
        // Callers add their own keys to the returned map before posting, as StatisticsNew and
        // UpgradeProvider do.
        return mDeviceProvider.devBody();
    }

    public ChainedMap<String, String> devBodyUseUid(String uid) {
        return mDeviceProvider.devBodyUseUid(uid);
    }

    public String devCipher() {
        return mDeviceProvider.devCipher();
    }

    public String devRaw() {
        return mDeviceProvider.devRaw();
    }

    public String deviceId() {
        return mDeviceProvider.deviceId();
    }

    public String deviceModel() {
        return mDeviceProvider.deviceModel();
    }

    public String channelId() {
        return mDeviceProvider.channelId();
    }

    public String udid() {
        return mDeviceProvider.udid();
    }

    /**
     * Offers a UDID learned elsewhere, e.g. from the game box; it is taken only while none is
     * known.
     */
    public void udid(String udid) {
        mDeviceProvider.refreshUdid(udid);
    }

    public void syncCloudDevice(String raw) {
        mDeviceProvider.syncCloudDevice(raw);
    }

    //
    // REGION - Game activity and controllers
    //

    public Activity gameActivity() {
        // Null before any activity was set, after null was set, or once the activity has been
        // collected.
        return mGameActivity.get();
    }

    public void gameActivity(Activity activity) {
        // Replaces the reference on every call.
        mGameActivity = new WeakReference<>(activity);
    }

    public FabController getBallController() {
        return mBallController;
    }

    public AntiController getAntiController() {
        return mAntiController;
    }

    public DelayedCouponController getDelayHelper() {
        return mDelayHelper;
    }

    /**
     * The app-wide timer, ticking every second once started.
     */
    public TimeMachine timeMachine() {
        // Built on the first call and returned as it is on every later call.
        if (mTimeMachine == null) {
            mTimeMachine = new TimeMachine(1);
        }
        return mTimeMachine;
    }

    //
    // REGION - Listener slots
    //

    public AlListener<Void> getPayAgaAuthResultListener() {
        return mPayAgaAuthResultListener;
    }

    /**
     * Each slot holds one listener; setting a new one replaces the old one, and null clears it.
     */
    public void setPayAgaAuthResultListener(AlListener<Void> listener) {
        mPayAgaAuthResultListener = listener;
    }

    public OpeResultListener getPhoneBindResultListener() {
        return mPhoneBindResultListener;
    }

    public void setPhoneBindResultListener(OpeResultListener listener) {
        mPhoneBindResultListener = listener;
    }

    /**
     * Real-name authentication switches kept for the process.
     */
    public static class NameAuthConfig {
        /**
         * Starts true; setShowUnderAgeDialogEnable(false) turns it off for the rest of the
         * process.
         */
        private boolean mShowUnderAgeDialogEnable = true;

        public boolean showUnderAgeDialogEnable() {
            return mShowUnderAgeDialogEnable;
        }

        public void setShowUnderAgeDialogEnable(boolean enable) {
            mShowUnderAgeDialogEnable = enable;
        }
    }
}
