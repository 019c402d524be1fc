/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): its privacy web
 * page. It shows the web view layout of AuthPageConfig, loads the url it is started with, puts
 * the title into the title view of the nav bar (AuthViewConfig), follows the load in the progress
 * bar and closes on the return view.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

public class PrivacyWebviewActivity extends Activity {
    static final String EXTRA_URL = "url";
    static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthPageConfig page = CtAuth.getInstance().pageConfig();
        AuthViewConfig view = CtAuth.getInstance().viewConfig();
        setContentView(page.webviewLayoutId);

        View nav = findViewById(view.webNavId);
        TextView title = nav != null ? (TextView) nav.findViewById(view.webTitleId) : null;
        if (title != null) {
            title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        }
        View back = findViewById(page.webReturnId);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        final ProgressBar progress = findViewById(page.webProgressId);
        WebView web = findViewById(page.webViewId);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progress != null) {
                    progress.setProgress(newProgress);
                    progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
        web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
