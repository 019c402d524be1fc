package cn.m4399.operate.recharge.channel.impl;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Specific for pay through H5 wechat.
 */
class WechatH5Impl extends WechatBase {
    /**
     * Sent as the Referer header of the H5 page request.
     */
    public static final String WECHAT_REFERER = "https://pay.example";

    @Override
    protected void do3rdPay(final FragmentActivity cx,
            JSONObject resp, final AlListener<PayStatus> callback) {
        final String url = resp.optString("url");
        AlLog.v("*********: load wechat h5 url: %s", url);
        final AlWebView webView = new AlWebView(cx);
        // Posts to the main looper, so the timeout runs on the UI thread.
        final Handler uiHandler = new Handler(cx.getMainLooper());
        // Scheme validation requires a timer.
        final Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                AlResult<PayStatus> result = new AlResult<>(3,
                        false, R.string.m4399_ope_pay_impl_wechat_launch_timeout);
                callback.onFinished(decorResult(result));
                dismissProgress();
                webView.stopLoading();
                webView.destruct();
                uiHandler.removeCallbacks(this);
            }
        };
        // 80000 ms is 80 seconds: if neither the scheme interceptor nor the error handler cancels
        // the timer by then, the timeout result is delivered and loading stops.
        uiHandler.postDelayed(uiRunnable, 80000);

        // Request a payload scheme for launch wechat.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", WECHAT_REFERER);
        webView.loadUrl(url, extraHeaders, false, new UrlErrorHandler() {
            @Override
            public void onUrlError(String url, String error) {
                // The timer is cancelled first so the timeout cannot deliver a second result after
                // this one.
                uiHandler.removeCallbacks(uiRunnable);

                new OpeExpReport()
                        .action("pay.third.wechat.request_scheme")
                        .url(url)
                        .errorResponse(error)
                        .statusCode(3)
                        .report();

                AlResult<PayStatus> result = new AlResult<>(3,
                        false, R.string.m4399_ope_pay_impl_wechat_error_miss_protocol);
                callback.onFinished(decorResult(result));
                webView.destruct();
            }
        }, new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                return url.contains(EIGEN_WECHAT_SCHEMA);
            }

            @Override
            public boolean intercept(WebView view, String url) {
                uiHandler.removeCallbacks(uiRunnable);
                // launchWechat reports status 2 when WeChat starts, or code 3 when the activity
                // cannot be started.
                launchWechat(cx, url, callback);
                dismissProgress();
                webView.destruct();
                return true;
            }
        });
    }
}
