/*
 * Drives the floating assist ball over the game activity. It observes user-model updates: when a
 * uid appears it shows and preloads the ball, and when the uid becomes empty it hides the ball and
 * releases the user-center dialog. Several sources each set their own hide flag, and show brings
 * the ball back only once the flags that block that source are clear. Building a ball starts a
 * chained fetch of dynamics, delayed coupons, notices and personal messages, each of which can add
 * pop messages or a red dot. The ball's click listener is attached only by preload, either right
 * away when off wifi or after an invisible preload of the user-center dialog on wifi.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Web sphere controller.
 */
public class FabController implements AssistBall.OnAssistBallEventListener, Observer {
    // First orientation if has
    private static int sOri = -1;

    /**
     * Null until createNonListener builds it, and null again after destroy; network callbacks can
     * arrive after the ball is gone, so they check it before use.
     */
    private AssistBallProxy mProxy;
    /**
     * Set in ballShow; while it is null, gameActivity falls back to the provider's game activity.
     */
    private WeakReference<Activity> mGameActivityRef;

    /**
     * Shared user-center dialog. preload creates it hidden, startPersonalCenterDialog reuses it or
     * rebuilds it, and reset dismisses and releases it.
     */
    private UserCenterDialog userCenterDialog;
    /**
     * Per-source hide flags, set by hide and cleared by show; the ball comes back only when every
     * flag that blocks the asking source is false.
     */
    private boolean onFvHide;
    private boolean onUcHide;
    private boolean onAccountHide;
    private boolean onAssistHide;
    private boolean onRecordHide;

    /**
     * Time of the last user-center cancel. It stays 0 until the first cancel, which gates the
     * duration report in startPersonalCenterDialog.
     */
    private long closeTime;
    /**
     * These two guards keep the delayed-coupon pop and the personal-message pop to at most one
     * each per login; update clears both when a fresh uid arrives.
     */
    private boolean hasShownDelayPop = false;
    private boolean hasShownMsg = false;
    private ActivityLifecycle activityLifecycle;
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    /**
     * True after onBallClick opens the user center, and false after onAssistClick; while it is
     * true, showClockPopIfFirst does nothing.
     */
    private boolean isFromAnti = false;
    /**
     * Uid last seen by update. Null means no user, so the next non-empty uid goes through the
     * fresh-login branch.
     */
    private String uid;

    /**
     * Registers at construction, so every UserModel the observable publishes reaches update.
     */
    public FabController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * 首次显示小球时的提示
     */
    private void checkStatus() {
        // isFirstCreate flips its stored flag as it reads it, so the close prompt is added only
        // for the first ball built for this uid.
        FabPrefProvider fabModel = new FabPrefProvider();
        if (fabModel.isFirstCreate()) {
            mProxy.addMessage(new AssistBall.MessageBuilder()
                    .title(Res.getString(R.string.m4399_ope_fab_close_prompt))
                    .content(Res.getString(R.string.m4399_ope_fab_close_prompt_content))
                    .create());
        }
    }

    /**
     * Builds a new ball without a click listener; any previous ball is detached from the window
     * first, so it does not stay on screen next to the new one.
     */
    private void createNonListener() {
        try {
            if (!providers().config().assist.switched || !AlChecker.isActivityValid(gameActivity()))
                return;

            if (mProxy != null) {
                mProxy.detachFromWindow();
            }

            AssistBall.Builder builder = AssistBall.creator(gameActivity())
                    .setPosition(OperateCenter.getInstance().getConfig().getPopWinPosition()
                            .ordinal()).setStyle(OperateCenter.getInstance().getConfig().getPopLogoStyle());

            mProxy = new AssistBallProxy(builder);
            // The ball is built but kept off the window while FV or the assist-hide setting hides
            // it.
            if (!onFvHide && !onAssistHide) {
                mProxy.attacheToWindow();
            }

            checkStatus();
            // Starts the fetch chain. Dynamics and the delayed coupon are requested here, the
            // coupon callback calls fetchNotice, and the notice callback calls fetchPersonalMsg.
            fetchMessages();
            // Records the orientation so that oriChange can detect a later rotation.
            sOri = gameActivity().getRequestedOrientation();
        } catch (Exception e) {
            new OpeExpReport().action("operate.popwindow.create").errorResponse(e).report();
            e.printStackTrace();
        }
    }

    /**
     * Also clears uid, so the next UserModel update that carries a uid is handled as a fresh
     * login.
     */
    private void destroy() {
        if (mProxy == null) return;

        mProxy.detachFromWindow();
        mProxy.setBallEventListener(null);
        mProxy = null;
        uid = null;
    }

    /**
     * 获取发放的礼券
     */
    private void fetchDelayedCoupon() {
        providers().getDelayHelper()
                .request(new AlListener<Response>() {
                    @Override
                    public void onFinished(final AlResult<Response> result) {
                        // Only a response with code 200 shows the pop, and only once until update
                        // resets hasShownDelayPop. fetchNotice below runs in every case.
                        if (result.data() != null && result.data().json() != null && result
                                .data().json().optInt("code", 0) == 200 &&
                                !hasShownDelayPop) {
                            hasShownDelayPop = true;
                            int leastRemainTime = providers().getDelayHelper().getLeastRemainTime
                                    ();
                            if (mProxy == null) return;

                            // Example: 90 seconds gives 1 minute, and 30 seconds gives 0, which is
                            // raised to 1. Exactly 0 seconds uses the receive text instead.
                            int minutes = leastRemainTime / 60;
                            if (minutes == 0)
                                minutes = 1;

                            final String prompt = leastRemainTime == 0 ? Res.getString
                                    (R.string.m4399_ope_fab_delay_coupon_receive) : Res.getString
                                    (R.string.m4399_ope_fab_delay_prompt, minutes);

                            mProxy.addMessage(new AssistBall.MessageBuilder()
                                    .content(prompt)
                                    .enableMessageClick(true)
                                    .create(), new AssistBall.OnAssistPopEventListener() {
                                // Opens a new dialog at the coupon entry url rather than reusing
                                // the shared user-center dialog.
                                @Override public void onPopContentClick() {
                                    new UserCenterDialog(
                                            gameActivity(), providers().config().coupon
                                            .myEnterUrlV2, "", false, oriChange()
                                    ).show();
                                }
                            });
                        }

                        fetchNotice();
                    }
                });
    }

    private void fetchMessages() {
        new DynamicProvider().provide(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (mProxy == null) return;

                //如果有新动态，那么显示红点
                if (result.success()) {
                    mProxy.setRedDot(true);
                }
            }
        });

        fetchDelayedCoupon();
    }

    /**
     * 获取用户在玩游戏的公告提示语语
     */
    private void fetchNotice() {
        new NoticeProvider().provide(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Called before the success check, so personal messages are fetched even when the
                // notice request fails.
                fetchPersonalMsg();

                if (!result.success())
                    return;

                final JSONModel notice = result.data();
                FabPrefProvider fabModel = new FabPrefProvider();
                // The check itself marks this notice time as shown, before the proxy check below.
                // Each notice time is therefore popped at most once per uid.
                boolean hasShowMessage = fabModel.hasPromptNotice(notice.json().optString
                        ("time"));

                if (mProxy != null && !hasShowMessage) {
                    final String url = notice.json().optString("url");
                    if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                        EventReport.reportOnce(153);
                    }
                    mProxy.addMessage(
                            new AssistBall.MessageBuilder()
                                    .title(notice.json().optString("title"))
                                    .content(notice.json().optString("content"))
                                    .enableMessageClick(!TextUtils.isEmpty(url))
                                    .enableMulti(true)
                                    .create(),
                            new AssistBall.OnAssistPopEventListener() {
                                @Override
                                public void onPopContentClick() {
                                    EventReport.reportOnce(4);
                                    // Notices flagged enterUc open in the user-center dialog.
                                    // Other notices open their url through an ACTION_VIEW intent.
                                    if (notice.json().optBoolean("enterUc")) {
                                        if (userCenterDialog != null) {
                                            // Marking the dialog unloaded makes
                                            // startPersonalCenterDialog rebuild it with this url
                                            // instead of reusing the page it already loaded.
                                            userCenterDialog.setLoaded(false);
                                        }
                                        startPersonalCenterDialog(url);
                                        if (url.contains("#/gift")) {
                                            EventReport.reportOnce(152);
                                        }
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri uri = Uri.parse(notice.json().optString("url"));
                                        intent.setData(uri);
                                        Activity activity = gameActivity();
                                        if (activity != null)
                                            activity.startActivity(intent);
                                    }
                                }
                            });
                }
            }
        });
    }

    private void fetchPersonalMsg() {
        new MessageProvider().provideNewMsg(new AlListener<JSONModel>() {
            @Override public void onFinished(final AlResult<JSONModel> result) {
                if (mProxy == null) {
                    return;
                }

                if (result.success()) {
                    final String id = result.data().json().optString("id");
                    // A new message pops only once per login, and only if its id differs from the
                    // last clicked id stored for this uid. Otherwise the red dot still shows for
                    // as long as the ball has never been clicked.
                    if (!hasShownMsg && !new FabPrefProvider().hasNewMsgClicked(id)) {
                        mProxy.addMessage(new AssistBall.MessageBuilder()
                                .content(Res.getString(R.string.m4399_ope_fab_msg_prompt))
                                .enableMessageClick(true)
                                .enableMulti(true)
                                .create(), new AssistBall.OnAssistPopEventListener() {
                            @Override public void onPopContentClick() {
                                EventReport.reportOnce(3);
                                showMessageDetail(id);
                            }
                        });
                        mProxy.setRedDot(true);
                        hasShownMsg = true;
                    } else if (new FabPrefProvider().isNotClicked()) {
                        mProxy.setRedDot(true);
                    }
                }
            }
        });
    }

    /**
     * 创建预加载的Dialog
     */
    private synchronized void preload(final boolean fromReceiver) {
        // Skips everything unless assist is switched on and the user is valid. Off wifi, it
        // attaches the click listener at once unless the call came from the network receiver. On
        // wifi, it posts two 100 ms main-thread steps: first show the dialog invisibly, then
        // dismiss it and attach the listener.
        if (!providers().config().assist.switched || !providers().user().isValid())
            return;

        //网络不是wifi环境，不执行预加载。
        if (!Device.networkTypeIsWifi()) {
            if (!fromReceiver)
                setBallEventListener();
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replaces whatever dialog was held before with a new one.
                userCenterDialog = new UserCenterDialog(gameActivity(),
                        providers().config().assist.enterUrl, "", true, oriChange());
                try {
                    // The decor view is hidden before show, so the page loads without appearing on
                    // screen; any error from show is swallowed.
                    userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    userCenterDialog.show();
                } catch (Throwable e) {
                }
                // Binds to the main looper, because this code runs inside a main-thread Runnable.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //用停留时间短的弹窗预加载，可以减少用户感觉。
                        if (AlChecker.isActivityValid(gameActivity())  && userCenterDialog != null) {
                            try {
                                // Dismisses the dialog after 100 ms and restores visibility, so
                                // the next show of this reused dialog is visible. Only then does
                                // the ball become clickable.
                                userCenterDialog.dismiss();
                                userCenterDialog.getWindow().getDecorView()
                                        .setVisibility(View.VISIBLE);

                                setBallEventListener();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }, 100);
            }
        }, 100);

    }

    private OperateProvider providers() {
        return OperateProvider.get();
    }

    /**
     * 关闭并释放个人中心dialog
     */
    private void reset() {
        // Besides releasing the dialog, clears only the FV and user-center hide flags; the assist,
        // record and account flags survive.
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.aboutBlank();
            userCenterDialog = null;
        }

        onFvHide = false;
        onUcHide = false;
    }

    private void setBallEventListener() {
        if (mProxy != null) {
            mProxy.setBallEventListener(this);
        }
    }

    private void showBall() {
        // A visible ball is left alone. Otherwise an existing proxy is shown again, or a new ball
        // is built, and building does not attach the click listener.
        if (isShow())
            return;

        if (!providers().config().assist.switched || !AlChecker.isActivityValid
                (gameActivity())) {
            return;
        }

        if (mProxy != null) {
            mProxy.show();
            mProxy.onBrowseDuration(false, false);
        } else {
            createNonListener();
        }
    }

    /**
     * 显示个人消息详情
     *
     * @param id 消息id
     */
    private void showMessageDetail(final String id) {
        // On success, opens the message center page and stores both the ball click and this
        // message id, so fetchPersonalMsg will not pop this id again. On failure, shows a network
        // toast.
        new MessageProvider().provideComplaintUrl("complaintList", new AlListener<JSONModel>() {

            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    new UserCenterHtmlDialog(gameActivity(),
                            Res.getString(R.string.m4399_ope_uc_information_center),
                            result.data().json().optString("url")).show();
                    new FabPrefProvider().saveClick();
                    new FabPrefProvider().saveClickMsg(id);
                    if (mProxy != null) {
                        mProxy.setRedDot(false);
                    }
                } else {
                    ActivityExt.toast(R.string.m4399_ope_coupon_network_abnormal);
                }
            }
        });

    }

    /**
     * Display reused webview dialog.
     */
    private synchronized void startPersonalCenterDialog(String url) {
        // oriChange records the new orientation and starts a preload; after a rotation, the held
        // dialog is dropped and a new one is built for the new orientation.
        boolean isOriChange = oriChange();
        if (isOriChange) {
            userCenterDialog = null;
        }

        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(
                    gameActivity(), url, "", false, isOriChange);
        } else if (!userCenterDialog.isLoaded()) {
            userCenterDialog.dismiss();
            userCenterDialog.aboutBlank();
            userCenterDialog = null;
            userCenterDialog = new UserCenterDialog(
                    gameActivity(), url, "", false, isOriChange);
        }

        // 防止多点几次发各种无聊的 request。
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }

        // Auto show when closed.
        userCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling records the close time and asks to show the ball again, which works
                // only if no other hide flag blocks USER_CENTER.
                closeTime = System.currentTimeMillis();
                show(ShowSource.USER_CENTER);
            }
        });

        userCenterDialog.setPreload(false);
        userCenterDialog.show();
        if (mProxy != null) {
            mProxy.setRedDot(false);

            // The ball is hidden while the dialog is open; the cancel listener above brings it
            // back.
            hide(ShowSource.USER_CENTER);
            mProxy.start();
        }
        // closeTime is 0 until the first cancel, and any real timestamp is far above 800. The time
        // since the last close is therefore reported on every opening after a cancel.
        if (closeTime > 800) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("duration", String.valueOf(System.currentTimeMillis() - closeTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReport.reportOnce(97, extra.toString());
        }
    }

    /**
     * Watches connectivity so a preload can run once wifi comes up. Registers once; both
     * registrations are undone when an activity of the same class as the game activity is destroyed.
     */
    private void wifiStateChangeListener() {
        // The non-null receiver check keeps a second login from registering twice.
        if (!providers().config().assist.switched || !providers().user().isValid()
                || networkConnectChangedReceiver != null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
        gameActivity().getApplication().registerReceiver(
                networkConnectChangedReceiver, filter);
        activityLifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // Compares class names, not instances, so destroying any activity of the game
                // activity's class ends the watching.
                if (activity.getClass().getName().equals(
                        gameActivity().getClass().getName())) {
                    if (networkConnectChangedReceiver != null) {
                        activity.getApplication().unregisterReceiver(
                                networkConnectChangedReceiver);
                        activity.getApplication().unregisterActivityLifecycleCallbacks(
                                activityLifecycle);
                        networkConnectChangedReceiver = null;
                    }
                }
            }
        };
        gameActivity().getApplication()
                .registerActivityLifecycleCallbacks(activityLifecycle);
    }

    /**
     * 玩家通过长按悬浮球关闭的网页球，页面切换后不应该再显示上来
     */
    public void ballShow(Activity activity) {
        // A ball the user dragged closed, or hid through the assist setting, stays hidden across
        // page switches.
        if (mProxy != null && (mProxy.isHit() || onAssistHide)) {
            Log.w(OperateProvider.SDK_NAME, "user drag close ball, this time can't show");
            return;
        }

        // The dialog and ball are torn down and rebuilt on the given activity; destroy also clears
        // uid. preload then attaches the click listener.
        reset();
        destroy();
        // The weak reference is replaced only when the activity differs from the one already held.
        if (mGameActivityRef == null || activity != mGameActivityRef.get()) {
            mGameActivityRef = new WeakReference<Activity>(activity);
        }

        createNonListener();
        preload(false);
    }

    public Activity gameActivity() {
        if (mGameActivityRef == null) {
            return providers().gameActivity();
        }
        return mGameActivityRef.get();
    }

    public boolean getShowSphere() {
        if (mProxy != null) {
            return mProxy.getShowSphere();
        }
        return false;
    }

    public void handleEvent(MotionEvent event) {
        if (mProxy != null)
            mProxy.handleEvent(event);
    }

    /**
     * 多个模块同时将悬浮球隐藏 以最后隐藏的为主 悬浮球最终状态为hide=true，即被隐藏
     */
    public void hide(final ShowSource source) {
        // Each source sets only its own flag. The two assist-hide paths pass true to the proxy and
        // the others pass false; ANTI falls through and changes nothing.
        AlLog.v("FabController hide %s", source);

        switch (source) {
            case FV:
                onFvHide = true;
                if (mProxy != null)
                    mProxy.hide(false);
                break;
            case RECORD:
                onRecordHide = true;
                if (mProxy != null)
                    mProxy.hide(false);
                break;
            case USER_CENTER:
                onUcHide = true;
                if (mProxy != null)
                    mProxy.hide(false);
                break;
            case CENTER_SET_HIDE:
            case ASSIST_HIDE_DIALOG:
                onAssistHide = true;
                if (mProxy != null)
                    mProxy.hide(true);
                // CENTER_SET_HIDE shares the flag but skips the report.
                if (source == ShowSource.ASSIST_HIDE_DIALOG) {
                    EventReport.reportOnce(2);
                }
                break;
            case ACCOUNT_SWITCH:
                onAccountHide = true;
                if (mProxy != null)
                    mProxy.hide(false);
                break;
        }
    }

    /**
     * 目前是否是竖屏
     */
    public boolean isPort() {
        return gameActivity().getRequestedOrientation() == 1 || gameActivity()
                .getRequestedOrientation() == 7;
    }

    public boolean isShow() {
        if (mProxy != null) {
            return mProxy.isShow();
        }
        return false;
    }

    @Override
    public void onAssistClick() {
        // Stores the ball click, so isNotClicked turns false and later personal-message checks
        // stop forcing the red dot.
        isFromAnti = false;
        new FabPrefProvider().saveClick();
        EventReport.reportOnce(5);
        startPersonalCenterDialog(providers().config().assist.enterUrl);
    }

    /**
     * 悬浮球点击事件处理
     */
    public void onBallClick() {
        // Ignored while the ball is hidden. Setting isFromAnti makes showClockPopIfFirst a no-op
        // until onAssistClick clears it.
        if (!isShow())
            return;

        isFromAnti = true;
        EventReport.reportOnce(5);
        startPersonalCenterDialog(providers().config().assist.enterUrl);
    }

    public boolean oriChange() {
        // sOri starts at -1, so a call before any ball is built returns true. Example: with sOri 0
        // and a current value of 1, this stores 1, starts a preload and returns true; the next
        // call with 1 returns false.
        int newValue = gameActivity().getRequestedOrientation();
        if (sOri != newValue) {
            sOri = newValue;
            preload(false);
            return true;
        }

        return false;
    }

    /**
     * 通知小球页面被触摸
     */
    public void pageTouch() {
        if (mProxy != null)
            mProxy.pageTouch();
    }

    public void parseSwitch(JSONObject json) {
        // Keeps the current switch value when the key is absent, and does nothing without a
        // config.
        if (providers().config() != null) {
            providers().config().assist.switched = json.optBoolean("assist_switch",
                    providers().config().assist.switched);
        }
    }

    /**
     * 重置小球的触摸事件
     */
    public void resetTouch() {
        if (mProxy != null) {
            mProxy.consumeTouch(false);
        }
    }

    public void setShowSphere(boolean showSphere, String message) {
        if (mProxy != null) {
            // The toast is shown even when there is no ball.
            mProxy.setShowSphere(showSphere);
        }
        ActivityExt.toast(message);
    }

    /**
     * 多个模块同时隐藏了悬浮球的 需要都重新显示悬浮球时才能显示
     */
    public void show(ShowSource source) {
        // Without a valid user, only RECORD clears its flag and nothing is shown. Each case clears
        // its own flag and returns while a blocking flag is set, and the blocking sets differ.
        // Example: after hide(FV) and hide(USER_CENTER), show(FV) clears onFvHide but returns
        // because onUcHide is still true.
        AlLog.v("FabController show %s %s", OperateProvider.get().isUserValid(), source);

        if (!OperateProvider.get().isUserValid()) {
            if (source == ShowSource.RECORD) {
                onRecordHide = false;
            }
            return;
        }

        switch (source) {
            case FV:
                onFvHide = false;
                if (onUcHide || onAssistHide || onRecordHide)
                    return;
                break;
            case USER_CENTER:
                onUcHide = false;
                if (onFvHide || onAssistHide || onRecordHide || onAccountHide)
                    return;
                break;
            case ASSIST_HIDE_DIALOG:
                onAssistHide = false;
                if (onFvHide || onUcHide || onRecordHide) return;
                if (mProxy != null) {
                    // This path refreshes the proxy and returns without calling showBall.
                    mProxy.refresh();
                }
                return;
            case RECORD:
                onRecordHide = false;
                if (onFvHide || onUcHide || onAssistHide) return;
                break;
            case ACCOUNT_SWITCH:
                onAccountHide = false;
                // Account switching waits only on the assist-hide flag, not on the FV, user-center
                // or record flags.
                if (onAssistHide) return;
                break;
            case ANTI: {
                if (onAssistHide)  return;
                ActivityManager am = (ActivityManager) gameActivity()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // ANTI is skipped while the top activity of the running task is the recharge
                // screen. Touch consumption is turned on before the ball is shown.
                ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
                String name = cinfo.topActivity.getClassName();
                if (name.equals(RechargeActivity.class.getName()))
                    return;

                if (mProxy != null)
                    mProxy.consumeTouch(true);

                break;
            }
            // CENTER_SET_HIDE lands here, so the flag it sets can only be cleared through
            // ASSIST_HIDE_DIALOG.
            default:
                return;

        }

        showBall();
    }

    /**
     * 首次时清空小球消息，否则重新获取公告
     */
    public void showClockPopIfFirst(boolean first) {
        // Does nothing while the user center was opened through onBallClick.
        if (mProxy != null && !isFromAnti) {
            if (first) {
                mProxy.clearMessage();
            } else {
                fetchNotice();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        AlLog.v("FabController update %s", data);
        // An empty uid means logout: hide the ball, forget the uid and release the dialog. The
        // first non-empty uid after that is a login: show, preload, reset the once-per-login pop
        // guards and start watching wifi. A different non-empty uid only forces the dialog to
        // reload on its next open.
        if (data instanceof UserModel) {
            UserModel model = (UserModel) data;
            if (TextUtils.isEmpty(model.uid)) {
                hide(ShowSource.ACCOUNT_SWITCH);
                uid = null;
                reset();
            } else {
                if (uid == null) {
                    uid = model.uid;
                    show(ShowSource.ACCOUNT_SWITCH);
                    preload(false);
                    hasShownDelayPop = false;
                    hasShownMsg = false;
                    wifiStateChangeListener();
                } else if (!TextUtils.equals(model.uid, uid)) {
                    uid = model.uid;
                    if (userCenterDialog != null)
                        userCenterDialog.setLoaded(false);
                }
            }

            // Touch consumption is turned off after every user update.
            if (mProxy != null) mProxy.consumeTouch(false);
        }
    }

    /**
     * Names who asks to show or hide the ball. CENTER_SET_HIDE and ASSIST_HIDE_DIALOG share one
     * hide flag, and ANTI has none.
     */
    public enum ShowSource {
        ANTI,
        FV,
        USER_CENTER,
        ASSIST_HIDE_DIALOG,
        RECORD,
        CENTER_SET_HIDE,
        ACCOUNT_SWITCH,
    }

    /**
     * Ignores the first wifi broadcast after registration; each later one starts a preload, unless
     * the dialog is already showing or loaded.
     */
    private class NetworkConnectChangedReceiver extends BroadcastReceiver {
        private boolean onFirstReceive;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && Device
                    .networkTypeIsWifi()) {
                if (userCenterDialog != null && (userCenterDialog.isShowing() || userCenterDialog
                        .isLoaded())) {
                    return;
                }
                if (!onFirstReceive) {
                    onFirstReceive = true;
                } else {
                    preload(true);
                }
            }
        }
    }
}
