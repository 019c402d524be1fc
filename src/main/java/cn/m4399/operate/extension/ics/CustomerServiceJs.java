/*
 * Exposes methods that page JavaScript in a WebView can call, covering customer-service actions.
 * `@JavascriptInterface` methods run on a WebView background thread. Calls that touch the UI
 * therefore only build a `Message` with a numeric code and post it to a handler on the main
 * looper. Codes 0 to 4 map to: show the keyboard on the question box, open the feedback page,
 * close all user-center UI and the activity, open a full-screen page, and open the dialer. Calls
 * that only read or report data run directly on the calling thread: device info, URL lookup,
 * domain status and event forwarding.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.FeedbackUrlProvider.FeedbackEntity;
import cn.m4399.operate.extension.index.ReportViolationUrl;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.NetworkContext;

/**
 * JavaScript API
 */
public class CustomerServiceJs {
    /**
     * Both references are fixed at construction; the handler drops every message if either is
     * null.
     */
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;
    /**
     * Holds the most recently posted message; each JavaScript action replaces it with a new
     * instance before sending.
     */
    private Message message;

    /**
     * Runs on the main looper so view and activity calls happen on the UI thread. Codes other than
     * 0 to 4 are ignored. Codes 3 and 4 carry their string argument in `msg.obj`.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both are required even for codes that never use the EditText, so a null EditText
            // also disables navigation, dialing and closing.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            int what = msg.what;

            if (what == 0) {
                showSoftInputFromWindow();
            } else if (what == 1) {
                showFeedbackFullScreenDialog();
            } else if (what == 2) {
                Activity activity = fragmentActivity;
                // Dismisses the user-center UI tied to the activity before finishing it, while the
                // activity is still alive.
                UserCenterUiHandler.dismissAll(activity);
                activity.finish();
            } else if (what == 3) {
                // Code 3 comes from `startPage`; `obj` is the page URL, opened full screen inside
                // `OperateActivity`.
                HtmlFragment.Creator()
                        .clazz(HtmlFullScreenFragment.class)
                        .url((String) msg.obj)
                        .start(fragmentActivity, OperateActivity.class);
            } else if (what == 4) {
                // `ACTION_DIAL` only opens the dialer with the number filled in; it does not place
                // the call. A null phone becomes the text "tel:null".
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(intent);
            }
        }
    };

    public CustomerServiceJs(FragmentActivity activity, EditText edt) {
        this.fragmentActivity = activity;
        this.edtQuestion = edt;
    }

    /**
     * Fetches the complaint-add page address, then opens it in `FeedbackFragment` with an
     * `sdk_version=<version>` parameter merged in by `ReportViolationUrl.handle`. On a failed
     * request the provider shows a toast, and this listener is never called.
     */
    private void showFeedbackFullScreenDialog() {
        FeedbackUrlProvider.request(fragmentActivity,
                FeedbackUrlProvider.TYPE_CMP_ADD,
                new AlListener<FeedbackEntity>() {
                    @Override
                    public void onFinished(AlResult<FeedbackEntity> result) {
                        FeedbackEntity data = result.data();
                        HtmlFragment.Creator()
                                .clazz(FeedbackFragment.class)
                                .title(data.title)
                                .url(ReportViolationUrl.handle(data.url,
                                        "sdk_version=" + OperateProvider.version()))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    /**
     * 返回游戏
     */
    @JavascriptInterface
    public void backToGame() {
        // Code 2 closes all user-center UI and finishes the host activity.
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        // Returns the raw device string straight to the page, synchronously.
        return OperateProvider.get().devRaw();
    }

    /**
     * 转发事件
     */
    @JavascriptInterface
    public void forwardEvent(int eid, String eventData) {
        // Passes the event id and payload through unchanged.
        EventReport.forward(eid, eventData);
    }

    /**
     * 关闭虚拟键盘输入
     */
    void hideSoftInputFromWindow() {
        // Does nothing without an EditText. After hiding the keyboard it moves the caret back to
        // the start of the text.
        if (edtQuestion == null) {
            return;
        }
        // 隐藏虚拟键盘
        InputMethodManager inputMethodManager =
                (InputMethodManager) edtQuestion.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }

    /**
     * 输入问题
     */
    @JavascriptInterface
    public void inputQuestion() {
        // Code 0 focuses the question box and shows the keyboard on the main thread.
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // The looked-up result from the network recovery context is returned directly to the page.
        return NetworkContext.recovery().lookup(url);
    }

    /*
     * 拨打电话
     */
    @JavascriptInterface
    public void makePhone(String phone) {
        message = new Message();
        message.what = 4;
        // The number travels in `obj` and is read back by handler case 4.
        message.obj = phone;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void reportDomain(String domain, int status) {
        // Hands the domain and its status to the network recovery context.
        NetworkContext.recovery().reportHttp(domain, status);
    }

    /***
     * 开启虚拟键盘输入
     */
    void showSoftInputFromWindow() {
        // Makes the box focusable, takes focus, then puts the caret at the end so typing appends.
        // The keyboard is requested only after focus, because it attaches to the focused view.
        if (edtQuestion == null) {
            return;
        }
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());
        // 显示虚拟键盘
        InputMethodManager inputMethodManager =
                (InputMethodManager) edtQuestion.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * 投诉与建议入口
     */
    @JavascriptInterface
    public void startFeedback() {
        // Code 1 starts the feedback URL request and page.
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * 开启二级页面
     */
    @JavascriptInterface
    public void startPage(String url) {
        message = new Message();
        message.what = 3;
        // The URL travels in `obj` and is read back by handler case 3.
        message.obj = url;
        handler.sendMessage(message);
    }
}
