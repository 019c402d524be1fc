/*
 * Shows a privacy agreement page in a WebView inside a layout chosen by the login UI model. The
 * intent may carry a title and an entry URL; without an entry URL a URL from string resources is
 * loaded. A progress bar tracks loading, and the WebView stays invisible while each page loads. On
 * destroy the WebView's history, form data and cache are cleared along with all cookies, and the
 * closing animation also comes from the UI model.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.main.LoginContext;

public class CuPrivacyContentActivity extends FragmentActivity {

    /**
     * Intent extra keys read by initView: the title text and the URL to load.
     */
    public static final String KEY_TITLE = "UcPrivacyContentActivity.KEY_TITLE";
    public static final String KEY_ENTRY = "UcPrivacyContentActivity.KEY_ENTRY";

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        // 设置标题
        TextView titleTv = (TextView) findViewById(R.id.ct_account_webview_title);
        // Without the extra, the title set in the layout is kept.
        if (getIntent() != null && getIntent().getStringExtra(KEY_TITLE) != null) {
            titleTv.setText(getIntent().getStringExtra(KEY_TITLE));
        }

        // The return view acts like the system back key, so finish and its model-chosen animation
        // apply.
        setAction(R.id.ct_account_webview_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final WebView webView = (WebView) findViewById(R.id.ct_account_webview);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                final ProgressBar hpb = (ProgressBar) findViewById(R.id.ct_account_progressbar_gradient);
                // At 100 the bar fills and hides 400 ms later; any lower value shows it again, so
                // each new load brings it back.
                if (newProgress == 100) {
                    hpb.setProgress(newProgress);
                    hpb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hpb.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    hpb.setVisibility(View.VISIBLE);
                    hpb.setProgress(newProgress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                // 加载过程中先隐藏
                webView.setVisibility(View.INVISIBLE);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Local file URLs are blocked while content provider URLs stay allowed.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        // 支持数据缓存
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // setMixedContentMode exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 设置加载url
        webView.loadUrl(getIntent() != null && getIntent().getStringExtra(KEY_ENTRY) != null ? getIntent().getStringExtra(KEY_ENTRY) : getString(R.string.m4399_login_privacy_protocol_unicom));
    }

    /**
     * Sets clickable and focusable as well, so views that are not clickable by default still
     * receive the click.
     */
    private void setAction(int clickableId, View.OnClickListener listener) {
        View clickable = findViewById(clickableId);
        clickable.setClickable(true);
        clickable.setFocusable(true);
        clickable.setOnClickListener(listener);
    }

    private LoginUiModel uiModel() {
        // Casts the current login implementation to CuLoginImpl; onCreate and finish both depend
        // on this cast succeeding.
        return ((CuLoginImpl) LoginContext.get().loginImpl()).uiModel();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the model's finish animations replace the default
        // transition.
        overridePendingTransition(uiModel().finishEnterAnimation(), uiModel().finishExitAnimation());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model's layout must contain the title, return, WebView and progress bar ids that
        // initView looks up.
        setContentView(uiModel().privacyContentActivityLayout());

        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清理缓存
        WebView webView = (WebView) findViewById(R.id.ct_account_webview);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        // CookieManager is process-wide, so this clears every cookie the app's WebViews hold, not
        // just this page's.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
