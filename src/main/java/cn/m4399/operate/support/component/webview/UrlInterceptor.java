/*
 * Two-method url hook: test decides whether a url is handled, and intercept handles it in the
 * given WebView and returns a boolean.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the loading of the urls it accepts.
 */
public interface UrlInterceptor {
    boolean test(String url);

    boolean intercept(WebView view, String url);
}
