/*
 * Wraps a WebView inflated from a layout inside a RelativeLayout, configures its settings and user
 * agent, and installs an AlWebClient and a BaseWebChromeClient. The loadUrl overloads record the
 * entry URL, error handler and interceptors, which the clients and allowGoBack later read back
 * from this view's package-private fields. The chrome client drives either the bar or the circle
 * progress indicator according to mProgressStyle. It also reports pages whose title contains a
 * configured error title to the handler. On detach, destruct swaps in plain clients and drops the
 * handler, so later callbacks no longer reach this view.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {
    public static final String URL_BLANK = "about:blank";
    /**
     * Only the value of this key string is declared here; the int style is set through
     * setProgressStyle.
     */
    public static final String kEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";
    public static final int PROGRESS_BAR = 0;
    public static final int PROGRESS_CIRCLE = 1;
    private WebView mWebView;
    private AlWebClient mWebClient;
    /**
     * Read by BaseWebChromeClient when a title arrives; it stays null until a loadUrl overload
     * that takes a handler is called, and while it is null no error check runs.
     */
    UrlErrorHandler mErrorHandler;
    /**
     * The URL returned by NetworkContext.recovery().lookup, not the caller's raw URL; allowGoBack
     * and error reports compare against this value.
     */
    String mEntryUrl;
    WebkitDownloader mDownloadListener;
    /**
     * Read by BaseWebChromeClient on every progress change, so a change applies from the next
     * progress callback.
     */
    private int mProgressStyle = PROGRESS_BAR;

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlWebView(Context context) {
        super(context);
        initView(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // Called at the end of initWebView, after mWebView is bound, because every setting is
        // applied to that view.
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // ui setting
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(true);

        // 启用 DOM Storage
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setAllowFileAccess(true);

        int currentapiVersion = Build.VERSION.SDK_INT;

        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {// >=5.0
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 根据版本而定图片加载模式
        ws.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= 19);

        // UserAgent
        appendUserAgent(AlContext.options().userAgent());
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.m4399_ope_support_webview_layout, this);
        initWebView();
    }

    private void initWebView() {
        // The view id must exist in the inflated layout; initView inflates it first, so this
        // lookup finds the child.
        mWebView = (WebView) findViewById(R.id.m4399_native_webview);
        mWebView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled; key-up and other actions return false and pass on to
                // the default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                // Back is consumed only when there is page history and the network check passes;
                // otherwise false lets the host handle back, for example by closing the screen.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && AlChecker.isNetworkValid()) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebClient = new AlWebClient(getContext(), this);
        mWebView.setWebViewClient(mWebClient);
        mWebView.setWebChromeClient(new BaseWebChromeClient(this));
        initSettings();
    }
    
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object obj, String interfaceName) {
        mWebView.addJavascriptInterface(obj, interfaceName);
    }

    public boolean allowGoBack(String targetUrl) {
        // Returns false for a blank page, for the entry URL itself, or when the WebView has no
        // history; e.g. a target equal to mEntryUrl gives false even if history exists.
        return !targetUrl.equals(URL_BLANK) && !targetUrl.equals(mEntryUrl) && mWebView.canGoBack();
    }

    /**
     * An empty or null string changes nothing; otherwise a previous UA "A" and strUA "B" become "A
     * B", and an empty previous UA is replaced by strUA alone.
     */
    public void appendUserAgent(String strUA) {
        if (TextUtils.isEmpty(strUA)) {
            return;
        }
        String previousUA = mWebView.getSettings().getUserAgentString();
        String newUA = TextUtils.isEmpty(previousUA) ? strUA : previousUA + " " + strUA;
        mWebView.getSettings().setUserAgentString(newUA);
    }

    /**
     * 清除历史记录、表单数据、缓存及所有 cookie
     */
    public void clearCookie() {
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies stay accepted after the wipe, so later pages can set new ones.
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    public void destruct() {
        // Plain clients replace this view's own clients so later page callbacks no longer reach
        // mWebClient or the error handler; the WebView itself is not destroyed here.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        if (mWebClient != null) {
            mWebClient.destruct();
            mWebClient = null;
        }
        mErrorHandler = null;
    }

    /**
     * 异步加载 js
     */
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(js, callback);
    }

    public String getEntryUrl() {
        return mEntryUrl;
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public String getUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }

    public void goBack() {
        mWebView.goBack();
    }

    /**
     * 执行js
     *
     * @param method 方法名
     * @param args 方法参数
     */
    public void invokeJsMethod(String method, Object... args) {
        // Example: method "f" with args ("a'b", 3, null) builds
        // javascript:window.f('a\'b',3,undefined); and no args gives javascript:window.f();.
        String url;
        if (args != null && args.length > 0) {
            StringBuilder params = new StringBuilder();
            for (Object param : args) {
                // A null arg becomes the literal undefined; other non-string objects are inserted
                // through their toString form, unquoted.
                Object nonNullArg = (param == null) ? "undefined" : param;
                if (param instanceof String) {
                    // 转义反斜杠和单引号, 使参数只能作为字符串字面量
                    nonNullArg = "'" + ((String) param).replace("\\", "\\\\").replace("'", "\\'") + "'";
                }
                if (params.length() > 0) {
                    params.append(",");
                }
                params.append(nonNullArg);
            }
            url = String.format("javascript:window.%s(%s);", method, params);
        } else {
            url = String.format("javascript:window.%s();", method);
        }
        AlLog.v("invoke js method: %s", url);
        mWebView.loadUrl(url);
    }

    public void loadUrl(String url) {
        // Keeps the current error handler and interceptors, unlike the other overloads.
        mEntryUrl = NetworkContext.recovery().lookup(url);
        mWebView.loadUrl(mEntryUrl);
    }

    public void loadUrl(String entryUrl, UrlErrorHandler errorHandler, UrlInterceptor... intercepts) {
        this.mErrorHandler = errorHandler;
        mWebClient.addUrlInterceptor(intercepts);

        mEntryUrl = NetworkContext.recovery().lookup(entryUrl);
        // Passes an empty header map, so only the WebView's default headers go out.
        mWebView.loadUrl(mEntryUrl, new HashMap<String, String>());
    }

    public void loadUrl(String entryUrl, Map<String, String> headers, UrlErrorHandler errorHandler,
                        UrlInterceptor... intercepts) {
        mEntryUrl = NetworkContext.recovery().lookup(entryUrl);

        this.mErrorHandler = errorHandler;
        mWebClient.addUrlInterceptor(intercepts);

        mWebView.loadUrl(mEntryUrl, headers);
    }

    public void loadUrl(String entryUrl, Map<String, String> headers, boolean received, UrlErrorHandler errorHandler,
            UrlInterceptor... intercepts) {
        mEntryUrl = NetworkContext.recovery().lookup(entryUrl);

        this.mErrorHandler = errorHandler;
        mWebClient.addUrlInterceptor(intercepts);
        // Sets the client's mIgnoreReceivedError flag before loading, so it is already in place
        // for this load's callbacks.
        mWebClient.mIgnoreReceivedError = received;

        mWebView.loadUrl(mEntryUrl, headers);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Tied to detach, so a view that is removed and re-added keeps the plain clients set by
        // destruct.
        destruct();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    /**
     * 重新加载url, 1秒后清除历史记录
     */
    public void reloadUrl(String url) {
        mWebView.loadUrl(url);
        // The clear runs on the WebView's message queue one second later, after the new load has
        // started, so pages before it drop out of back history.
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.clearHistory();
            }
        }, 1000);
    }

    public void setDownloader(WebkitDownloader listener) {
        mWebView.setDownloadListener(listener);
        mDownloadListener = listener;
    }

    public void setMediaPlaybackRequiresUserGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void setProgressStyle(int type) {
        this.mProgressStyle = type;
    }

    public void setTranslate() {
        // A value of 0 is a fully transparent color, letting content behind the WebView show
        // through.
        mWebView.setBackgroundColor(0); // 设置背景色
    }

    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client);
    }

    public void setWebViewClient(AlWebClient client) {
        // Replaces mWebClient, so later loadUrl calls add interceptors and set flags on this
        // client instead.
        mWebClient = client;
        mWebView.setWebViewClient(mWebClient);
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public static class BaseWebChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        /**
         * Loaded lazily on the first title that reaches the check, then reused.
         */
        private String[] mErrorTitle;

        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = Res.resource().getStringArray(R.array.m4399_webview_error_titles);
            }
            return mErrorTitle;
        }

        public BaseWebChromeClient(AlWebView alWebView) {
            this.mAlWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int process) {
            final SmoothProgressBar pb = (SmoothProgressBar) mAlWebView.findViewById(R.id.m4399_smooth_progress_bar);
            // Circle mode hides the bar and shows the circle only when it is still hidden and
            // loading is below 100; at 100 it stops the animation and removes the circle. Bar mode
            // passes the raw 0–100 value to the bar.
            if (mAlWebView.mProgressStyle == PROGRESS_CIRCLE) {
                pb.setVisibility(GONE);
                final ImageView circleView = (ImageView) mAlWebView.findViewById(R.id.m4399_id_iv_cpb);
                if (circleView != null) {
                    if (process < 100 && circleView.getVisibility() == GONE) {
                        circleView.setVisibility(VISIBLE);
                        CircleProgressController.apply(circleView, Res.getColor(R.color.m4399_color_progress), 0);
                    } else if (process == 100) {
                        CircleProgressController.stop(circleView);
                        view.removeView(circleView);
                    }
                }
            } else {
                pb.changeProgress(process, true);
            }
            super.onProgressChanged(view, process);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            AlLog.v("onReceivedTitle: %s, %s", title, mAlWebView.mEntryUrl);
            UrlErrorHandler errorHandler = mAlWebView.mErrorHandler;
            if (errorHandler == null || title == null) {
                return;
            }

            // Each configured error title is tested as a substring, so a title like "... error
            // ..." matches an error entry "error"; on a match the page is replaced with
            // about:blank and the handler gets the entry URL and title.
            for (String error : errorTitles()) {
                if (title.contains(error)) {
                    // 正在加载网络错误页面
                    view.loadUrl(URL_BLANK);
                    errorHandler.onUrlError(mAlWebView.mEntryUrl, title);
                }
            }
        }
    }
}
