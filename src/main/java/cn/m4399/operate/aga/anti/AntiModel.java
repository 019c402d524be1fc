/*
 * Runs the periodic play-time heartbeat for the signed-in user and turns each server reply into
 * dialogs, bubbles and countdowns through the AntiBridge. The public-in-package entry points all
 * go through the private heartbeat, whose reply passes an offline check, an empty-body check and a
 * signature check before validateSignSuccess parses it into an AntiEntity. That entity goes to the
 * caller's listener, then to onFinished, and the reply code then goes to heartbeatCheck, which
 * counts failures toward a configured health dialog. The token, uid, failure counters and dialog
 * flags are shared across calls, and reset or uidChanged clear the token so the next request
 * starts without one.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.main.Retry;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONObject;

public class AntiModel {
    private static final String API_HEARTBEAT = "https://apps.4399.com/online/heartbeat";
    private final AntiBridge bridge;
    private UserModel userModel;
    private AlListener<AntiEntity> listener;
    private ActivityLifecycle activityLifecycle;
    private boolean onCountDown;
    private String onPausedActivityName = "";
    /**
     * Consecutive offline responses seen while the user is not an adult; back to 0 as soon as a
     * response arrives with a network or for an adult.
     */
    private int retryTimes;
    /**
     * The isContinueAga value of the last request, reused when an offline or health-dialog retry
     * reissues the heartbeat.
     */
    private boolean keepToken;
    /**
     * True while a blocking dialog from a reply is on screen; bubbles are held in bubbleHistory
     * meanwhile and foreground heartbeats are skipped. Cleared by handleDialogDismiss and reset.
     */
    boolean dialogShowing;
    //上次遗留的气泡
    private BubbleEntity bubbleHistory;

    /**
     * Starts from the configured default when the model is built and is replaced whenever a reply
     * carries a different positive interval.
     */
    int interval = provider().config().fcm.defaultInterval;
    /**
     * Empty means no session token yet; it is sent only for requests that continue an existing
     * session.
     */
    private String token = "";

    // 用于判断两次登录是否是同一UID
    private long uid = -1;
    /**
     * Set when the health dialog is actually shown and cleared in heartbeatCheck; while true,
     * returning to the foreground sends no heartbeat.
     */
    boolean confirmDialogShowing;
    private ResultErrorDialog resultErrorDialog;
    /**
     * Report action naming the last failure cause; null makes showLimitDialog send no report.
     */
    private String action;
    private String signDescription;
    /**
     * Consecutive failures, capped at the configured healthFailTimes and reset to 0 by any
     * successful code.
     */
    private int failTimes;



    AntiModel(AntiBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Before a failure is reported, adult status is refreshed: an adult gets a synthetic 200
     * success with an empty AntiEntity and failTimes is left alone. Otherwise the listener gets
     * code 3, which heartbeatCheck counts as a failure because 3 is outside the success codes.
     */
    private void failure(boolean isInitiativeAppearDialog, boolean isLogin, int textStringId) {
        AdultStatusProvider.refreshStatus(new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> data) {
                if (data.data()) {
                    if (listener != null) {
                        listener.onFinished(new AlResult<>(
                                200, true, "success", new AntiEntity()));
                    }
                } else {
                    AlResult<AntiEntity> result;
                    result = new AlResult<>(3, false, textStringId);
                    if (listener != null) {
                        listener.onFinished(result);
                    }
                    heartbeatCheck(isInitiativeAppearDialog, isLogin, result.code());
                }
            }
        });
    }

    /**
     * With the health switch off, only AgaHandle.postAga runs and no counting happens.
     */
    private void failureHandle(boolean isInitiativeAppearDialog, boolean isLogin) {
        ConfigModel.Health heath =
                OperateProvider.get().config().health;

        if (!heath.switched) {
            AgaHandle.postAga();
            return;
        }

        // failTimes stops at the limit, so with a limit of 3 the first two failures show nothing,
        // the third shows the dialog, and every later failure shows it again until a success
        // resets the count. With a limit of 0 every failure shows it.
        if (failTimes < OperateProvider.get().config().health.healthFailTimes) {
            failTimes++;
        }
        if (isInitiativeAppearDialog || failTimes == heath.healthFailTimes) {
            ConfigModel.Health.ButtonEntity[] buttonEntities = heath.buttons;
            if (buttonEntities != null) {

                String promptMessageNegativeTitle = null;
                String promptMessagePositiveTitle = null;
                String healthNegativeAction = null;
                String healthPositiveAction = null;

                // The first configured button becomes the negative button and the second the
                // positive one; further entries are ignored.
                if (buttonEntities.length > 1) {
                    ConfigModel.Health.ButtonEntity buttonEntityFirst = buttonEntities[0];
                    ConfigModel.Health.ButtonEntity buttonEntitySecond = buttonEntities[1];
                    if (buttonEntityFirst != null) {
                        promptMessageNegativeTitle = buttonEntityFirst.name;
                        healthNegativeAction = buttonEntityFirst.action;
                    }
                    if (buttonEntitySecond != null) {
                        promptMessagePositiveTitle = buttonEntitySecond.name;
                        healthPositiveAction = buttonEntitySecond.action;
                    }
                } else if (buttonEntities.length > 0) {
                    ConfigModel.Health.ButtonEntity buttonEntityFirst = buttonEntities[0];
                    if (buttonEntityFirst != null) {
                        promptMessageNegativeTitle = buttonEntityFirst.name;
                        healthNegativeAction = buttonEntityFirst.action;
                    }
                } else {
                    // An empty button array shows no dialog at all, whereas a null array still
                    // shows the dialog with no button titles.
                    return;
                }
                showLimitDialog(
                        isInitiativeAppearDialog,
                        isLogin,
                        promptMessageNegativeTitle,
                        promptMessagePositiveTitle,
                        healthNegativeAction,
                        healthPositiveAction);

            } else {
                showLimitDialog(isInitiativeAppearDialog, isLogin, null, null, null, null);
            }
        }
    }

    /**
     * Actions other than the three listed do nothing. "retry" does not close the dialog itself;
     * heartbeatCheck dismisses it when the reissued heartbeat gets a reply.
     */
    private void healthCheckClick(
            boolean isInitiativeAppearDialog, boolean isLogin, String healthBtnAction, DialogInterface dialog) {
        switch (healthBtnAction) {
            case "retry":
                Retry.execute(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> data) {
                        // Only a successful Retry reissues the heartbeat, reusing the user, token
                        // choice and listener stored by the last request.
                        if (data.success())
                            heartbeat(
                                    userModel, keepToken, isLogin, isInitiativeAppearDialog, AntiModel.this.listener);
                    }
                });
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                provider().getAntiController().destroy();
                App.forceQuit(provider().gameActivity());
                break;
        }
    }


    /**
     * Stores the user, token choice and listener in fields before sending so that later retries
     * can rebuild the same request; the listener field is overwritten even with null.
     */
    private void heartbeat(
            UserModel userInfo, boolean isContinueAga, boolean isLogin, boolean isInitiativeAppear, AlListener<AntiEntity> listener) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // Without a game config no request is sent and the failure path runs directly.
        if (config == null) {
            action = "fcm.error.config";
            failure(isInitiativeAppear, isLogin, R.string.m4399_ope_request_error);
            return;
        }

        // Registers the foreground callbacks only once for the life of this model.
        registerActivityLifecycleCallbacks(listener);

        bridge.onLoginHeartbeat(isLogin);

        this.userModel = userInfo;
        this.keepToken = isContinueAga;
        this.listener = listener;

        Request.get()
                .api(API_HEARTBEAT)
                .params("token", isContinueAga ? token : "")
                .params("gid", config.getGameKey())
                .params("uid", userInfo.uid)
                .params("duration", "" + bridge.getTimeLast())
                .params("version", "2")
                .params("sdk_version", OperateProvider.version())
                .params("ptid", provider().config().fcm.ptId)
                .params("rich_text_tip", "1")
                .params("device_model", OperateProvider.get().deviceModel())
                .params("access_token", userInfo.accessToken)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> data) {
                        // When the offline retry path takes over, this reply is ignored entirely.
                        if (networkUnAvailableHandle(isLogin)) return;

                        JSONObject result;
                        // A missing response or a body that is not JSON counts as a failed
                        // heartbeat.
                        if (data.data() == null || (result = data.data().json()) == null) {
                            action = "fcm.error.retry.times";
                            failure(isInitiativeAppear, isLogin, R.string.m4399_ope_anti_result_failure);
                            return;
                        }

                        // A present sign is verified against the body; an absent one is accepted
                        // only when the secret switch is off.
                        String sign = result.optString("sign");
                        if (TextUtils.isEmpty(sign)) {
                            signEmpty(result, isInitiativeAppear, isLogin, data);

                        } else {
                            signValidate(data.data(), result, isInitiativeAppear, isLogin, sign, data);
                        }
                    }
                });
    }

    /**
     * Any open health dialog is dismissed first, since every reply, good or bad, replaces it.
     */
    private void heartbeatCheck(boolean isInitiativeAppear, boolean isLogin, int code) {
        if (resultErrorDialog != null) {
            resultErrorDialog.dismiss();
            confirmDialogShowing = false;
        }
        // Codes 100 and 200 to 203 count as success and reset failTimes; every other code,
        // including the 3 used by failure, counts toward the health dialog.
        if (code != 100 && code != 200 && code != 201 && code != 202 && code != 203) {
            failureHandle(isInitiativeAppear, isLogin);
        } else {
            failTimes = 0;
        }
    }

    /**
     * Applies only when the device is offline, offline retries are configured and the user is not
     * an adult. Example: with underageRetryTimes 3 and underageRetryInterval 5, the first three
     * offline replies each reschedule the heartbeat after 5000 ms; the fourth exceeds 3 and fails
     * with isInitiativeAppear true, so the health dialog appears without waiting for failTimes.
     * retryTimes keeps growing, so later offline replies fail at once until the network returns.
     */
    private boolean networkUnAvailableHandle(final boolean isLogin) {
        if (Device.noAvailableNetwork()
                && OperateProvider.get().config().fcm.underageRetryTimes > 0
                && !AdultStatusProvider.isAdult()) {
            retryTimes++;
            if (retryTimes > OperateProvider.get().config().fcm.underageRetryTimes) {
                action = null;
                failure(true, isLogin, R.string.m4399_ope_request_error);
            } else {
                // The no-argument Handler binds to the looper of the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        heartbeat(userModel, keepToken, isLogin, false, listener);
                    }
                }, provider().config().fcm.underageRetryInterval * 1000L);
            }

            // True tells the caller to ignore the reply it was given.
            return true;
        } else {
            retryTimes = 0;
        }

        return false;
    }

    private void onFinished(AlResult<AntiEntity> data) {
        AntiEntity em = data.data();

        // When the first token of a session arrives and play time was left stored for this uid,
        // that time is sent before the new token is kept.
        if (em != null && !TextUtils.isEmpty(em.token)) {
            int preDirtyTime = AntiPref.get(uid());
            if (TextUtils.isEmpty(token) && preDirtyTime > 0) {
                sendDirtyTime(preDirtyTime);
            }
            token = em.token;
        }

        // A changed interval resets the bridge's timing assistant so the new interval counts from
        // zero.
        if (em != null && em.interval > 0 && em.interval != interval) {
            AlLog.d("interval update =%s", interval);
            bridge.resetTimeLastAssistant();
            interval = em.interval;
        }

        switch (data.code()) {
            case 200:
                onLoadingDialogDismiss();
                break;
            case 100:
                onLoadingDialogDismiss();
                provider().getAntiController().clearAntiForegroundTask();
                break;
            case 201:
                // A 201 or 203 without an entity returns early and so skips clearing the stored
                // duration at the end.
                if (em == null) {
                    onLoadingDialogDismiss();
                    return;
                }
                postCallback(em);
                break;
            case 202:
                if (em == null) {
                    onLoadingDialogDismiss();
                    break;
                }
                // A mandatory dialog resets the heartbeat and takes priority over the countdown
                // handling below.
                if (em.agaDialogEntity != null && em.agaDialogEntity.must) {
                    bridge.onResetHeartbeat();
                    bridge.onDialogShow(em.agaDialogEntity, em.otherPopups);
                    dialogShowing = true;
                    onLoadingDialogDismiss();
                    break;
                }
                // onCountDown makes the countdown and popup setup run once per session, until
                // reset clears it.
                if (!onCountDown) {
                    if (em.finalAgaDialogEntity != null
                            && em.countDown != null) {
                        bridge.onCountDown(em.finalAgaDialogEntity,
                                em.otherPopups, em.countDown, em.timeRemain);
                    }
                    postCallback(em);
                    onCountDown = true;
                }
                break;
            case 203:
                if (em == null) {
                    onLoadingDialogDismiss();
                    return;
                }
                postCallback(em);
                bridge.onCancelWatch();
                break;
            // 401 shows a dialog whose only button quits the game, and destroys the controller
            // straight away.
            case 401:
                new ConfirmDialog(
                        provider().gameActivity(),
                        new AbsDialog.Builder().title(
                                R.string.m4399_ope_warning).positiveButton(
                                R.string.m4399_ope_quit_game,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        App.forceQuit(provider().gameActivity());
                                    }
                                }),
                        R.string.m4399_ope_anti_params_error
                ).show();
                provider().getAntiController().destroy();
                break;
            case 402:
                // 402 drops the token, so the next continuing request is sent without one.
                token = "";
                break;
        }

        // After a handled reply the stored duration for the current uid goes back to 0.
        AntiPref.set(uid(), 0);
    }


    //======= 展示/隐藏弹窗和气泡 ======================================================================
    private void onLoadingDialogDismiss() {
        bridge.onLoadingDialogDismiss();
    }

    /**
     * On the first reply of a session (token still empty) that carries a bubble and at least one
     * dialog-type entity, only the highest-priority popup is shown in the order aga, auth, manual
     * check, fV status, loading, and the bubble is held until the dialog closes.
     */
    private void postCallback(AntiEntity em) {
        if ((em.agaDialogEntity != null || em.authDialogEntity != null
                || em.manualCheckEntity != null || em.loadingEntity != null
                || em.fVStatusEntity != null)
                && em.bubble != null && token.isEmpty()) {

            bubbleHistory = em.bubble;
            if (em.agaDialogEntity != null) {
                dialogShowing = true;
                bridge.onDialogShow(em.agaDialogEntity, em.otherPopups);
            } else if (em.authDialogEntity != null) {
                dialogShowing = true;
                bridge.onAntiAuthDialogShow(em.authDialogEntity, em.otherPopups);
            } else if (em.manualCheckEntity != null) {
                dialogShowing = true;
                bridge.onManualCheckDialogShow(em.manualCheckEntity, em.otherPopups);
            } else if (em.fVStatusEntity != null) {
                dialogShowing = true;
                bridge.onFVStatusDialogShow(em.fVStatusEntity, em.otherPopups);
            } else {
                bridge.onLoadingDialogShow(em.loadingEntity, em.otherPopups);
            }
            // If a loading entity exists but a higher-priority dialog was chosen above, the
            // loading dialog is neither shown nor dismissed.
            if (em.loadingEntity == null) {
                onLoadingDialogDismiss();
            }

            return;
        }

        // Otherwise every dialog the reply carries is shown, one after another.
        if (em.agaDialogEntity != null) {
            dialogShowing = true;
            bridge.onDialogShow(em.agaDialogEntity, em.otherPopups);
        }
        if (em.authDialogEntity != null) {
            dialogShowing = true;
            bridge.onAntiAuthDialogShow(em.authDialogEntity, em.otherPopups);
        }
        if (em.manualCheckEntity != null) {
            dialogShowing = true;
            bridge.onManualCheckDialogShow(em.manualCheckEntity, em.otherPopups);
        }
        if (em.fVStatusEntity != null) {
            dialogShowing = true;
            bridge.onFVStatusDialogShow(em.fVStatusEntity, em.otherPopups);
        }
        if (em.fVBubbleEntity != null) {
            bridge.onFVBubbleShow(em.fVBubbleEntity, em.otherPopups);
        }
        if (em.loadingEntity == null) {
            onLoadingDialogDismiss();
        } else {
            bridge.onLoadingDialogShow(em.loadingEntity, em.otherPopups);
        }

        // dialogShowing may still be true from an earlier reply, so the bubble is then held for
        // handleDialogDismiss rather than shown.
        if (dialogShowing) {
            bubbleHistory = em.bubble;
        } else if (em.bubble != null) {
            bridge.onBubbleShow(em.bubble, em.otherPopups);
        }
    }

    private OperateProvider provider() {
        return OperateProvider.get();
    }

    /**
     * The callbacks unregister themselves when the game activity is destroyed; since the field
     * stays set, later heartbeats do not register them again.
     */
    private void registerActivityLifecycleCallbacks(final AlListener<AntiEntity> listener) {
        if (activityLifecycle != null) {
            return;
        }
        provider().gameActivity().getApplication().registerActivityLifecycleCallbacks(activityLifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                if (activity.getClass().getName().equals(provider().gameActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                onPausedActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                String name = activity.getClass().getName();
                // Only restarts of the game activity whose last pause was also the game activity
                // trigger a heartbeat, so returning from another in-app activity does not.
                if (!name.equals(provider().gameActivity().getClass().getName()) ||
                        !name.equals(onPausedActivityName)) {
                    return;
                }
                if (!provider().user().isValid()) {
                    return;
                }


                // No heartbeat is sent while a reply dialog or the health dialog is open.
                if (dialogShowing || confirmDialogShowing) return;

                AdultStatusProvider.refreshStatus(new AlListener<Boolean>() {
                    @Override
                    public void onFinished(AlResult<Boolean> data) {
                        // Adults get no heartbeat; others resend with the token kept and
                        // isInitiativeAppear true, so a failure here shows the health dialog at
                        // once.
                        if (!data.data()) {
                            heartbeatAgain(provider().user(), true, true, listener);
                        }
                    }
                });
            }
        });
    }


    /**
     * Sends a stored duration using the userModel field, so it must follow at least one heartbeat.
     * Whatever the reply, success or not, the stored value for the uid is set back to 0.
     */
    private void sendDirtyTime(int duration) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }

        Request.get().api(API_HEARTBEAT).params("token", token)
                .params("gid", config.getGameKey()).params("uid", userModel.uid)
                .params("duration", "" + duration).params("version", "2")
                .params("sdk_version", OperateProvider.version())
                .params("ptid", provider().config().fcm.ptId)
                .params("access_token", userModel.accessToken).execute(AntiEntity.class,
                new AlListener<AntiEntity>() {

                    @Override
                    public void onFinished(AlResult<AntiEntity> data) {
                        AntiPref.set(uid(), 0);
                    }
                });
    }

    /**
     * Builds the health dialog from the configured title and content, with both buttons routed
     * through healthCheckClick, and resets Retry's network state before showing it.
     */
    private void showLimitDialog(final boolean isInitiativeAppear, final boolean isLogin,
                                 String promptMessageNegativeTitle,
                                 String promptMessagePositiveTitle,
                                 final String healthNegativeAction,
                                 final String healthPositiveAction) {
        ConfigModel.Health heath = OperateProvider.get().config().health;
        Retry.resetNetworkNormalState();
        resultErrorDialog = new ResultErrorDialog(OperateProvider.get().gameActivity(),
                new AbsDialog.Builder()

                        .title(heath.title)
                        .negativeButton(
                                promptMessageNegativeTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        healthCheckClick(isInitiativeAppear, isLogin, healthNegativeAction, dialog);
                                    }
                                })
                        .positiveButton(
                                promptMessagePositiveTitle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        healthCheckClick(isInitiativeAppear, isLogin, healthPositiveAction, dialog);
                                    }
                                }),
                heath.content);

        // The flag is set on show rather than at construction, so it is true only once the dialog
        // is really on screen.
        resultErrorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                confirmDialogShowing = true;
            }
        });
        resultErrorDialog.show();


        OpeExpReport rpt = new OpeExpReport();
        // Failures from a login or foreground check are reported as "fcm.error.login" whatever
        // their cause; sign failures also attach signDescription.
        if (action != null) {
            rpt.action(isInitiativeAppear ? "fcm.error.login" : action);
            if (action.equals("fcm.error.sign")) {
                rpt.detail("signDescription", signDescription);
            }
            rpt.report();
        }
    }

    /**
     * Without a sign the reply is accepted only when the secret switch is off; otherwise it is a
     * sign failure.
     */
    private void signEmpty(JSONObject result, boolean isInitiativeAppear, boolean isLogin, AlResult<Response> data) {
        if (!provider().config().fcm.secretSwitch) {
            validateSignSuccess(data.success(), isLogin, result);
        } else {
            action = "fcm.error.sign";
            this.signDescription = "sign is empty";
            failure(isInitiativeAppear, isLogin, R.string.m4399_ope_anti_result_failure);
        }
    }

    /**
     * Tabs and line breaks are removed from the raw body, the "sign" member is cut out, the secret
     * is appended and the MD5 of that is compared with sign. Example: {"sign":"abc","code":200}
     * has "sign":"abc", cut out, and {"code":200,"sign":"abc"} has ,"sign":"abc" cut out, both
     * leaving {"code":200}.
     */
    private void signValidate(Response response, JSONObject result, boolean isInitiativeAppear, boolean isLogin, String sign, AlResult<Response> data) {

        String contentJson = response.content();
        contentJson = contentJson
                .replace("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "");

        String  signJson;
        // When sign is first, the cut runs to the first comma, so it assumes that comma follows
        // the sign value.
        if (contentJson.startsWith("{\"sign")) {
            signJson = contentJson.substring(1, contentJson.indexOf(",") + 1);
        } else {
            int indexLast = contentJson.indexOf(sign + "\"");
            int indexFirst = contentJson.indexOf(",\"sign");
            signJson = contentJson.substring(indexFirst, indexLast + (sign + "\"").length());
        }

        if (sign.equals(Sign.md5(contentJson.replace(signJson, "")
                + provider().config().fcm.secret))) {
            validateSignSuccess(data.success(), isLogin, result);
        } else {
            action = "fcm.error.sign";
            this.signDescription =
                    "sign is:" + sign + ";" +
                            "signJson is:" + contentJson.replace(signJson, "") + ";" +
                            "secret is:" + provider().config().fcm.secret;
            failure(isInitiativeAppear, isLogin, R.string.m4399_ope_anti_result_failure);
        }
    }

    /**
     * A missing code defaults to 3, a failure code, and a missing message defaults to "success".
     */
    private void validateSignSuccess(boolean success, boolean isLogin, JSONObject result) {
        AntiEntity antiEntity;
        antiEntity = new AntiEntity();
        JSONObject jsonObject = result.optJSONObject("result");
        final String message = result.optString("message", "success");
        final int code = result.optInt("code", 3);
        // With no "result" object, adult status decides between a 200 success and the server's
        // code. Only the listener is called, so onFinished and heartbeatCheck are skipped and
        // failTimes stays as it is.
        if (jsonObject == null) {
            AdultStatusProvider.refreshStatus(new AlListener<Boolean>() {
                @Override
                public void onFinished(AlResult<Boolean> data) {
                    AlResult<AntiEntity> result;
                    if (data.data()) {
                        result = new AlResult<>(200, true, message, antiEntity);
                    } else {
                        result = new AlResult<>(code, false, message);
                    }

                    if (listener != null) {
                        listener.onFinished(result);
                    }
                }
            });
        } else {
            antiEntity.parse(jsonObject);
            // The listener sees the parsed reply first, then onFinished drives the popups, then
            // heartbeatCheck updates the failure count.
            AlResult<AntiEntity> retData = new AlResult<>(new AlResult<>(code, success, message), antiEntity);

            if (listener != null) {
                listener.onFinished(retData);
            }
            onFinished(retData);
            heartbeatCheck(false, isLogin, code);
        }
    }

    /**
     * Shows the held bubble at most once after a dialog closes.
     */
    void handleDialogDismiss(Map<String, Object> otherPopups) {
        dialogShowing = false;

        if (bubbleHistory != null) {
            bridge.onBubbleShow(bubbleHistory, otherPopups);
        }
        bubbleHistory = null;
    }

    /**
     * Continues the session with the stored token. Its null listener replaces the stored one, so
     * later retries report to no listener.
     */
    void heartbeat() {
        heartbeat(provider().user(), true, false, false, null);
    }

    void heartbeatAgain(UserModel userInfo, boolean isContinueAga, boolean isInitiativeAppear, AlListener<AntiEntity> listener) {
        heartbeat(userInfo, isContinueAga, false, isInitiativeAppear, listener);
    }

    /**
     * Sends no token, so the server starts a new session, and isInitiativeAppear true makes any
     * failure show the health dialog at once.
     */
    void heartbeatForLogin(UserModel user, AlListener<AntiEntity> listener) {
        heartbeat(user, false, true, true, listener);
    }


    /**
     * failTimes, retryTimes and interval are kept.
     */
    void reset() {
        token = "";
        uid = -1;
        dialogShowing = false;
        bubbleHistory = null;
        onCountDown = false;
    }

    /**
     * Gives "-1" until uidChanged has seen a user; used as the AntiPref key.
     */
    String uid() {
        return String.valueOf(uid);
    }

    boolean uidChanged() {
        String newUID = provider().user().uid;
        AlLog.d("olduid=%s,newUID=%s", uid, newUID);
        // An empty uid leaves the stored uid and token untouched.
        if (TextUtils.isEmpty(newUID)) {
            return false;
        }

        long tempUID = Long.parseLong(newUID);
        if (uid != tempUID) {
            // A different user loses the token, so the next heartbeat starts a new session.
            uid = tempUID;
            token = "";
            return true;
        }

        return false;
    }

    /**
     * Closing is delayed by 800 ms, while heartbeatCheck clears confirmDialogShowing at once.
     */
    private static class ResultErrorDialog  extends ConfirmDialog {


        public ResultErrorDialog(Activity activity, AbsDialog.Builder builder, CharSequence content) {
            super(activity, builder, content);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResultErrorDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
