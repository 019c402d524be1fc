package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

/**
 * Receive message from WebView.
 */
public class AlWebClient extends WebViewClient {
    /**
     * Page-load timeout of 30 seconds.
     */
    private static final long TIMEOUT_LOADING_DEFAULT = 30 * 1000;
    private AlWebView mWebView;
    /**
     * When true, the listed net:: descriptions on API 23+ are dropped without notifying the error
     * handler or reporting.
     */
    boolean mIgnoreReceivedError = true;
    private UrlInterceptor[] mInterceptors;
    /**
     * Once an interceptor returns true, tryMoreUrl skips all interceptors until addUrlInterceptor
     * is called again.
     */
    private boolean mInterceptorConsumed;
    private TimeoutWatcher mTimeoutWatcher;
    private Context mContext;
    private String mLoadingUrl;

    protected AlWebClient(Context context, AlWebView webView) {
        mWebView = webView;
        mContext = context;
        mTimeoutWatcher = new TimeoutWatcher();
    }

    /**
     * With no valid network, the result is always the no-connection message. Otherwise the
     * description is matched case-insensitively, first for INTERNET_DISCONNECTED and then for
     * TIMED_OUT, and anything else gets the general message.
     */
    private String interpretError(String description) {
        return Res.getString(
                AlChecker.isNetworkValid()
                        ? (description.toUpperCase().contains("INTERNET_DISCONNECTED") ? R.string.m4399_network_error_no_connection
                        : (description.toUpperCase().contains("TIMED_OUT") ? R.string.m4399_network_error_timeout
                        : R.string.m4399_network_error_normal))
                        : R.string.m4399_network_error_no_connection);
    }

    private boolean tryApkUrl(WebView view, String url) {
        // The suffix check is case-sensitive, so a URL with a query after ".apk" does not match.
        if (url.endsWith(".apk")) {
            view.stopLoading();
            WebkitDownloader downloadHandler = mWebView.mDownloadListener;
            // Falls back to a fresh downloader when the view has none.
            if (downloadHandler == null) {
                downloadHandler = new WebkitDownloader();
            }
            downloadHandler.startDownload(url);
            return true;
        }
        return false;
    }

    private boolean tryMailScheme(String url) {
        // split drops trailing empty parts, so a bare "mailto:" has length 1 and is not taken. A
        // taken URL returns true even when no activity handles it; a toast is shown instead.
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

            if (!ActivityExt.start(intent)) {
                ActivityExt.toast(R.string.m4399_webview_unsupported_scheme);
            }
            return true;
        }
        return false;
    }

    /**
     * The first interceptor whose test passes wins. It stops the load and discards the timeout
     * watcher, so later pages get no timeout. The result is true whatever intercept returns.
     */
    private boolean tryMoreUrl(WebView view, String url) {
        if (mInterceptors != null && mInterceptors.length > 0 && !mInterceptorConsumed) {
            for (UrlInterceptor interceptor : mInterceptors) {
                if (interceptor == null || !interceptor.test(url)) {
                    continue;
                }

                view.stopLoading();
                if (mTimeoutWatcher != null) {
                    mTimeoutWatcher.removeWatched();
                    mTimeoutWatcher = null;
                }
                mInterceptorConsumed = interceptor.intercept(view, url);
                return true;
            }
        }
        return false;
    }

    private boolean trySmsScheme(String url) {
        // Only the text between the first and second colon is used. For example, "sms:123:x"
        // becomes "smsto:123".
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String mobile = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + mobile));
            // Returns false when no activity starts, letting the WebView handle the URL.
            return ActivityExt.start(intent);
        }
        return false;
    }

    private boolean tryTelScheme(String url) {
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            return ActivityExt.start(intent);
        }
        return false;
    }

    /**
     * Replaces any previous set and re-arms interception.
     */
    void addUrlInterceptor(UrlInterceptor... interceptors) {
        mInterceptors = interceptors;
        mInterceptorConsumed = false;
    }

    /**
     * Callbacks that read mWebView must not arrive after this.
     */
    void destruct() {
        mInterceptors = null;
        if (mTimeoutWatcher != null) {
            mTimeoutWatcher.removeWatched();
            mTimeoutWatcher = null;
        }
        mWebView = null;
        mContext = null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlLog.v("++++++  onPageFinished: %s", url);
        // Re-enable image loading if it was turned off.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        if (mTimeoutWatcher != null) {
            // Blanking the watched url makes a pending timeout run do nothing, without removing
            // it.
            mTimeoutWatcher.watchedUrl = "";
        }
        view.requestFocus();

        // Clear the history once the entry url has finished loading.
        if (url.equals(mWebView.mEntryUrl)) {
            view.clearHistory();
        }
    }

    /**
     * Notify the host application that a page has started loading. This method is called once for
     * each main frame load so a page with iframes or framesets will call onPageStarted one time for
     * the main frame. This also means that onPageStarted will not be called when the contents of an
     * embedded frame changes, i.e. clicking a link whose target is an iframe.
     *
     * @param view      The WebView that is initiating the callback.
     * @param url       The url to be loaded.
     * @param favicon   The favicon for this page if it already exists in the database.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlLog.v(">>>>>>  onPageStarted : %s", url);
        // The latest main-frame url; a timeout fires only while it still equals the watched url.
        mLoadingUrl = url;
        if (tryMoreUrl(view, url)) {
            return;
        }

        // Every page start restarts the 30-second timer for the new url.
        if (mTimeoutWatcher != null) {
            mTimeoutWatcher.replaceWatched(url);
        }
    }

    /**
     * Report an error to the host application. These errors are unrecoverable (i.e. the main
     * resource is unavailable). The errorCode parameter corresponds to one of the ERROR_* constants.
     * @param view The WebView that is initiating the callback.
     * @param errorCode The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl The url that failed to load.
     *
     * @deprecated Use
     *             {@link #onReceivedError(WebView, WebResourceRequest, WebResourceError)}
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The version checks split handling between the two overloads, so each error is handled by
        // exactly one of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AlLog.v("=====-  onReceivedError: %s, %s, %d", description,
                    failingUrl,
                    errorCode);
            if (tryMoreUrl(view, failingUrl)) {
                return;
            }

            // On this path, reporting comes before the handler is notified, and no descriptions
            // are ignored.
            NetworkContext.recovery().reportWebView(failingUrl, errorCode);
            if (mWebView.mErrorHandler != null) {
                // Replace the failed page with a blank one.
                view.loadUrl("about:blank");
                mWebView.mErrorHandler.onUrlError(failingUrl, interpretError(description));
            }
        }
    }

    /**
     * Report an error to the host application. These errors are unrecoverable (i.e. the main
     * resource is unavailable). The errorCode parameter corresponds to one of the ERROR_* constants.
     * @param view The WebView that is initiating the callback.
     * @param request The originating request.
     * @param error Information about the error occured.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // On API 23+ errors from any resource arrive here; only main-frame errors reach the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String failingUrl = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errorCode = error.getErrorCode();
            AlLog.v("======  onReceivedError: %s, %s, %d", description,
                    failingUrl,
                    errorCode);
            if (tryMoreUrl(view, failingUrl)) {
                return;
            }

            // Exact, case-sensitive matches on the description.
            if (mIgnoreReceivedError && (description.equals("net::ERR_FAILED")
                    || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED")
                    || description.equals("net::ERR_UNKNOWN_URL_SCHEME")
            )) {
                return;
            }

            if (request.isForMainFrame() && mWebView.mErrorHandler != null) {
                // Replace the failed page with a blank one.
                view.loadUrl("about:blank");
                mWebView.mErrorHandler.onUrlError(failingUrl, interpretError(description));
            }

            NetworkContext.recovery().reportWebView(failingUrl, errorCode);
        }
    }

    /**
     * Notify the host application that an HTTP error has been received from the server while
     * loading a resource. HTTP errors have status codes >= 400. This callback will be called
     * for any resource (iframe, image, etc), not just for the main page. Thus, it is recommended to
     * perform minimum required work in this callback.
     * @param view The WebView that is initiating the callback.
     * @param request The originating request.
     * @param errorResponse Information about the error occured.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Errors for any resource are only logged and reported here; super is always called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String failingUrl = request.getUrl().toString();
            int statusCode = errorResponse.getStatusCode();
            AlLog.v("======  onReceivedHttpError: %s, %s, %s",
                    failingUrl,
                    request.getRequestHeaders(),
                    statusCode);
            NetworkContext.recovery().reportHttp(failingUrl, statusCode);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * Give the host application a chance to process the HTTPS request error.
     * @param view    The WebView that is initiating the callback.
     * @param handler An SslErrorHandler object that will handle the user's response.
     * @param error   The SSL error object.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlLog.v("======  onReceivedSslError: %s", error);
        // Delegating to super keeps the platform default, which cancels the request.
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be
     * loaded in the current WebView.
     * @param view    The WebView that is initiating the callback.
     * @param request The url to be loaded.
     * @return True if the host application wants to override the WebView loading the URL, otherwise
     *         return false to let the WebView load the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            AlLog.v("++++++  shouldOverrideUrlLoading: %s", url);
            // Order matters: interceptors see only URLs not already taken by sms, tel, mailto or
            // apk handling. The first true result stops the chain.
            return trySmsScheme(url)
                    || tryTelScheme(url)
                    || tryMailScheme(url)
                    || tryApkUrl(view, url)
                    || tryMoreUrl(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be
     * loaded in the current WebView.
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @return True if the host application wants to override the WebView loading the URL, otherwise
     *         return false to let the WebView load the URL.
     * @deprecated Use {@link #shouldOverrideUrlLoading(WebView, WebResourceRequest)}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlLog.v("******  shouldOverrideUrlLoading: %s", url);
        // Same chain as the request-based overload.
        return trySmsScheme(url)
                || tryTelScheme(url)
                || tryMailScheme(url)
                || tryApkUrl(view, url)
                || tryMoreUrl(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Posts itself on the main looper, so at most one timeout check is pending at a time.
     */
    private class TimeoutWatcher implements Runnable {
        private String watchedUrl;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        void removeWatched() {
            watchedUrl = "";
            // Clears everything posted on this handler, which only this watcher uses.
            mHandler.removeCallbacksAndMessages(null);
        }

        void replaceWatched(String url) {
            mHandler.removeCallbacks(mTimeoutWatcher);
            mTimeoutWatcher.watchedUrl = url;
            mHandler.postDelayed(mTimeoutWatcher, TIMEOUT_LOADING_DEFAULT);
        }

        @Override
        public void run() {
            // Check the page status as per watched url.
            if (!TextUtils.isEmpty(watchedUrl) && watchedUrl.equals(mLoadingUrl)) {
                if (mWebView.mErrorHandler != null) {
                    mWebView.stopLoading();
                    mWebView.mErrorHandler.onUrlError(watchedUrl,
                            Res.getString(R.string.m4399_network_error_timeout));
                }
            }
        }
    }
}
