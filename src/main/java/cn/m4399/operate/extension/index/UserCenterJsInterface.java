/*
 * Exposes methods to JavaScript running in the user-center web view, so page scripts can read JSON
 * snapshots of device, user, game, game-box and SDK state and can ask native code to open dialogs,
 * full-screen pages, system settings and account flows. The constructor captures the hosting
 * activity, web view, hosting dialog, a cid string and a listener, and every method works through
 * these shared references. Bridge calls arrive on a WebView background thread, so methods that
 * touch views or show dialogs post their work to the activity's UI thread, while pure lookups
 * return directly. Results go back to the page either as return values or by invoking named
 * JavaScript functions on the web view, most often opeApi.personalSettingLayoutRefresh after an
 * account change. Face verification chains into a private status dialog whose buttons are
 * dispatched by an action string.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.DelayedCouponController;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.fab.SensorCheck;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVStatusEntity;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.port.api.FaceVerifier;
import cn.m4399.operate.fv.port.api.FvCallback;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.main.authenticate.ApiAuthentication;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.record.ApiRecord;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Every public method marked with JavascriptInterface can be called from page script once an
 * instance is registered on a web view. The private helpers are reachable only through the
 * face-verification flow.
 */
public class UserCenterJsInterface {
    private final Activity activity;
    /**
     * This is the window that holds the web view. It is checked for visibility in openNewWindow,
     * measured in sdk() and has its placeholder toggled in hidePlaceholder. openNewWindow treats
     * null the same as "not showing".
     */
    private final Dialog dialog;
    private final AlWebView alWebView;
    /**
     * Receives AlResult.OK when the page hides its placeholder. No other method notifies it.
     */
    private final AlListener<Void> listener;
    /**
     * Passed through unchanged into the "cid" field of the sdk() JSON.
     */
    private final String cid;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, Dialog dialog, String cid, AlListener<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }


    /**
     * 打开录屏菜单
     */
    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The record menu opens only on API 21 and above. On older devices the runnable
                // does nothing, and sdk() reports the same gate through screenRecordSupport.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ApiRecord.showRecordMenu(activity);
                }
            }
        });

    }


    /**
     * 打开视频全屏页面
     */
    @JavascriptInterface
    public void openFullscreenVideo(final String videoUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts OperateActivity hosting the video fragment, with the URL stored under the
                // VIDEO_URL argument key.
                AbsActivity.Launcher(activity, OperateActivity.class)
                        .fragment(CompatibilityFullscreenVideoFragment.class)
                        .arg("VIDEO_URL", videoUrl)
                        .start();
            }
        });
    }

    /**
     * 打开图片全屏页面
     */
    @JavascriptInterface
    public void openFullscreenImg(final String imgPath) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL is passed along with the image path, so the dialog receives
                // both.
                new FullscreenImgDialog(activity, alWebView.getUrl(),
                        imgPath).show();
            }
        });
    }

    /**
     * 获取经过 js 映射之后的 url
     */
    @JavascriptInterface
    public String lookupUrl(String url) {
        // Runs synchronously on the bridge thread and returns the mapped URL straight to the
        // calling script.
        return NetworkContext.recovery().lookup(url);
    }

    /**
     * 上报非法域名
     */
    @JavascriptInterface
    public void reportDomain(String url, int errorCode) {
        NetworkContext.recovery().reportHttp(url, errorCode);
    }

    /**
     * 打开副窗口
     */
    @JavascriptInterface
    public void openNewWindow(String jsonValue) throws JSONException {
        // Parsing happens on the bridge thread before anything is posted. Malformed JSON therefore
        // throws back to the script and no window is opened.
        final JSONObject jsonObject = new JSONObject(jsonValue);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the user center was closed or hidden before the runnable ran, the request is
                // dropped. This keeps a secondary window from opening with no main window behind
                // it.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                // Missing keys give "" for strings and false for booleans. With no
                // showNavigationBar there is no title bar, and with no closeVisibility there is no
                // back control.
                String title = jsonObject.optString("title");
                String url = jsonObject.optString("url");
                boolean showNav = jsonObject.optBoolean("showNavigationBar");
                boolean showBack = jsonObject.optBoolean("closeVisibility");

                // Any open secondary window is dismissed first, so each call replaces rather than
                // stacks windows.
                UserCenterNewHandler.dismissViceDialog(activity);
                // The title is used only when the navigation bar is requested. Otherwise it is
                // ignored.
                if (showNav) {
                    new ViceDialog(activity, url, new AbsDialog.Builder().title(title), showBack).show();
                } else {
                    new ViceDialog(activity, url, showBack).show();
                }
            }
        });
    }

    /**
     * 设备信息
     */
    @JavascriptInterface
    public String device() throws JSONException {
        // Produces an object such as {"model":…, "version":…, "api":23, "network":…}, where api is
        // the integer SDK level.
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("model").value(Build.MODEL);
        stringer.key("version").value(Device.SystemVersion);
        stringer.key("api").value(Build.VERSION.SDK_INT);
        stringer.key("network").value(Device.networkType());
        stringer.endObject();
        return stringer.toString();
    }

    @JavascriptInterface
    public void log(String category, String clazz) {
        // Both strings are written to the verbose log as "category, clazz".
        AlLog.v("%s, %s", category, clazz);
    }

    /**
     * 关闭底层窗口
     */
    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterNewHandler.dismissViceDialog(activity);
            }
        });
    }

    /**
     * 用户信息
     */
    @JavascriptInterface
    public String user() throws JSONException {
        // Reads the current user at call time. Each field is serialized as it is stored, with no
        // copy or masking.
        UserModel user = OperateProvider.get().user();

        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("uid").value(user.uid);
        stringer.key("accessToken").value(user.accessToken);
        stringer.key("state").value(user.state);
        stringer.key("avatar").value(user.avatar);
        stringer.key("nick").value(user.nick);
        stringer.key("name").value(user.name);
        stringer.key("server").value(user.server);
        // accountType comes from the stored preference key_login_type and falls back to the
        // literal default when it is unset.
        stringer.key("accountType").value(SdkPreference.get("key_login_type", "4399"));
        stringer.key("vipLevel").value(user.level);
        stringer.endObject();
        return stringer.toString();
    }

    /**
     * 游戏信息
     */
    @JavascriptInterface
    public String game() throws JSONException {
        // config can be null when recharge is not configured. In that case union is sent as ""
        // instead of throwing.
        PayConfig config = ApiRecharge.singleton().config();
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("union").value(null == config ? "" : config.gameUnion);
        // The game key and orientation come from the OperateCenter config, while the name, client,
        // box, forum, circle and team values come from the provider config.
        stringer.key("key").value(OperateCenter.getInstance().getConfig().getGameKey());
        stringer.key("gameName").value(OperateProvider.get().config().basic.gameName);
        stringer.key("pkgName").value(AlContext.appContext().getPackageName());
        stringer.key("clientId").value(OperateProvider.get().config().basic.clientId);
        stringer.key("boxId").value(OperateProvider.get().config().gamebox.boxId);
        stringer.key("forumId").value(OperateProvider.get().config().gamebox.forumsId);
        stringer.key("circleId").value(OperateProvider.get().config().gamebox.circleId);
        stringer.key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation());
        stringer.key("team").value(OperateProvider.get().config().basic.team);
        stringer.endObject();
        return stringer.toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        // Reports whether the game box app is installed along with its version name and code. The
        // device udid is sent alongside them.
        stringer.key("installed").value(AlChecker.isGameBoxInstalled());
        stringer.key("udid").value(OperateProvider.get().udid());
        stringer.key("versionName").value(App.gameBoxVersion());
        stringer.key("versionCode").value(App.gameBoxVersionCode());
        stringer.endObject();
        return stringer.toString();
    }

    /**
     * SDK信息
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        // Orientation is taken from the floating-ball controller, and it drives both paddings
        // below.
        boolean isPortrait = OperateProvider.get().getBallController().isPort();

        // COULD_ITEM_PADDING is twice dip2px(64) in portrait and twice dip2px(16) in landscape. At
        // density 2 that gives 2×128 = 256 px in portrait and 64 px in landscape.
        final int COULD_ITEM_PADDING = Res.dip2px(isPortrait ? 64 : 16) * 2;
        // OPEN_BUTTON_PADDING is dip2px(20) in portrait or dip2px(48) in landscape. At density 2
        // that gives 40 px or 96 px.
        final int OPEN_BUTTON_PADDING = Res.dip2px(isPortrait ? 10 * 2 : 24 * 2);

        // The source label uses the pay string when the hosting dialog is a CouponListDialog and
        // the general string in every other case.
        String source = Res.getString(dialog instanceof CouponListDialog ?
                R.string.m4399_ope_could_game_coupon_pay
                : R.string.m4399_ope_could_game_coupon_general);
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("isPortrait").value(isPortrait);
        stringer.key("source").value(source);
        stringer.key("device").value(OperateProvider.get().devRaw());
        stringer.key("env").value(OperateProvider.get().devCipher());
        stringer.key("versionName").value(App.versionName());
        stringer.key("versionCode").value(App.versionCode());
        stringer.key("ua").value(AlContext.options().userAgent());
        // true only when the device is API 21 or above and ApiRecord.support() agrees. This
        // matches the gate in screenRecordAct.
        stringer.key("screenRecordSupport").value((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ApiRecord.support());
        stringer.key("cid").value(cid);
        // The layout keys are added only on API 23 and above. Below that, the page receives none
        // of width, height, mainWidth, viceWidth, closeWidth or closeHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each measured value is doubled, converted to dp, and the close padding is subtracted
            // for width and viceWidth. Example in portrait at density 2 with a measured width of
            // 300 px: px2dip(600) = 300 dp, minus px2dip(256) = 128 dp, gives 172 dp. In the same
            // case closeHeight is px2dip(80) = 40 dp.
            stringer
                    .key("width").value(Res.px2dip(UserCenterNewHandler.calculate(dialog.getWindow(), "width") * 2) - Res.px2dip(COULD_ITEM_PADDING))
                    .key("height").value(Res.px2dip(UserCenterNewHandler.calculate(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(Res.px2dip(UserCenterNewHandler.calculate(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(Res.px2dip(UserCenterNewHandler.calculate(dialog.getWindow(), "viceWidth") * 2) - Res.px2dip(COULD_ITEM_PADDING))
                    .key("closeWidth").value(Res.px2dip(COULD_ITEM_PADDING))
                    .key("closeHeight").value(Res.px2dip(OPEN_BUTTON_PADDING * 2));
        }
        stringer.endObject();
        return stringer.toString();
    }

    /**
     * 图标信息
     */
    @JavascriptInterface
    public boolean getShowSphere() {
        // Read directly on the bridge thread, without posting to the UI thread.
        return OperateProvider.get().getBallController().getShowSphere();
    }

    /**
     * 设置是否显示图标
     */
    @JavascriptInterface
    public void setShowSphere(boolean show, String from) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applied on the UI thread. The from string is passed through so the controller
                // can tell which caller asked.
                OperateProvider.get().getBallController().setShowSphere(show, from);
            }
        });
    }

    /**
     * 检测含有重力感应器
     */
    @JavascriptInterface
    public boolean supportSensor() {
        return SensorCheck.supportSensor();
    }

    /**
     * 隐藏占位
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is told before the placeholder view is set to GONE.
                listener.onFinished(AlResult.OK);
                UserCenterNewHandler.userCenterPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * 切换帐号
     */
    @JavascriptInterface
    public void switchAccount() {
        // When the game box app is missing but login config allows it, the user gets a download
        // prompt instead. The return below skips the switch entirely.
        if (!AlChecker.isGameBoxInstalled() && OperateProvider.get().config().login.gameBoxAllowed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxDownload()
                            .show(activity, GameBoxDownload.provide().boxSwitch, false, R.string.m4399_ope_game_box_from_switch);
                }
            });
            return;
        }

        // Only failures are surfaced, as a toast. On success nothing here refreshes the page,
        // unlike the private switchAccount, which passes 25 and calls
        // personalSettingLayoutRefresh.
        ApiAccount.doSwitch(activity, 22, new AlListener<UserModel>() {

            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (!result.success()) {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    /**
     * 绑定手机号点击，点立即绑定跳转到指定URL
     */
    @JavascriptInterface
    public void bindPhoneClick(final String title, final String url, final boolean closeVisibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This local dialog shadows the field. The dismiss listener reads its code once it
                // closes.
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, title, url, closeVisibility);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        int code = dialog.code;
                        // The page refreshes only when the dialog ends with code 1 or 2. Any other
                        // value leaves the page untouched.
                        if (code == 1 || code == 2) {
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * 注销帐号点击
     */
    @JavascriptInterface
    public void cancelAccountClick(final String title, final String url, final boolean closeVisibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dismiss listener is attached, so the page is not refreshed when this dialog
                // closes.
                new CancelAccountHtmlDialog(activity, title, url, closeVisibility).show();
            }
        });
    }

    /**
     * 修改密码点击
     */
    @JavascriptInterface
    public void changePasswordClick(final String title, final String url, final boolean closeVisibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ChangePasswordDialog takes the URL before the title, the reverse of this
                // method's parameter order.
                new ChangePasswordDialog(activity, url, title, closeVisibility).show();
            }
        });
    }

    /**
     * 打开系统设置
     */
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the generic system settings action, so the settings app opens on its main
                // screen.
                Intent intent = new Intent("android.settings.SETTINGS");
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void performAction(String jsonValue) throws JSONException {
        // Parsed and dispatched on the bridge thread. Unlike most methods, useJs is called without
        // posting to the UI thread.
        final JSONObject jsonObject = new JSONObject(jsonValue);
        OperateActionImpl.ProtocolSupportModel action = new OperateActionImpl.ProtocolSupportModel();
        action.parse(jsonObject);
        OperateActionImpl.useJs(activity, action);
    }

    /**
     * 注销点击
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A confirmation dialog whose positive button logs out and whose negative button
                // only dismisses it.
                ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                        .positiveButton(R.string.m4399_ope_uc_action_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logs out first, then closes this confirmation and every
                                // user-center window, so no window survives the logout.
                                ApiAccount.logout(true);
                                dialog.dismiss();
                                UserCenterNewHandler.dismissAll(activity);
                            }
                        }).title(R.string.m4399_ope_uc_logout_warning_msg).negativeButton(R.string.m4399_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                dialog.show();
            }
        });
    }

    /**
     * 关闭所有窗口
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes every user-center window, including the main one and any secondary
                // window.
                UserCenterNewHandler.dismissAll(activity);
            }
        });
    }

    /**
     * kickOut
     */
    @JavascriptInterface
    public void kickOut(String jsonValue) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonValue);
        // Uses the provider's game activity rather than this activity. The toast text is "" when
        // the key is absent, and 606 is passed as given.
        ApiAccount.kickOut(OperateProvider.get().gameActivity(), 606,
                jsonObject.optString("toast"));
    }

    /**
     * 服务点击，跳转到指定URL
     */
    @JavascriptInterface
    public void serviceClick(String jsonValue) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonValue);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // serviceUrl is "" when missing. config is null when absent or not a JSON object.
                new HtmlFullScreenFragment54().startService(activity, jsonObject.optString("serviceUrl"),
                        jsonObject.optJSONObject("config"));
            }
        });
    }

    /**
     * 实名验证
     */
    @JavascriptInterface
    public void authenticate(final String callbackFuncName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever code and result the authentication produces are forwarded to the
                // JavaScript function named by callbackFuncName.
                new ApiAuthentication().authenticate(activity, new OpeResultListener() {
                    @Override
                    public void onResult(int code, String result) {
                        alWebView.invokeJsMethod(callbackFuncName, code, result);
                    }
                });
            }
        });
    }

    /**
     * Shows a loading dialog while the anti controller repeats its heartbeat for the current user.
     * On a request error it shows only a toast and leaves the status dialog open. Otherwise it
     * dismisses that dialog, refreshes the page, posts the aga result when login is not
     * intercepted, re-shows the floating ball under the FV source and destroys the anti UI.
     */
    private void exitPopupHandle(Activity activity, DialogInterface dialogInterface) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        OperateProvider.get().getAntiController().heartbeatAgain(OperateProvider.get().user(), true, false,
                new AlListener<AntiEntity>() {
                    @Override
                    public void onFinished(AlResult<AntiEntity> result) {
                        // The progress dialog is dismissed on every outcome before the result is
                        // inspected.
                        progressDialog.dismiss();
                        if (AgaHandle.agaRequestException(result)) {
                            ActivityExt.toast(result.message());

                        } else {
                            dialogInterface.dismiss();
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                            if (AgaHandle.agaUnInterceptLogin(result)) {
                                AgaHandle.postAga();
                            }
                            OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                            OperateProvider.get().getAntiController().destroyUI();
                        }
                    }
                });
    }

    /**
     * Dispatches a button of the face-verification status dialog by the action string supplied in
     * the status entity. Unknown actions fall through to default and do nothing. orderNo matters
     * only for face_detect.
     */
    private void setOnClick(Activity activity, Dialog dialog, String action, String orderNo) {
        switch (action) {
            case "switch_account":
                // The status dialog stays open until the account switch succeeds.
                switchAccount(activity, dialog);
                break;
            case "kill_process":
                // The status dialog is dismissed and the anti controller destroyed before the
                // whole app is force-quit through the game activity.
                dialog.dismiss();
                OperateProvider.get().getAntiController().destroy();
                App.forceQuit(OperateProvider.get().gameActivity());
                break;
            // Marks the SDK uninitialized with a fresh User, logs out, then tears down the status
            // dialog, the anti controller and every user-center window, in that order.
            case "exit_game":
                // 退出登录并关闭用户中心
                ApiInitialize.initialized(false, new User());
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                OperateProvider.get().getAntiController().destroy();
                UserCenterUiHandler.dismissAll(activity);
                break;
            case "go_to_gamebox":
                // Opens the game box forum from the game activity. The status dialog is left open.
                new GameBoxAction()
                        .fromPath(R.string.m4399_ope_game_box_from_index)
                        .forum()
                        .start(OperateProvider.get().gameActivity());
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "face_detect":
                // Starts a fresh verification with the entity's order number. faceVerify posts its
                // work, so the dismiss below runs first.
                faceVerify(orderNo);
                dialog.dismiss();
                break;
            case "fv_exit_popup":
                // Closes the dialog and refreshes the page without repeating the heartbeat that
                // exit_popup performs.
                dialog.dismiss();
                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                break;

            default:
                break;
        }
    }

    private void switchAccount(Activity activity, final DialogInterface dialogInterface) {
        // Passes 25 as given. The status dialog is closed and the page refreshed only on success,
        // otherwise the failure message is shown as a toast.
        ApiAccount.doSwitch(activity, 25, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    dialogInterface.dismiss();
                    alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    private void fVStatusHandle(String state) {
        // Fetches the status entity for the given state with the setting type. It then shows an
        // FVBaseDialog whose negative, positive and account buttons each route through setOnClick
        // with their own action and orderNo.
        FVStatusProvider.obtain(null, state, FVStatusProvider.Type.setting.type, new AlListener<FVStatusEntity>() {
            @Override
            public void onFinished(AlResult<FVStatusEntity> result) {
                final FVStatusEntity mEntity = result.data();

                final FVBaseDialog dialog = new FVBaseDialog(activity, mEntity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback receives a DialogInterface, and the cast recovers the
                        // FVBaseDialog that was shown so setOnClick can dismiss it.
                        setOnClick(activity, (FVBaseDialog) dialog, mEntity.negativeButtonEntity.action, mEntity.negativeButtonEntity.orderNo);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (FVBaseDialog) dialog, mEntity.positiveButtonEntity.action, mEntity.positiveButtonEntity.orderNo);
                    }
                });

                dialog.setOnSwitchAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, dialog, mEntity.accountButtonEntity.action, mEntity.accountButtonEntity.orderNo);
                    }
                }).setOnLinkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link opens the entity's URL as a customer-service page inside
                        // OperateActivity.
                        HtmlFullScreenFragment54.Creator()
                                .clazz(CustomerServiceFragment.class)
                                .title(R.string.m4399_ope_index_customer_service_web_title)
                                .url(mEntity.linkEntity.url)
                                .start(activity, OperateActivity.class);
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The floating ball is hidden under the FV source while the dialog is
                        // visible. exitPopupHandle shows it again with the same source.
                        OperateProvider.get().getBallController().hide(FabController.ShowSource.FV);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 人脸识别
     */
    @JavascriptInterface
    public void faceVerify(final String orderNo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog stays up until the verifier calls back.
                final android.app.Dialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
                FaceVerifier.doVerify(activity, OperateProvider.get().config().gameKey, OperateProvider.get().user().uid, orderNo, new FvCallback() {
                    @Override
                    public void onResult(int code, String message, String data) {
                        progress.dismiss();
                        // Code 184 shows only a toast, with no status dialog. Otherwise 200 maps
                        // to success, 201 to limit and any other code to fail. For example, code
                        // 500 ends in fVStatusHandle("fail"), because name() returns the enum
                        // constant's name.
                        if (code == 184) {
                            ActivityExt.toast(message);
                        } else {
                            FVStatusProvider.Key state = code == 200 ?
                                    FVStatusProvider.Key.success : (code == 201 ? FVStatusProvider.Key.limit : FVStatusProvider.Key.fail);
                            fVStatusHandle(state.name());
                        }
                    }
                });
            }
        });
    }

    /**
     * 绑定身份证点击
     */
    @JavascriptInterface
    public void bindIdCardClick(String title, String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page refreshes whenever the fragment finishes, whatever the result.
                NewBindIdCardFragment.show(activity, title, url, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    /**
     * 优惠券同步
     * 1. 插入该值
     * 2. 返回所有值
     */
    @JavascriptInterface
    public String sync(String insertCouponMap) throws JSONException {
        // Merges the script's coupon map into the controller's stored JSON and returns the whole
        // map. Stored keys carry the current uid as a prefix.
        DelayedCouponController couponController = OperateProvider.get().getDelayHelper();
        JSONObject object = new JSONObject(insertCouponMap);
        Iterator<String> nameItr = object.keys();

        String fmt = "%s-%s";
        while (nameItr.hasNext()) {
            String key = nameItr.next();
            // Each key is stored as "uid-key". For uid 123 and {"a":5}, the entry becomes
            // "123-a":5. A non-integer value makes getInt throw, so the whole call fails partway
            // through.
            couponController.getDelayCouponJson().put(String.format(fmt, OperateProvider.get().user().uid, key), object.getInt(key));
            // init runs after every inserted key. An empty map skips it.
            couponController.init();
        }

        String uid = OperateProvider.get().user().uid + "-";
        // Removes every "uid-" occurrence from the serialized JSON, so the script sees keys
        // without the prefix. For example, {"123-a":5} comes back as {"a":5}, while entries stored
        // under another uid keep their prefix.
        return couponController.getDelayCouponJson().toString().replaceAll(uid, "");
    }

    @JavascriptInterface
    public void bindPhone(String value) throws JSONException {
        final JSONObject jsonObject = new JSONObject(value);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = jsonObject.optString("title");
                // The back button is shown only when btn_x is present as a JSON object. Any other
                // type or absence hides it.
                boolean showBackBtn = jsonObject.optJSONObject("btn_x") != null;
                String content = jsonObject.optString("content");
                JSONArray buttons = jsonObject.optJSONArray("buttons");
                String btnLeft = "";
                String btnRight = "";

                // Only the first button is read: its name becomes btnLeft and the value of its
                // first url entry becomes btnRight. For example,
                // [{"name":"Bind","url":[{"value":"x"}]}] gives "Bind" and "x". Both stay "" when
                // anything is missing.
                if (buttons != null) {
                    JSONObject btn = buttons.optJSONObject(0);
                    if (btn != null) {
                        btnLeft = btn.optString("name");
                        JSONArray url = btn.optJSONArray("url");
                        if (url != null && url.optJSONObject(0) != null) {
                            btnRight = url.optJSONObject(0).optString("value");
                        }
                    }
                }

                CouponVerifyDialog dialog = new CouponVerifyDialog(activity, title, content, btnLeft, btnRight, showBackBtn, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // On completion the success handler is called inside the couponIframe
                        // frame through a javascript: URL rather than invokeJsMethod, because that
                        // function lives in the child frame.
                        alWebView.loadUrl("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
                    }
                });

                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void forwardEvent(int type, String data) {
        // The event type and data are forwarded to EventReport unchanged, on the bridge thread.
        EventReport.forward(type, data);
    }
}
