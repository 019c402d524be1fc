/*
 * Hosts the web login page in a WebView and turns its OAuth callback URLs into a login result
 * posted to Login.singleton(). initModel reads the game-box OAuth action and creates the handler
 * before the view exists, and onViewCreated then installs a JavaScript bridge and a downloader and
 * loads the entry URL with two URL interceptors. A callback URL is fetched directly as an
 * OauthModel. If the server asks for verification, Verify runs and the same URL is fetched again
 * with the captcha result; otherwise the result is posted and the activity finished. mProgress is
 * created by the first callback fetch and dismissed by whichever path ends or restarts the flow.
 */
package cn.m4399.operate.account;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.Verify;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Prefixes of the OAuth callback page: any URL starting with one of these four is intercepted
     * in loadLoginUrl and fetched directly rather than shown.
     */
    private static final String K_CALLBACK_PRIMARY =
            "https://m.oauth-api.example/openapi/oauth-callback.html";
    private static final String K_CALLBACK_PRIMARY_LCT =
            "https://lct-m.oauth-api.example/openapi/oauth-callback.html";
    private static final String K_CALLBACK_PRIMARY_OT =
                "https://ot-m.oauth-api.example/openapi/oauth-callback.html";
    private static final String K_CALLBACK_BACKUP =
            "https://ext-sdk.oauth-api2.example/openapi/oauth-callback.html";

    /**
     * Created in initModel; it receives both the JavaScript doOauthLogin call and every activity
     * result of this fragment.
     */
    private GameBoxLoginHandler mHandler;
    // Use this to start the activity of gamebox by oauth authority.
    private String mAction;
    /**
     * Created only by the one-argument callbackUse; the second callbackUse and the verify path
     * reuse that same dialog instead of showing a new one.
     */
    private ProgressDialog mProgress;

    @Override
    protected boolean initModel() {
        // The default action string is used when the arguments carry no value under this key;
        // getArguments() itself is dereferenced, so the fragment must be created with arguments.
        mAction = getArguments().getString(
                "LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");

        mHandler = new GameBoxLoginHandler();
        return super.initModel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded after the superclass has seen them, so the game-box OAuth flow
        // started from doOauthLogin can receive its answer.
        mHandler.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // When the WebView cannot go back from the entry page, back closes the screen and posts a
        // user-cancelled result with code 18; returning true in both branches means this fragment
        // always consumes the back press.
        if (!mWebView.allowGoBack(mEntryUrl)) {
            finishActivity();
            Login.singleton().postLogin(
                    new AlResult<OauthModel>(
                            18,
                            false,
                            R.string.m4399_ope_account_login_user_cancelled
                    ));
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Support api for wechat to call from SDK javascript code.
        mWebView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        mWebView.setDownloader(new GameBoxDownloader());
        // The page is loaded only after the bridge and downloader are installed, so its scripts
        // and download links can use them from the first load.
        loadLoginUrl();
        NotchScreenCompat.applyOn(getActivity());
    }

    private void loadLoginUrl() {
        // The error handler keeps the superclass behaviour and adds a report with the page's user
        // agent; each interceptor's test selects URLs and its intercept handles them.
        mWebView.loadUrl(mEntryUrl, new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String url, String error) {
                        LoginWebFragment.super.onUrlError(url, error);

                        // Report error.
                        new OpeExpReport()
                                .action("login.web.load_url")
                                .url(url)
                                .userAgent(mWebView.getUserAgent())
                                .errorResponse(error)
                                .report();
                    }
                }, new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // A prefix match, so a callback URL carrying a query string such as the
                        // oauth code still matches.
                        return url.startsWith(K_CALLBACK_PRIMARY) ||
                                url.startsWith(K_CALLBACK_PRIMARY_LCT) ||
                                url.startsWith(K_CALLBACK_PRIMARY_OT) ||
                                url.startsWith(K_CALLBACK_BACKUP);
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Don't load the callback url. Callback with the oauth
                        // code directly.
                        callbackUse(url);
                        // Returning true marks the URL handled so the callback page itself is not
                        // loaded in the WebView.
                        return true;
                    }
                }/*Intercept the url from 54kf, and start html full screen
                activity*/, new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // Matches the marker anywhere in the URL, not just as a prefix.
                        return url.contains("sdk_54kf");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        HtmlFullScreenFragment54.Creator().url(url).start(getActivity(),
                                OperateActivity.class);
                        // Unlike the callback interceptor this returns false after opening the URL
                        // in a full-screen OperateActivity.
                        return false;
                    }
                }
        );

    }

    private void callbackUse(final String url) {
        mProgress = new ProgressDialog(getActivity(), R.string.m4399_ope_loading);
        mProgress.show();

        // OauthModel.isSuccess also treats verification and sync codes as success, so a successful
        // response here may still need verification in verifyIfNeed.
        Request.get()
                .api(url)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> response) {
                        if (!response.success()) {
                            onCallbackError(url, response);
                        } else {
                            verifyIfNeed(url, response);
                        }
                    }
                });
    }

    /**
     * Second step after verification: the same callback URL is requested with the Verify result
     * serialised into the captcha parameter, and the response takes the same branches as the first
     * call, so the server can ask for verification again.
     */
    private void callbackUse(final String url, RetValue riskAuth) {
        Request.get()
                .api(url)
                .params("captcha", riskAuth.jsonfy())
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> response) {
                        if (!response.success()) {
                            // Dismiss and return back to activity.
                            onCallbackError(url, response);
                        } else {
                            // Auth success.
                            verifyIfNeed(url, response);
                        }
                    }
                });
    }

    /**
     * The callback request failed.
     *
     * @param url The request url.
     * @param response The error response from server.
     */
    private void onCallbackError(String url, AlResult<OauthModel> response) {
        mProgress.dismiss();

        new OpeExpReport()
                .action("login.web.calllback")
                .url(url)
                .statusCode(response.code())
                .errorResponse(response.message())
                .report();

        // The failed response is posted unchanged, so the caller sees the server's code and
        // message; here the result is posted before finishing, while onLoginFinished finishes
        // first.
        Login.singleton().postLogin(response);
        finishActivity();
    }

    /**
     * Ends the flow for both successful and failed results, dismissing the shared dialog first.
     */
    private void onLoginFinished(AlResult<OauthModel> response) {
        mProgress.dismiss();
        // Record the login type.
        if (response.data() != null) {
            // The saved account type is later sent by OauthProvider.provide as the source
            // parameter, which falls back to "4399" when never saved.
            UserModel user = response.data().userModel;
            if (user != null) {
                SdkPreference.set("key_login_type", user.accountType);
            }
        }

        finishActivity();
        Login.singleton().postLogin(response);
    }

    private void verifyIfNeed(final String url, final AlResult<OauthModel> oauthResult) {
        final OauthModel oauth = oauthResult.data();
        // needVerify is true for codes 101, 103 and 104.
        if (oauth.needVerify()) {
            // With no valid activity the verify dialog cannot be shown, so the unverified oauth
            // result is wrapped and posted as is.
            if (!AlChecker.isActivityValid(getActivity())) {
                onLoginFinished(new AlResult<OauthModel>(oauthResult));
                return;
            }

            new Verify().doVerify(getActivity(), oauth.verifyModel, "",
                                  new AlListener<RetValue>() {
                                      @Override
                                      public void onFinished(AlResult<RetValue> verifyResult) {
                                          if (verifyResult.success()) {
                                              // Verification has been passed,
                                              // continue step 2 of authing.
                                              callbackUse(url, verifyResult.data());
                                          } else {
                                              // Verification has been canceled,
                                              // we'll step back trying to reload webview.
                                              if (Res.getString(R.string.m4399_ope_verify_cancelled)
                                                     .equals(verifyResult.message())) {
                                                  // Cancellation is recognised only by comparing the
                                                  // message with the localized cancel string; the
                                                  // login page is reloaded and the dialog dismissed,
                                                  // and no result is posted, so the user can retry.
                                                  loadLoginUrl();
                                                  mProgress.dismiss();
                                              } else {
                                                  // Any other verification failure ends the login with
                                                  // that result, converted to the OauthModel result
                                                  // type.
                                                  onLoginFinished(new AlResult<>(verifyResult));
                                              }
                                          }
                                      }
                                  });
        } else {
            // Quick login is disabled after the result has been posted, on this no-verification
            // path only.
            onLoginFinished(oauthResult);
            Login.singleton().disableQuickLogin();
        }
    }

    @SuppressWarnings("unused")
    public class WechatSupport {
        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return AlChecker.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return AlChecker.isGameBoxInstalled();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // The result of the game-box flow comes back through onActivityResult, which forwards
            // it to the same handler.
            mHandler.startGameBoxOauth(LoginWebFragment.this, mAction);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            UrlProjection projection =
                    WebkitDownloader.getProjection(url, "com.m4399.gamecenter");
            // Returns the raw download status for the page script to interpret.
            return projection.status();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (AlChecker.isActivityValid(getActivity())) {
                // Posted to the UI thread because JavaScript interface calls arrive on a
                // background thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebkitDownloader downloader = new WebkitDownloader();
                        //noinspection ConstantConditions
                        downloader.startDownload(OperateProvider.get().config().gamebox
                                                         .apkDownloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }
    }

    /**
     * Treats every download from the page as the game-box package: downloadImpl looks up that
     * package's status, and startDownload pins the package name.
     */
    private static class GameBoxDownloader extends WebkitDownloader {
        @Override
        protected void downloadImpl(UrlProjection projection) {
            UrlProjection gamebox =
                    WebkitDownloader.getProjection(projection.url(), "com.m4399.gamecenter");
            int message;
            // FAILED or PAUSED restart the download and toast pending; RUNNING only toasts;
            // SUCCESSFUL installs if the file exists; PENDING and any unknown status restart the
            // download.
            switch (gamebox.status()) {
                // A status of 0 returns without a toast or a download.
                case 0:
                    AlLog.v("game box already download and use it");
                    return;
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_PAUSED:
                    projection.download();
                    message = R.string.m4399_download_toast_pending;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    message = R.string.m4399_download_toast_running;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // A successful record can outlive its file, so existence is checked first; a
                    // missing file is re-downloaded and this returns early after its own toast.
                    if (new File(projection.filepath()).exists()) {
                        // The success toast is shown when install returns true, otherwise the
                        // open-file toast.
                        message = App.install(projection.filepath())
                                ? R.string.m4399_download_toast_success
                                : R.string.m4399_download_toast_open_file;
                    } else {
                        ActivityExt.toast(R.string.m4399_download_toast_pending);
                        projection.download();
                        return;
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                default:
                    // Handle the status that we don't expect. Just redownload.
                    projection.download();
                    message = R.string.m4399_download_toast_pending;
                    break;
            }
            ActivityExt.toast(message);
        }

        @Override
        public void startDownload(String url) {
            // This overload pins the package name, so every URL is tracked under the game-box
            // package.
            super.startDownload(url, "com.m4399.gamecenter");
        }
    }

}
