/*
 * Runs the SDK's login, account-switch and session-validation flows through one shared instance
 * that also notifies Observers with the resulting UserModel. Each entry point records the
 * activity, source and a one-shot finish listener, fetches an OauthModel through OauthProvider,
 * then routes to game-box OAuth, quick login or web login. A valid user goes through postSync,
 * which refreshes the stored user, retries the agreement dialogs and runs the anti-addiction
 * check. When that check lets login go on, postAga opens phone binding and then EA activation, and
 * only then reports the stored result through callbackFinished and shows a greeting banner. Fields
 * carry state between these asynchronous steps, so they assume one flow runs at a time.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.notice.NoticeController;
import cn.m4399.operate.account.onekey.main.ExtraLoginHandler;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.aga.anti.AdultStatusProvider;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.BannerNotification;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.flavor.ea.EaApi;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.main.GameProtocol;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class Login extends Observable {
    /**
     * Preference flag read by useQuickLogin. It defaults to true and is turned off only by
     * disableQuickLogin.
     */
    private static final String KEY_USE_QUICK_LOGIN = "Login.KEY_USE_QUICK_LOGIN";

    private static final Login SINGLETON = new Login();

    /**
     * Held weakly so the singleton does not keep a finished activity alive. postAga and eaActivate
     * read it later and must cope with it being cleared.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Login source code set by each entry point. postAga checks it after activation: values 21 to
     * 25 take the account-switch path.
     */
    private int source;
    /**
     * String resource used as the title of the web login page and passed to the quick-login
     * config, so it differs between login and switch.
     */
    private int title;
    /**
     * One-shot listener. callbackFinished nulls it before invoking it, so any later result only
     * logs a warning.
     */
    private AlListener<UserModel> onFinishedListener;
    /**
     * Optional listener told when the anti-addiction result involves the face-verification dialog.
     * Only the four-argument doSwitch sets it.
     */
    private AlListener<Void> fvDialogChangeListener;
    /**
     * Set to true once the result has been delivered. postAga then only resets the floating ball's
     * touch state and skips binding and activation.
     */
    private boolean callbackFinished;

    /**
     * Successful result stored by postSync and delivered later by postAga, after phone binding and
     * EA activation have both completed.
     */
    private AlResult<UserModel> result;

    static Login singleton() {
        return SINGLETON;
    }

    /**
     * Posts the developer body plus the current user state and a fixed window key, and hands the
     * parsed AgreementEntity to the listener.
     */
    void agreement(AlListener<AgreementEntity> listener) {
        HashMap<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        body.put("key", "sdk_login_window");
        Request.post()
                .api("https://m.api.example/openapiv2/label-index.html")
                .body(body)
                .execute(AgreementEntity.class, listener);
    }

    void disableQuickLogin() {
        SdkPreference.set(KEY_USE_QUICK_LOGIN, false);
    }

    /**
     * Entry point for a first login. The progress dialog shown here must be dismissed on every
     * branch: the quick and web paths dismiss it in their own callbacks, while the other branches
     * fall through to dismissProgress.
     */
    void doLogin(Activity activity,
                 int source,
                 AlListener<UserModel> onFinishedListener) {
        callbackFinished = false;
        activityRef = new WeakReference<>(activity);

        this.source = source;
        this.title = R.string.m4399_ope_account_login;
        this.onFinishedListener = onFinishedListener;

        final OauthProvider oauth = new OauthProvider();
        final Dialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        // Passing true asks the provider for a model that may already hold a logged-in user. When
        // that user is valid, the UI is skipped and the result goes straight to postLogin.
        oauth.provide(true, new AlListener<OauthModel>() {
            @Override
            public void onFinished(final AlResult<OauthModel> result) {
                if (!result.success()) {
                    callbackFinished(new AlResult<>(result));
                } else {
                    // Filter the login source
                    final OauthModel m = result.data();
                    // With no valid user, the login route is chosen. When gameBoxOnly is set, the
                    // user must install the game box or go through its OAuth. Otherwise the game
                    // box is used only if it is installed and allowed, and quick or web login is
                    // used in all other cases.
                    if (!m.userValid()) {
                        if (OperateProvider.get().config().login.gameBoxOnly) {
                            if (!AlChecker.isGameBoxInstalled()) {
                                new GameBoxDownload().show(activity, GameBoxDownload.provide().boxLogin, false,
                                        R.string.m4399_ope_game_box_from_login);
                            } else {
                                doGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                            }
                        } else {
                            if (AlChecker.isGameBoxInstalled() &&
                                    OperateProvider.get().config().login.gameBoxAllowed) {
                                doGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                            } else {
                                if (useQuickLogin()) {
                                    doQuickLogin(activity, progress, oauth, m);
                                } else {
                                    doWebLogin(activity, progress, m.webMainUrl, m.webBackupUrl,
                                            oauth);
                                }
                                // Returns early because doQuickLogin and doWebLogin dismiss the
                                // progress dialog when their asynchronous checks finish;
                                // dismissing it here would hide it too soon.
                                return;
                            }
                        }
                        dismissProgress(activity, progress);
                        return;
                    } else {
                        // Wraps the existing session with code 20, so callbackFinished passes 20
                        // through unchanged as the listener's code.
                        postLogin(new AlResult<>(
                                20,
                                result.success(), result.message(), result.data()
                        ));
                    }
                }
                dismissProgress(activity, progress);
            }
        });
    }

    /**
     * Account switch without a face-verification listener. It follows the same routing as doLogin,
     * but the progress dialog is shown only on the quick/web branch.
     */
    void doSwitch(Activity activity,
                  int source,
                  AlListener<UserModel> onFinishedListener) {
        callbackFinished = false;
        activityRef = new WeakReference<>(activity);

        this.source = source;
        this.title = R.string.m4399_ope_account_switch;
        this.onFinishedListener = onFinishedListener;

        if (OperateProvider.get().config().login.gameBoxOnly) {
            if (!AlChecker.isGameBoxInstalled()) {
                new GameBoxDownload().show(activity, GameBoxDownload.provide().boxSwitch, false,
                        R.string.m4399_ope_game_box_from_switch);
            } else {
                doGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else {
            if (AlChecker.isGameBoxInstalled() &&
                    OperateProvider.get().config().login.gameBoxAllowed) {
                doGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                final Dialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);

                final OauthProvider oauth = new OauthProvider();
                // Passing false asks the provider for fresh login URLs rather than an existing
                // session, so the user is always prompted.
                oauth.provide(false, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            // Check the login type
                            final OauthModel m = result.data();
                            if (useQuickLogin()) {
                                doQuickLogin(activity, progress, oauth, m);
                            } else {
                                doWebLogin(activity, progress, m.webMainUrl, m.webBackupUrl, oauth);
                            }
                        } else {
                            callbackFinished(new AlResult<>(result));
                            dismissProgress(activity, progress);
                        }
                    }
                });
            }
        }
    }

    /**
     * Account switch that also registers fvDialogChangeListener, which postSync notifies when the
     * anti-addiction result involves face verification.
     */
    void doSwitch(Activity activity,
                  int source,
                  AlListener<UserModel> onFinishedListener,
                  AlListener<Void> fvDialogChangeListener) {
        callbackFinished = false;
        activityRef = new WeakReference<>(activity);

        this.source = source;
        this.title = R.string.m4399_ope_account_switch;
        this.onFinishedListener = onFinishedListener;
        this.fvDialogChangeListener = fvDialogChangeListener;

        if (OperateProvider.get().config().login.gameBoxOnly) {
            if (!AlChecker.isGameBoxInstalled()) {
                new GameBoxDownload().show(activity, GameBoxDownload.provide().boxSwitch, false,
                        R.string.m4399_ope_game_box_from_switch);
            } else {
                doGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else {
            if (AlChecker.isGameBoxInstalled() &&
                    OperateProvider.get().config().login.gameBoxAllowed) {
                doGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                final Dialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);

                final OauthProvider oauth = new OauthProvider();
                oauth.provide(false, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            // Check the login type
                            final OauthModel m = result.data();
                            if (useQuickLogin()) {
                                doQuickLogin(activity, progress, oauth, m);
                            } else {
                                doWebLogin(activity, progress, m.webMainUrl, m.webBackupUrl, oauth);
                            }
                        } else {
                            callbackFinished(new AlResult<>(result));
                            dismissProgress(activity, progress);
                        }
                    }
                });
            }
        }
    }

    /**
     * Re-checks an existing session. An invalid model is rejected at once with BAD, and that path
     * stores neither the source nor the listener.
     */
    void doValidate(final Activity activity, final UserModel userModel, int source,
                    AlListener<UserModel> onFinishedListener) {
        callbackFinished = false;
        activityRef = new WeakReference<>(activity);

        if (!userModel.isValid()) {
            onFinishedListener.onFinished(new AlResult<>(AlResult.BAD, userModel));
            return;
        }

        this.source = source;
        this.onFinishedListener = onFinishedListener;

         new OauthProvider().provide(userModel, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel m = result.data();
                // A valid server-side user must still accept the authorization agreement.
                // Acceptance continues to postSync. Code 5 force-quits the game. Any other refusal
                // marks initialization as failed, clears the session and shows the
                // account-intercept dialog.
                if (m != null && m.userModel.isValid()) {
                    AuthAgreementDialogProvider.provider(activity, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                postSync(m);
                                return;
                            }

                            if (result.code() == 5) {
                                App.forceQuit(OperateProvider.get().gameActivity());
                                return;
                            }

                            // 初始化失败
                            ApiInitialize.initialized(
                                    false,
                                    new User()
                            );

                            // 清除登录态
                            Logout.logout(m.userModel, true);

                            AccountIntercept.showAccountInterceptDialog(OperateProvider.get().gameActivity());
                        }
                    });
                } else {
                    // The session is no longer valid on the server, so the local user is logged
                    // out before an empty UserModel is reported with the provider's result code.
                    Logout.logout(OperateProvider.get().user(), true);
                    callbackFinished(new AlResult<>(result, new UserModel()));
                }
            }
        });
    }

    /**
     * Final stage after anti-addiction allows login: phone binding, then EA activation, then
     * delivery of the stored result. Each step's failure stops the chain silently, without calling
     * the finish listener.
     */
    void postAga() {
        if (callbackFinished) {
            OperateProvider.get().getBallController().resetTouch();
            return;
        }
        LoginBindPhone.openBind(activityRef.get(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (!result.success()) {
                    return;
                }
                // openBind reports code 0 only when binding succeeded, was skipped or was not
                // required; code 1 means the user left unbound and was already logged out.
                if (result.code() != 0){
                    return;
                }
                eaActivate(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (!result.success()) {
                            // EA 激活请求失败
                            return;
                        }
                        final UserModel userModel = OperateProvider.get().user();
                        // 初始化完成
                        ApiInitialize.initialized(userModel.isValid(), userModel.toUser());
                        // Switch sources log out the previous account's cached info and tell the
                        // global init listener; the first argument is true only for source 22.
                        if (source == 24 || source == 22 || source == 21 || source == 23 || source == 25) {
                            // 登出换号旧信息
                            Logout.logout(userModel, false);
                            final OperateCenter.OnInitGlobalListener onInitGlobalListener =
                                    OperateCenter.getInstance().getOnInitGlobalListener();
                            if (onInitGlobalListener != null) {
                                onInitGlobalListener.onSwitchUserAccountFinished(source == 22,
                                        userModel.toUser());
                            }
                        }
                        // 重置悬浮窗
                        OperateProvider.get().getBallController().resetTouch();
                        // Delivered only after initialization and the switch notification, so the
                        // game sees the final user state. The greeting and announcement follow it.
                        callbackFinished(Login.this.result);
                        showGreeting(userModel);
                        NoticeController.getInstance().showAnnouncement();
                    }
                });
            }
        });
    }

    /**
     * Stores the OK result before any asynchronous step, so postAga can deliver it later from a
     * different callback chain.
     */
    private void postSync(OauthModel m) {
        final UserModel userModel = m.userModel;

        // 先将回调结果设置
        result = new AlResult<>(AlResult.OK, m.userModel);
        refreshUser(userModel);

        // 云端环境，到此即结束登录流程
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            return;
        }

        AuthAgreementDialogProvider.retry();
        // 重试游戏协议
        GameProtocol.retry();

        // 刷新成年状态
        AdultStatusProvider.refreshStatus(new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> result) {
                // Each anti-addiction outcome leads to one of three things. A request error only
                // shows a toast. A non-blocking result continues to postAga unless face
                // verification is in progress. A blocking result stops here, and the
                // face-verification listener is notified only for the intercept case.
                OperateProvider.get().getAntiController().validate(false);
                OperateProvider.get().getAntiController()
                        .antiDialogProvider(userModel, new AlListener<AntiEntity>() {
                            @Override
                            public void onFinished(AlResult<AntiEntity> result) {
                                if (AgaHandle.agaRequestException(result)) {
                                    // 防沉迷请求异常，提示后无动作，不影响其他任何的登录流程
                                    ActivityExt.toast(result.message());
                                    return;
                                }

                                if (AgaHandle.agaUnInterceptLogin(result)) {
                                    // 如果当前为人脸识别，则不进行登录状态回传。
                                    if (!AgaHandle.faceVerifyIntercept(result)) {
                                        postAga();
                                    }
                                    if (fvDialogChangeListener == null) {
                                        return;
                                    }
                                } else {
                                    if (fvDialogChangeListener == null) {
                                        return;
                                    }
                                    if (!AgaHandle.agaInterceptLogin(result)) {
                                        return;
                                    }
                                }
                                // 回传人脸识别弹窗状态
                                fvDialogChangeListener.onFinished(AlResult.OK);
                            }
                        });
            }
        });
    }

    /**
     * Used by both login and switch. If quick login is not enabled it falls back to web login with
     * the same progress dialog, so dismissal still happens exactly once.
     */
    private void doQuickLogin(final Activity activity, final Dialog progress, final OauthProvider oauth,
                              final OauthModel m) {
        // Try quick login, fall back to web login when it is not enabled
        callbackFinished = false;
        final QuickLogin quickLogin = new QuickLogin();
        quickLogin.checkEnable(new AlListener<Void>() {
            // Builds the click handlers for the two alternative-login links on the quick-login
            // page. Each opens web login at its URL and closes the hosting quick-login activity.
            private View.OnClickListener newOnClickListener(final String url) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doWebLogin(activity, url);
                        if (v.getContext() instanceof Activity) {
                            ((Activity) v.getContext()).finish();
                        }
                    }
                };
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                if (!result.success()) {
                    doWebLogin(activity, progress, m.webMainUrl, m.webBackupUrl, oauth);
                } else {
                    quickLogin.initConfig(new AlListener<ExtraLoginHandler.Entry>() {
                        @Override
                        public void onFinished(AlResult<ExtraLoginHandler.Entry> entryAlResult) {
                            if (entryAlResult.success()) {
                                ExtraLoginHandler.Entry entry = entryAlResult.data();
                                // 快速登录请求
                                quickLogin.doLogin(activity, newOnClickListener(entry.urlLeft),
                                        newOnClickListener(entry.urlRight));
                            } else {
                                // Config failure is reported as code 26, which callbackFinished
                                // passes through unchanged with success false.
                                postLogin(new AlResult<>(26, false, entryAlResult.message()));
                            }
                            dismissProgress(activity, progress);
                        }
                    }, title);
                }
            }
        });
    }

    /**
     * Lets OauthProvider pick a usable URL from the main and backup candidates. A failure ends the
     * flow with that result, and the progress dialog is dismissed in both cases.
     */
    private void doWebLogin(final Activity activity, final Dialog progress, String main, String backup,
                            OauthProvider oauth) {
        // Navigate to Web login
        oauth.checkLoginUrl(main, backup, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (result.success()) {
                    doWebLogin(activity, result.data());
                } else {
                    callbackFinished(new AlResult<>(result));
                }
                dismissProgress(activity, progress);
            }
        });
    }

    /**
     * Opens LoginWebFragment inside OperateActivity. The page's own callbacks later drive
     * postLogin.
     */
    private void doWebLogin(Activity activity, String url) {
        HtmlFragment.Creator()
                .clazz(LoginWebFragment.class)
                .title(title)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * The action string tells GameBoxFragment whether to run the OAuth or the switch-user flow.
     * The translucent theme keeps the game visible behind it.
     */
    private void doGameBoxOauth(Activity activity, String action) {
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .arg("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .theme(R.style.m4399_Operate_Theme_Activity_Translucent)
                .start();
    }

    /**
     * If the activity is gone, activation is skipped and the listener is never called, so postAga
     * ends without a callback.
     */
    private void eaActivate(AlListener<Void> listener) {
        final Activity activity = activityRef.get();
        if (AlChecker.isActivityValid(activity)) {
            EaApi.getInstance().activate(activity, listener);
        }
    }

    /**
     * Shared exit for login results. A missing model or an invalid user reports an empty
     * UserModel; the invalid case also logs out the current user first. A valid user continues to
     * postSync, which reports later.
     */
    void postLogin(AlResult<OauthModel> result) {
        OauthModel model = result.data();
        AlResult<UserModel> loginResult;
        if (model == null) {
            loginResult = new AlResult<>(result, new UserModel());
        } else if (!model.userModel.isValid()) {
            Logout.logout(OperateProvider.get().user(), false);
            loginResult = new AlResult<>(result, new UserModel());
        } else {
            postSync(model);
            return;
        }
        callbackFinished(loginResult);
    }

    private void refreshUser(UserModel m) {
        OperateProvider.get().refreshUser(m);
        HistoryAccount.append(m.name);
    }

    private void dismissProgress(Activity activity, Dialog progress) {
        if (AlChecker.isActivityValid(activity) && progress != null) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the raw code to the code the game sees. 0, 200 and 100 become 16; 22, 18, 20, 23, 26,
     * 607 and 608 pass through; all others become 25. For example, a successful 200 reports 16
     * with success true, while 607 reports 607 with success forced false.
     */
    private void callbackFinished(AlResult<UserModel> loginResult) {
        if (onFinishedListener != null) {
            callbackFinished = true;

            final UserModel model = loginResult.data();
            final int code = loginResult.code();
            final int errCode;
            if (code == 0 || code == 200 ||
                    code == 100) {
                errCode = 16;
            } else if (code == 22 || code == 18 ||
                    code == 20 || code == 23 ||
                    code == 26 || code == 607 ||
                    code == 608) {
                errCode = loginResult.code();
            } else {
                errCode = 25;
            }
            // The listener is cleared before it is invoked, so a re-entrant or duplicate call only
            // logs the warning and does not report twice.
            AlListener<UserModel> listener = onFinishedListener;
            onFinishedListener = null;
            final boolean success =
                    errCode != 607 &&
                    errCode != 608 &&
                            loginResult.success();
            listener.onFinished(new AlResult<>(errCode,
                    success, loginResult.message(), model));
            // Observers receive the model even on failure; it may then be an empty UserModel.
            setChanged();
            notifyObservers(model);
        } else {
            AlLog.e("WARNING: Login callback is NULL!");
        }
    }

    /**
     * A stored login type of "phone" or "quick" forces quick login whatever the flag says.
     * Otherwise the flag decides, and it defaults to true.
     */
    boolean useQuickLogin() {
        String loginType = SdkPreference.get("key_login_type", "4399");
        if ("phone".equals(loginType) || "quick".equals(loginType)) return true;
        return SdkPreference.get(KEY_USE_QUICK_LOGIN, true);
    }

    /**
     * Any failure while building or showing the banner is swallowed, so a greeting problem can
     * never disturb the login that has just finished.
     */
    private void showGreeting(UserModel userModel) {
        try {
            final TextView tvContent = (TextView) AlContext.inflate(
                    R.layout.m4399_ope_banner_login_greeting);
            AlLog.v("Login showGreeting %s", userModel.greeting);
            // No banner is shown when the greeting is empty, although the view has already been
            // inflated.
            if (TextUtils.isEmpty(userModel.greeting)) return;
            tvContent.setText(userModel.greeting);
            // Line count is known only after layout. The listener removes itself and left-aligns
            // text that wraps to more than one line, and returning false skips that one frame so
            // the new gravity applies.
            tvContent.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            tvContent.getViewTreeObserver().removeOnPreDrawListener(this);

                            if (tvContent.getLineCount() > 1) {
                                tvContent.setGravity(Gravity.LEFT);
                            }

                            return false;
                        }
                    });
            final BannerNotification bannerNotification = BannerNotification.create()
                    .content(tvContent)
                    .gravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .transition(android.R.style.Animation_Toast)
                    .width(Res.getDimen(R.dimen.m4399_ope_login_banner_width))
                    .show(1000);

            // Dismiss the banner once it has been shown
            tvContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerNotification.dismiss(3000);
                }
            }, 1000);
        } catch (Throwable ignore) {
        }
    }
}
