/*
 * Runs server-configured operation actions such as launching an app or the PKG_GAME_BOX client,
 * toasts, popups, web pages and APK downloads, plus jumps to two social apps. The flow starts with
 * support(), which posts a key to API_ENTER_INDEX and caches the parsed ProtocolSupportModel in
 * appSupportModel. use() or useJs() then dispatches on the model's action type, and if an intent
 * can't be resolved, showIntent falls back to the model's fallback type and arguments. All state
 * is held in static fields that are shared across calls, so support() or use(Activity, model) must
 * run before use(String, Intent) can do anything. Outcome codes and analytics events are recorded
 * along each path.
 */
package cn.m4399.operate.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.security.Encode;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateActionImpl {
    /**
     * Endpoint that support() posts to, with the developer body and the requested key.
     */
    private static final String API_ENTER_INDEX = "https://api.operate.example/openapiv2/enter-index.html";

    private static final String PKG_WEIBO = "com.sina.weibo";

    private static final String PKG_GAME_BOX = "com.m4399.gamecenter";

    /**
     * Model from the last successful support() call or from use/useJs; the private use() and
     * useIntent read its result field, so it must be set before any dispatch.
     */
    private static ProtocolSupportModel appSupportModel;
    /**
     * Outcome code returned by the use overloads; it is set by the branch that handled the action,
     * or left at its previous value for unknown types.
     */
    private static int mUseCode;
    /**
     * Trace value taken from the last intent's extras; report and showBoxDownload use it when
     * params carry no intent_external_trace.
     */
    private static String mFrom;
    /**
     * Set by showIntent when an intent could not be used; while true, showDownload offers a
     * download even if the PKG_GAME_BOX client is installed.
     */
    private static boolean mNotSupport;
    /**
     * True only after useJs; it switches download handling to FallBackProvider data, and both
     * public use overloads reset it.
     */
    private static boolean mUseJs;

    /**
     * True when the last parsed config reported the "yun" runtime; the social jump methods then
     * refuse to run.
     */
    private static boolean mCloud;

    /**
     * Compares dotted numeric versions segment by segment and returns -1, 0 or 1. source must be
     * non-null, and every segment must parse as an int or a NumberFormatException is thrown.
     */
    public static int compareVersion(String source, String target) {
        if (source.equals(target)) {
            return 0;
        }

        // An empty target means any non-equal source counts as newer, so an unset minimum version
        // always passes.
        if (TextUtils.isEmpty(target)) {
            return 1;
        }

        String[] sourceArr = source.split("\\.");
        String[] targetArr = target.split("\\.");

        int len = Math.min(sourceArr.length, targetArr.length);
        int res = 0;
        int i;
        // Stops at the first segment that differs; for "1.10" and "1.9" this gives 10 - 9 = 1, so
        // the result is 1.
        for (i = 0; i < len; i++) {
            res = Integer.parseInt(sourceArr[i]) - Integer.parseInt(targetArr[i]);
            if (res != 0) {
                break;
            }
        }

        // If the shared prefix is equal, only a nonzero trailing segment decides the order. For
        // "1.2.0" against "1.2", i ends at 2 and the extra "0" is not greater than 0, so the
        // result is 0; "1.2.1" gives 1.
        if (res == 0) {
            for (int j = i; j < sourceArr.length; j++) {
                if (Integer.parseInt(sourceArr[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < targetArr.length; j++) {
                if (Integer.parseInt(targetArr[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        }

        return res > 0 ? 1 : -1;
    }

    /**
     * Only the exact value "yun" enables cloud mode, and a missing key clears it.
     */
    public static void parseCloud(JSONObject jsonRoot) {
        mCloud = "yun".equals(jsonRoot.optString("runtime"));
    }

    private static OperateProvider provider() {
        return OperateProvider.get();
    }

    /**
     * Sends one event 199 with the action type, the trace and the location, both URL-encoded; it
     * does nothing for null params, which happens when an intent had no extras.
     */
    private static void report(String type, JSONObject params) {
        if (params == null) {
            return;
        }
        try {
            String externalTrace = params.optString("intent_external_trace");
            // An empty trace in params falls back to the last value captured in showIntent.
            externalTrace = TextUtils.isEmpty(externalTrace) ? mFrom : externalTrace;
            EventReport.reportOnce(199,
                    new JSONObject().put("type", type)
                            .put("intent_external_trace", Encode.urlEncode(externalTrace))
                            .put("location", Encode.urlEncode(params.optString("location")))
                            .toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void showBoxDownload(final Activity activity,
                                        final UrlProjection projection,
                                        final JSONObject params,
                                        final boolean forceUpdate) {
        // Uses the same trace fallback as report, so the dialog's events carry the same trace
        // value.
        final String from = TextUtils.isEmpty(params.optString("intent_external_trace"))
                ? mFrom : params.optString("intent_external_trace");

        BoxDownloadDialog dialog = new BoxDownloadDialog(
                activity,
                // Defines the actions in the dialog.
                new AbsDialog.Builder()
                        .title(params.optString("title"))
                        .negativeButton(
                                params.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The negative button always reports 197, whether or not
                                        // the update was forced.
                                        BoxDownloadDialog.report(197, from);
                                    }
                                })
                        .positiveButton(
                                params.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // projection may be null, and then the positive button
                                        // only dismisses and reports.
                                        if (projection != null) {
                                            projection.download();
                                            ActivityExt.toast(R.string.m4399_download_toast_running);
                                        }
                                        // Forced updates report 198 on confirmation and optional
                                        // ones report 196.
                                        BoxDownloadDialog.report(forceUpdate ? 198 : 196, from);
                                    }
                                }),
                params.optString("prompt"));
        dialog.show();
    }

    private static void showDownload(final Activity activity,
                                     final JSONObject params,
                                     final boolean forceUpdate) {
        // If the PKG_GAME_BOX client is installed and the last intent attempt did not fail, it
        // only shows a toast.
        if (AlChecker.isGameBoxInstalled() && !mNotSupport) {
            ActivityExt.toast(R.string.m4399_download_toast_install_already);
        } else {
                final String url = params.optString("url");
                // Direct APK links skip the lookup; any other URL is first resolved through a
                // redirect check.
                if (url.contains(".apk")) {
                    startDownload(activity, params, forceUpdate);
                } else {
                    final ProgressDialog progress = new ProgressDialog(
                            activity, R.string.m4399_ope_loading);
                    progress.show();
                    // Resolves the redirect target off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A HEAD request with redirects turned off exposes the Location
                                // header, which holds the redirect target itself rather than its
                                // content.
                                HttpURLConnection connection = Method.HEAD
                                        .openConnection(Request.head().api(url));
                                connection.setInstanceFollowRedirects(false);
                                String realUrl = connection.getHeaderField("Location");
                                // The redirect target replaces url only if it is non-empty and
                                // looks like an APK, so non-APK redirects keep the original link.
                                params.put("url", TextUtils.isEmpty(realUrl)
                                        || !realUrl.contains(".apk") ? url : realUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block means the dialog is always dismissed and the
                                // download started with whatever URL params hold, even after a
                                // network error.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        startDownload(activity, params, forceUpdate);
                                    }
                                });
                            }
                        }
                    }).start();
                }
        }
    }

    /**
     * Builds the intent from action, package, uri_data and extra. It launches the intent on the
     * game activity when the intent resolves and, for "box", when the installed client meets
     * min_box_version; otherwise it dispatches the fallback action.
     */
    private static void showIntent(Activity activity, Intent intent, JSONObject params, String type) {
        intent.setAction(params.optString("action"));
        String pkg = params.optString("package");
        // The "box" type targets PKG_GAME_BOX when no package is given.
        if (TextUtils.isEmpty(pkg) && "box".equals(type)) {
            pkg = PKG_GAME_BOX;
        }
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        String uri = params.optString("uri_data");
        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }
        JSONObject extra = params.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String obj = keys.next();
                // Integer and Boolean values keep their types, and every other value, including
                // longs, doubles and nested objects, is put as a string.
                if (extra.opt(obj) instanceof Integer) {
                    intent.putExtra(obj, extra.optInt(obj));
                } else if (extra.opt(obj) instanceof Boolean) {
                    intent.putExtra(obj, extra.optBoolean(obj));
                } else {
                    intent.putExtra(obj, extra.optString(obj));
                }
            }
            // An extra without intent_external_trace sets mFrom to an empty string.
            mFrom = extra.optString("intent_external_trace");
        }

        String gameBoxVersion = "";
        if ("box".equals(type)) {
            // Box launches also carry the signed-in user's uid, access token and client id.
            intent.putExtra("uid", provider().user().uid);
            intent.putExtra("access_token", provider().user().accessToken);
            intent.putExtra("client_id", provider().config().basic.clientId);
            gameBoxVersion = App.gameBoxVersion();
        }

        // An unresolvable intent, or a box client that is missing or older than min_box_version,
        // goes to the fallback branch. For example, installed "5.1" against minimum "5.2" gives -1
        // and so falls back.
        if (AlChecker.isIntentSupported(intent)
                && (!"box".equals(type) || (!TextUtils.isEmpty(gameBoxVersion)
                && compareVersion(gameBoxVersion, params.optString("min_box_version")) >= 0))) {
            mNotSupport = false;
            // The launch uses the provider's game activity, not the activity argument.
            useIntent(provider().gameActivity(), intent);
            // The intent's extras, not params, are reported, so nothing is reported when extra is
            // absent.
            report(type, extra);
        } else {
            AlLog.e("intent is not supported");
            mNotSupport = true;
            // The identity check stops recursion when the fallback arguments themselves describe
            // an intent that can't be used.
            if (params != appSupportModel.fallbackArgs) {
                use(activity, new Intent(), appSupportModel.fallbackType, appSupportModel.fallbackArgs);
            }
        }
    }

    /**
     * Confirmation dialog whose prompt is rendered as HTML; with a projection, the positive button
     * starts that download.
     */
    private static void showPopup(final Activity activity,
                                  final UrlProjection projection,
                                  final JSONObject params) {
        new ConfirmDialog(
                activity,
                // Defines the actions in the dialog.
                new AbsDialog.Builder()
                        .cancelable(true)
                        .title(params.optString("title"))
                        .negativeButton(
                                params.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(
                                params.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (projection != null) {
                                            projection.download();
                                            ActivityExt.toast(R.string.m4399_download_toast_running);
                                        }
                                    }
                                }),
                Html.fromHtml(params.optString("prompt"))).show();
    }

    private static void showPopup(Activity activity, JSONObject params) {
        showPopup(activity, null, params);
    }

    private static void showWrap(Activity activity, JSONObject params) {
        HtmlOrientation
                .show(activity, params.optString("title"), params.optString("url"), params.optString("orientation"));
    }

    /**
     * Starts the download and, through downloadImpl, reacts to the projection's current status: it
     * installs, toasts, or asks the user first.
     */
    private static void startDownload(final Activity activity,
                                      final JSONObject params,
                                      final boolean forceUpdate) {
        new WebkitDownloader() {
            @Override
            protected void downloadImpl(UrlProjection projection) {
                int prompt;
                int status = WebkitDownloader.getProjection(projection.url()).status();
                switch (status) {
                    // Download completed, install the APK.
                    case 8: {
                        // The success toast is shown only if App.install reports true; otherwise
                        // the user is told to open the file.
                        prompt = App.install(projection.filepath())
                                ? R.string.m4399_download_toast_success
                                : R.string.m4399_download_toast_open_file;
                        break;
                    }
                    // IN-DOWNLOADING, toast tips.
                    case 2: {
                        prompt = R.string.m4399_download_toast_running;
                        break;
                    }
                    // Already installed.
                    case 0: {
                        prompt = R.string.m4399_download_toast_install_already;
                        break;
                    }
                    // No file yet, show a dialog and
                    // ask user for downloading and installing the APK.
                    default: {
                        // A missing package defaults to the PKG_GAME_BOX value, so the box dialog
                        // is the default. Both dialog branches return early to skip the toast.
                        if (params.optString("package", "com.m4399.gamecenter")
                                .equals("com.m4399.gamecenter")) {
                            showBoxDownload(activity, projection, params, forceUpdate);
                            return;
                        }
                        showPopup(activity, projection, params);
                        return;
                    }
                }

                ActivityExt.toast(prompt);
            }
        }.startDownload(
                WebkitDownloader.getProjection(
                        mUseJs && FallBackProvider.fallbackArgs != null && !TextUtils.isEmpty(FallBackProvider.fallbackArgs.optString("url"))
                                ? FallBackProvider.fallbackArgs.optString("url")
                                : params.optString("url")).url());
    }

    public static void startWechat(Activity activity, String label, OpeResultListener listener) {
        // Cloud mode only shows a toast and never calls the listener.
        if (mCloud) {
            ActivityExt.toast(R.string.m4399_ope_action_toast_cloud_not_support);
            return;
        }

        JSONObject report = new JSONObject();
        try {
            report.put("jumpPlatform", Res.getString(R.string.m4399_record_publish_wechat));
            if (AlChecker.isWechatInstalled()) {
                ClipboardManager cmb = (ClipboardManager) activity
                        .getSystemService(activity.CLIPBOARD_SERVICE);
                // Copies label to the clipboard so the user can paste it as a search after the app
                // opens.
                cmb.setText(label);
                Toast.makeText(activity, R.string.m4399_ope_action_toast_copy_search,
                        Toast.LENGTH_LONG).show();
                // Waits 1000 ms on the main looper so the toast is seen before the app is opened
                // by its explicit launcher component.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ActionLifecycle.deal(activity, listener, report);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.LauncherUI"));
                        activity.startActivity(intent);
                    }
                }, 1000);
            } else {
                ActivityExt.toast(R.string.m4399_ope_action_toast_wechat_install);
                listener.onResult(3, "wechat not installed");
                // The failure is recorded in the report before it is sent, but the listener has
                // already received code 3.
                report.put("jumpResult", "failed");
            }

            // The report is sent at once, before the delayed launch runs.
            EventReport.reportOnce(203, report.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed JSON put or a failed launch, is reported to the
            // listener as code 3 with its message.
            listener.onResult(3, e.getMessage());
        }
    }

    public static void startWeibo(Activity activity, String uid, OpeResultListener listener) {
        if (mCloud) {
            ActivityExt.toast(R.string.m4399_ope_action_toast_cloud_not_support);
            return;
        }

        JSONObject report = new JSONObject();
        try {
            report.put("jumpPlatform", Res.getString(R.string.m4399_ope_action_name_weibo));
            // ActionLifecycle.deal is called before the launch, and the uid is appended to the URI
            // as is.
            if (AlChecker.isAppInstalled(PKG_WEIBO)) {
                ActionLifecycle.deal(activity, listener, report);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + uid));
                activity.startActivity(intent);
            } else {
                ActivityExt.toast(R.string.m4399_ope_action_toast_weibo_install);
                listener.onResult(3, "weibo client not installed");
                report.put("jumpResult", "failed");
            }
            EventReport.reportOnce(203, report.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    /**
     * Shows a progress dialog on the game activity and posts the developer body with key to
     * API_ENTER_INDEX. On success it caches the model and gives the listener code 0; on failure it
     * gives code 3, and it toasts only for network errors.
     */
    public static void support(final String key, final OpeResultListener listener) {
        final Dialog progress = ProgressDialog
                .show(provider().gameActivity(), R.string.m4399_ope_loading);

        Map<String, String> params = OperateProvider.get().devBody();
        params.put("key", key);

        Request.post()
                .api(API_ENTER_INDEX)
                .body(params)
                .execute(ProtocolSupportModel.class, new AlListener<ProtocolSupportModel>() {
                    @Override
                    public void onFinished(AlResult<ProtocolSupportModel> result) {
                        progress.dismiss();

                        int code;
                        // A failed request leaves any earlier appSupportModel in place.
                        if (result.success()) {
                            code = 0;
                            appSupportModel = result.data();
                        } else {
                            code = 3;
                            if (result.isNetworkError()) {
                                ActivityExt.toast(result.message());
                            }
                        }
                        listener.onResult(code, result.message());
                    }
                });
    }

    /**
     * Dispatches one action type on the UI thread and returns mUseCode. runOnUiThread runs the
     * body at once when called on the UI thread; from another thread, mUseCode is read before the
     * body runs.
     */
    private static int use(final Activity activity,
                           final Intent intent,
                           final String type,
                           final JSONObject params) {
        // The result string, which is the response wrapped by parse, becomes the payload of each
        // type-specific event.
        final String extend = appSupportModel.result;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case "app":
                    case "box": {
                        // Intent types return early because showIntent does its own reporting or
                        // fallback.
                        showIntent(activity, intent, params, type);
                        return;
                    }
                    case "toast": {
                        mUseCode = 36;
                        ActivityExt.toast(params.optString("prompt"));
                        EventReport.reportOnce(50, extend);
                        break;
                    }
                    case "popup": {
                        mUseCode = 35;
                        showPopup(activity, params);
                        EventReport.reportOnce(49, extend);
                        break;
                    }
                    case "inner_link": {
                        mUseCode = 32;
                        showWrap(activity, params);
                        EventReport.reportOnce(46, extend);
                        break;
                    }
                    case "outer_link": {
                        mUseCode = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(params.optString("url")));
                        activity.startActivity(intent);
                        EventReport.reportOnce(47, extend);
                        break;
                    }
                    case "download": {
                        mUseCode = 34;
                        // In JS mode with no action arguments, the download data comes from
                        // FallBackProvider and is treated as an optional update; otherwise it is a
                        // forced one.
                        if (mUseJs && params == null) {
                            FallBackProvider.request(new AlListener<JSONObject>() {
                                @Override
                                public void onFinished(AlResult<JSONObject> result) {
                                    if (result.success() && result.data() != null) {
                                        showDownload(activity, result.data(), false);
                                        EventReport.reportOnce(48);
                                    }
                                }
                            });
                        } else {
                            showDownload(activity, params, true);
                            EventReport.reportOnce(48, extend);
                        }
                        break;
                    }
                    // Unknown types return without reporting, and mUseCode keeps its previous
                    // value.
                    default:
                        return;
                }
                report(type, params);
            }
        });
        return mUseCode;
    }

    /**
     * Caches model, leaves JS mode and runs the model's primary action on the given activity.
     */
    public static int use(Activity activity, ProtocolSupportModel model) {
        appSupportModel = model;
        mUseJs = false;
        Intent intent = new Intent();
        return use(activity, intent, appSupportModel.actionType, appSupportModel.actionArgs);
    }

    /**
     * Runs the cached action only if action matches the cached key; otherwise it returns 37
     * without doing anything. action must be non-null.
     */
    public static int use(String action, Intent intent) {
        mUseCode = 37;
        mUseJs = false;
        if (intent == null) {
            intent = new Intent();
        }
        if (appSupportModel == null || !action.equals(appSupportModel.key)) {
            return mUseCode;
        }
        return use(provider().gameActivity(),
                intent, appSupportModel.actionType, appSupportModel.actionArgs);
    }

    private static void useIntent(Activity activity, Intent intent) {
        try {
            // Only a valid activity launches; an invalid or null one is just logged, and mUseCode
            // is left unchanged.
            if (AlChecker.isActivityValid(activity)) {
                mUseCode = 31;
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                // Applies the configured enter and exit animations to the transition that was just
                // started.
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                EventReport.reportOnce(45, appSupportModel.result);
            } else if (activity != null) {
                AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                AlLog.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Launch exceptions are sent as an exception report along with the intent that failed.
            new OpeExpReport().action("operate.action.launch_app")
                    .intent(intent)
                    .errorResponse(e)
                    .entry(activity.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Caches model, enables JS mode and, on a valid activity, runs the primary action once
     * FallBackProvider answers, whatever the result.
     */
    public static void useJs(final Activity activity, ProtocolSupportModel model) {
        appSupportModel = model;
        mUseJs = true;
        if (AlChecker.isActivityValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FallBackProvider.request(new AlListener<JSONObject>() {
                        @Override
                        public void onFinished(AlResult<JSONObject> result) {
                            use(activity, new Intent(), appSupportModel.actionType,
                                    appSupportModel.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * Response model for API_ENTER_INDEX that holds the primary and fallback action types with
     * their arguments.
     */
    public static class ProtocolSupportModel implements ResponseModel {
        String result;
        String key;
        JSONObject actionArgs;
        JSONObject fallbackArgs;
        String actionType;
        String fallbackType;

        @Override
        public boolean isSuccess(int code, JSONObject root) {
            // The response counts as successful only with code 200 and a non-null result.
            return root.optInt("code") == 200 && !root.isNull("result");
        }

        @Override
        public void parse(JSONObject jsonRoot) {
            // Wraps the parsed object under "result" so the events above send it in that shape.
            JSONObject root = new JSONObject();
            try {
                root.put("result", jsonRoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = root.toString();
            key = jsonRoot.optString("key");
            actionType = jsonRoot.optString("action_type");
            fallbackType = jsonRoot.optString("fallback_type");
            // Missing argument objects become null and missing types become empty strings, which
            // use() treats as unknown and ignores.
            actionArgs = jsonRoot.optJSONObject("action_args");
            fallbackArgs = jsonRoot.optJSONObject("fallback_args");
        }
    }
}
