package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * The Dialog being implemented by a web view.
 *
 */
public class HtmlDialog extends AbsDialog implements UrlErrorHandler {
    protected AlWebView mWebView;
    protected View mViewError;
    protected final String mEntryUrl;
    private final int mNavigationStyle;
    private Navigation mNavigation;

    public HtmlDialog(Activity context, String entryUrl, int navigationStyle, Builder params) {
        super(context, params);
        mEntryUrl = entryUrl;
        mNavigationStyle = navigationStyle;
    }

    @Override
    protected void applyParams() {
        applyWidth();
    }

    /**
     * Styles other than OUTSIDE and INSIDE, such as NONE, get a Dummy whose button actions do
     * nothing, and the title goes to the dialog itself. If both titleText and titleRes are set,
     * the resource is applied last and wins.
     */
    private Navigation newNavigation() {
        boolean inside = (mNavigationStyle == Navigation.NAVIGATION_OUTSIDE
                || mNavigationStyle == Navigation.NAVIGATION_INSIDE);
        if (!inside) {
            if (mParameter.titleText != null) {
                setTitle(mParameter.titleText);
            }
            if (mParameter.titleRes > 0) {
                setTitle(mParameter.titleRes);
            }
            return new Navigation.Dummy(getContext());
        }

        // Inflate navigation layout
        final int stubId = mNavigationStyle == Navigation.NAVIGATION_INSIDE
                ? R.id.m4399_webview_stub_inside_nav : R.id.m4399_webview_stub_outside_nav;
        ((ViewStub) findViewById(stubId)).inflate();

        // findViewById on a view matches the view itself, so passing the bar here lets Navigation
        // find it.
        Navigation navigation = new Navigation(findViewById(R.id.m4399_navigation_bar));

        // Only show default title if outside style.
        if (mNavigationStyle == Navigation.NAVIGATION_OUTSIDE) {
            if (mParameter.titleText != null) {
                navigation.title(mParameter.titleText);
            }
            if (mParameter.titleRes > 0) {
                navigation.title(mParameter.titleRes);
            }
        }
        return navigation;
    }

    @Override
    protected void onViewCreated() {
        mNavigation = newNavigation();
        mWebView = (AlWebView) findViewById(R.id.m4399_webview_parent);
        mWebView.setWebViewClient(new AlWebClient(getContext(), mWebView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Decided again on every finished page. With history, back steps the WebView and
                // close dismisses. Otherwise the back button dismisses.
                if (mWebView.allowGoBack(url)) {
                    // Render the back button & close button on navigation bar after loading page.
                    mNavigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWebView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavigationBack();
                        }
                    });
                } else {
                    onCannotGoBack();
                }

                super.onPageFinished(view, url);
            }
        });
        // Loaded after the client is set, so the first page's callbacks reach it.
        mWebView.loadUrl(mEntryUrl, this, newInterceptors());
    }

    private void onCannotGoBack() {
        // Render a button to close the dialog if the WebView cannot go back.
        mNavigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack();
            }
        });
    }

    /**
     * Other interceptors need to be added.
     *
     * @return The array of url interceptors.
     */
    protected UrlInterceptor[] newInterceptors() {
        // No extra interceptors by default. Subclasses override this to add theirs.
        return new UrlInterceptor[]{};
    }

    /**
     * Add JavaScript interface to the WebView.
     *
     * @param object The native object as interface.
     * @param name   The name representing the interface in the JavaScript context for
     *               called by JavaScript.
     */
    protected void addJsInterface(Object object, String name) {
        // Looks the view up again, so this works even before onViewCreated has assigned mWebView.
        mWebView = (AlWebView) findViewById(R.id.m4399_webview_parent);
        mWebView.addJsInterface(object, name);
    }

    @Override
    public void onUrlError(String url, String description) {
        // Make the view showing a soft 'NETWORK ERROR' if load abnormal.
        if (mViewError == null) {
            // A ViewStub inflates only once, so the inflated view is kept and reused on later
            // errors.
            mViewError = ((ViewStub) findViewById(R.id.m4399_webview_stub_error_view)).inflate();
        }

        mViewError.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        // Can not go back on error url, so just need a button to dismiss the dialog.
        onCannotGoBack();

        // Retry to load url while error.
        mViewError.findViewById(R.id.m4399_webview_error_view_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadUrl();
                    }
                });

        // Go to the settings page of the phone
        mViewError.findViewById(R.id.m4399_webview_error_view_header)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

    }

    protected void reloadUrl() {
        // When a loading exception occurs; click the retry action to reload the page.
        mWebView.setVisibility(View.VISIBLE);
        mViewError.setVisibility(View.GONE);
        // Reloads the entry URL, not the URL that failed.
        mWebView.reloadUrl(mEntryUrl);
    }

    protected void onNavigationBack() {
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once destroyed the WebView cannot load again, so this dialog instance cannot show web
        // content after detaching.
        final WebView webView = (WebView) mWebView.findViewById(R.id.m4399_native_webview);
        if (webView != null) {
            webView.destroy();
        }
    }
}
