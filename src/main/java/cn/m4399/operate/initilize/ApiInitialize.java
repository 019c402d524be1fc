/*
 * Runs the SDK start-up sequence and tracks it in the static status field, which moves from
 * pending to ongoing to finished. initialize refuses calls while ongoing, and short-circuits when
 * the same game key has already finished. Otherwise initializeImpl sets up the shared SDK context
 * once, loads the native library and starts the provider. For non-cloud games it then chains the
 * upgrade check, the maintenance dialog, the pad check, user loading, the state observer and
 * optional recharge, each step starting from the previous one's callback. initialized marks the
 * sequence finished and fires the global init listener, and it ignores calls once finished.
 */
package cn.m4399.operate.initilize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountIntercept;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.flavor.pad.GameBoxCheck;
import cn.m4399.operate.main.upgrade.ApiUpgrade;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlLogFile;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.PublicSetting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Handle the initialization process.
 */
public class ApiInitialize {
    /**
     * disableHiddenApiWarning does its work only when Device.SDK_INT is greater than this value.
     */
    private static final int Android_N = 27;
    private static final String[][] DomainMatrix;
    private static final String[] CheckApiVector;

    static {
        // Log setup happens when the class loads, before any initialize call.
        AlContext.initLog(OperateProvider.SDK_NAME, "release");

        // Each row is a group of two hosts given to recoveryDomainGroup, with CheckApiVector as
        // the probe API for that recovery.
        DomainMatrix = new String[][]{
                {"m.api.example", "ext-sdk.api2.example"},
                {"apps.portal.example", "ext-fcm.fcm-api2.example"},
                {"sdk-tj.img.example", "ext-tj-sdk.api2.example"},
                {"ptlogin.portal.example", "extlogin.portal.example"},
        };
        // The basic API to check available for smart domain recovery function.
        CheckApiVector = new String[]{
                "https://m.api.example/resource/openapiv2/check.html"
        };
    }

    // SDK 初始化的状态，若未初始化，state 为 STATUS_PENDING。
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_ONGOING = 1;
    private static final int STATUS_FINISHED = 2;
    /**
     * Read by finished and written by initialize, initializeImpl's cloud-failure branch and
     * initialized. It returns to pending only after a failed cloud-game provider init, so a later
     * initialize call can start over.
     */
    protected static int status = STATUS_PENDING;

    /**
     * Set at the end of initSdkContext, so the context and user container are configured once per
     * process even across repeated initialize calls.
     */
    private static boolean initContext = false;

    /**
     * Reads three persisted switches, each defaulting to 0, and appends a marker for each listed
     * non-zero value. For example, serverEnv 1, branch 2 and fcmEnv 0 give the base string plus "
     * Environment:Test-y". Values outside the listed ones add nothing.
     */
    private static UserAgent buildUserAgent() {
        int serverEnv = PublicSetting.get("server_environment_key", 0);
        int branch = PublicSetting.get("server_branch_key", 0);
        int fcmEnv = PublicSetting.get("fcm_environment_key", 0);

        String ua = "4399android 4399OperateSDK";
        if (serverEnv == 1) {
            ua += " Environment:Test";
        } else if (serverEnv == 2) {
            ua += " Environment:Lct";
        } else if (serverEnv == 3) {
            ua += " Environment:Gray";
        }

        if (branch == 1) {
            ua += "-x";
        } else if (branch == 2) {
            ua += "-y";
        }

        if (fcmEnv == 1) {
            ua += " Environment:fcm_test";
        } else if (fcmEnv == 2) {
            ua += " Environment:fcm_beiyong";
        } else if (fcmEnv == 3) {
            ua += " Environment:fcm_lct";
        }

        return new UserAgent(ua);
    }

    public static void initialize(final Activity activity, OperateConfig config) {
        // A call made while a previous one is still running is dropped without any callback.
        if (status == STATUS_ONGOING) {
            AlLog.v(OperateProvider.SDK_NAME + " is initializing, refuse this time!!!");
            return;
        }

        // A certain game has already been supported in activity 1. When establish the
        // activity 2 from the same game, the SDK will start and need to be initialized.
        // At this point, if the `gameKey` has not changed, the initialization listener
        // should be called directly and return;
        if (status == STATUS_FINISHED) {
            String already = OperateProvider.get().config().gameKey;
            AlLog.v(OperateProvider.SDK_NAME + " %s had initialized, while current is %s",
                    already, config.getGameKey());
            // Only an identical game key reuses the finished state; a different key falls through
            // and runs the full sequence again.
            if (already.equals(config.getGameKey())) {
                // Points the provider at the new activity, then reports the stored user's validity
                // and data without changing status.
                OperateProvider.get().gameActivity(activity);

                UserModel user = OperateProvider.get().user();
                callbackInitFinished(user.isValid(), user.toUser());
                return;
            }
        }

        // Status is set before the asynchronous work starts, so overlapping calls are refused
        // until a later step changes it.
        status = STATUS_ONGOING;

        initializeImpl(activity, config);
    }

    /**
     * Creates the log file named by the device udid before notifying OperateCenter's global init
     * listener. Both initialized and the direct shortcut paths come through here.
     */
    private static void callbackInitFinished(boolean logged, User user) {
        // During initialization, the log file should be created for recording.
        AlLogFile.initLogFile(OperateProvider.get().udid());

        // Initialization finished.
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(logged, user);
    }

    /**
     * Uses reflection to get the current ActivityThread and set its mHiddenApiWarningShown field
     * to true. The PackageParser$Package constructor is only looked up and made accessible. Any
     * Throwable, such as a missing class or field, is swallowed, so initialization carries on
     * either way.
     */
    @SuppressLint({"PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi"})
    private static void disableHiddenApiWarning() {
        try {
            if (Device.SDK_INT > Android_N) {
                Class<?> cls = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> pkg = cls.getDeclaredConstructor(String.class);
                pkg.setAccessible(true);

                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Method activityThread = clazz.getDeclaredMethod("currentActivityThread");
                activityThread.setAccessible(true);
                Object at = activityThread.invoke(null);
                Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(at, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void doInitUser(final Activity activity) {
        // Once initialization is completed, user information can be initialized.
        OperateProvider.get().initUser(activity, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // result.data() is dereferenced directly, so the provider must deliver a UserModel
                // here. An invalid user finishes init as not logged and opens the account
                // intercept dialog; a valid user gets no further action in this callback.
                boolean userLogged = result.data().isValid();

                if (!userLogged) {
                    // Notify SDK initialize has finished.
                    initialized(false, new User());

                    AccountIntercept.showAccountInterceptDialog(activity);
                }
            }
        });
    }

    private static void doPadCheck(final Activity activity) {
        // Continues whatever the pad check result. It loads the user, starts the app state
        // observer and, when the pay switch in the provider config is on, prepares recharge.
        GameBoxCheck.openCheckFlowPage(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                doInitUser(activity);

                OperateProvider provider = OperateProvider.get();

                new AppStateObserver().start();

                if (provider.config().pay.switched) {
                    // Initialize for pay, after which it responds to users' pay launching.
                    ApiRecharge.singleton().init();
                }
            }
        });
    }

    public static boolean finished() {
        return status == STATUS_FINISHED;
    }

    /**
     * Builds AlContext options from the config and SDK resources, with a domain recovery listener
     * that reports each host switch as a net.domain_recovery event.
     */
    public static void initSdkContext(Activity activity, OperateConfig config) {
        // Initialize only once during multiple initializations.
        if (initContext) {
            return;
        }

        AlLog.v(config);
        AlContext.Options options = new AlContext.Options(activity.getApplicationContext());
        options.appId(config.getGameKey())
                .sdkProgramName(OperateProvider.SDK_NAME)
                .sdkDisplayName(Res.getString(R.string.m4399_ope_init_prompt_sdk_name))
                .sdkVersion(OperateProvider.version())
                .sdkBuildType("release")
                .authority("operate")
                .userAgent(ApiInitialize.buildUserAgent())
                .userAgent(LoginContext.get().buildQuickLoginUA())
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .startInAnim(R.anim.m4399_ope_support_slide_in_right)
                .startOutAnim(R.anim.m4399_ope_support_slide_out_left)
                .finishInAnim(R.anim.m4399_ope_support_slide_in_left)
                .finishOutAnim(R.anim.m4399_ope_support_slide_out_right)
                .dialogAnim(R.style.m4399_Anim_Slide)
                // 刘海屏或者“异形屏”适配。
                .compatNotchScreen(config.compatNotch())
                // 上传崩溃信息
                .uploadCrash(true)
                // 智能域名恢复
                .recoveryDomainGroup(DomainMatrix, CheckApiVector, new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String prev, String current) {
                        new OpeExpReport().action("net.domain_recovery")
                                .detail("prev", prev)
                                .detail("current", current)
                                .report();
                    }
                });
        AlContext.init(options);
        // The container reads uid, name and state from the provider on every call, so it always
        // reflects the current user.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                return OperateProvider.get().user().uid;
            }

            @Override
            public String name() {
                return OperateProvider.get().user().name;
            }

            @Override
            public String state() {
                return OperateProvider.get().user().state;
            }
        });

        initContext = true;
    }

    private static void initializeImpl(final Activity activity, final OperateConfig config) {
        // SDK context needs init in the beginning.
        ApiInitialize.initSdkContext(activity, config);

        // Disable hidden API warning.
        disableHiddenApiWarning();

        // Testing if native lib is loaded.
        if (!loadNativeLib()) {
            // Without the native library the provider is never started, and init finishes at once
            // as not logged.
            ApiInitialize.initialized(false, new User());
            return;
        }

        // Initialize network environment
        ApiProvider.initPayApiEnv();

        // Initialize the provider, then continue on its result.
        final OperateProvider provider = OperateProvider.get();
        // Four outcomes are possible. A successful normal game returns after starting the upgrade
        // chain, which continues through the maintenance dialog, pad check and user loading. A
        // successful cloud game finishes at once with an empty user. A failed cloud game shows a
        // toast, resets status and notifies the listener without marking finished. Any other
        // failure shows a toast, force-quits the game activity and still finishes as not logged.
        provider.init(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                final User user;
                if (result.success()) {
                    // Check the SDK integration of the game.
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        // The integration lint runs only when enabled and not for cloud games,
                        // using the provider config's lintPrompt setting.
                        SdkLint checker = new SdkLint(activity.getApplicationContext(),
                                config.isDebugEnabled(), provider.config().lintPrompt);
                        checker.check(activity);
                    } else {
                        AlLog.v("4399 OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
                    }

                    if (config.isForCloud()) {
                        // Cloud game skips the upgrade check.
                        user = new User();
                    } else {
                        // Upgrade check.
                        ApiInitialize.quickCheckUpgrade(activity, OperateProvider.get().config());
                        return;
                    }
                } else {
                    if (config.isForCloud()) {
                        ActivityExt.toast(R.string.m4399_ope_pay_cloud_error_init);
                        status = STATUS_PENDING;

                        callbackInitFinished(false, new User());
                        // Initialized failed.
                        return;
                    } else {
                        ActivityExt.toast(R.string.m4399_ope_init_config_error);
                        // Even after force-quitting, the code falls through to initialized below,
                        // so status still becomes finished.
                        App.forceQuit(provider.gameActivity());

                        user = new User();
                    }
                }

                // Initialized failed or succeed but needn't check upgrading.
                ApiInitialize.initialized(false, user);
            }
        });
    }

    /**
     * Once finished, further calls return early, so the global listener fires once per finished
     * state even when several paths reach here.
     */
    public static void initialized(boolean logged, User user) {
        // Finished already.
        if (finished()) {
            return;
        }

        ApiInitialize.status = STATUS_FINISHED;
        callbackInitFinished(logged, user);
    }

    /**
     * Loading library `libm4399OperateSDKNative.so`.
     *
     * @return return `true` if lib loaded.
     */
    private static boolean loadNativeLib() {
        try {
            // Any Throwable, including UnsatisfiedLinkError, is caught and turned into false.
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void postQuickCheck(final Activity activity, ConfigModel config) {
        // When maintenance is both switched on and active, the pad check waits until the
        // maintenance dialog is dismissed; otherwise it runs at once.
        if (config.maintain.switched && config.maintain.state) {
            MaintainDialog dialog = new MaintainDialog(activity,
                    config.maintain.url, config.maintain.title, config.maintain.cancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ApiInitialize.doPadCheck(activity);
                }
            });
            dialog.show();
        } else {
            ApiInitialize.doPadCheck(activity);
        }
    }

    // Check upgrading before finish initialization.
    private static void quickCheckUpgrade(
            final Activity activity, final ConfigModel config) {
        // Every branch below ends in postQuickCheck, so the chain continues whether the upgrade
        // check succeeds, fails or is disabled.
        if (config.update.switched) {
            ApiUpgrade.doQuickCheck(new AlListener<UpgradeModel>() {
                @Override
                public void onFinished(AlResult<UpgradeModel> result) {
                    switch (result.code()) {
                        case 200:
                            // A 200 whose data needs no check has no break and falls through to
                            // the 10501/610 case, which goes straight to postQuickCheck. When an
                            // upgrade is needed, postQuickCheck waits until the upgrade dialog is
                            // dismissed.
                            if (result.data().needCheck()) {
                                // has to upgrade
                                ApiUpgrade.doUpgrade(result.data(), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ApiInitialize.postQuickCheck(activity, config);
                                    }
                                });
                                break;
                            }
                        case 10501:
                        case 610:
                            ApiInitialize.postQuickCheck(activity, config);
                            break;
                        // Any other code logs the failure, then initialization continues without
                        // upgrading.
                        default:
                            AlLog.v("Quick check upgrade failed: %s", result.message());
                            ApiInitialize.postQuickCheck(activity, config);
                    }
                }
            });
        } else {
            ApiInitialize.postQuickCheck(activity, config);
        }
    }
}
