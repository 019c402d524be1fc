/*
 * Callback that receives the url that failed and a text describing the error.
 */
package cn.m4399.operate.support.component.webview;

/**
 * Told when a url fails to load.
 */
public interface UrlErrorHandler {
    void onUrlError(String url, String error);
}
