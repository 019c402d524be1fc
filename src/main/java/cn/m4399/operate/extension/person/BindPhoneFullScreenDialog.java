/*
 * Full-screen, cancelable variant of the phone-binding page. It has the same constants, code field
 * and bridge as the dialog version, but no account-state check on open.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneFullScreenDialog extends HtmlFullScreenDialog {
    public static final int STATE_BOUND_SUCCESS = 1;
    public static final int STATE_BOUND_SUCCESS_CLOSE = 2;
    /**
     * Stays -2 until the page reports a code.
     */
    public int code = -2;

    public BindPhoneFullScreenDialog(Activity at, String url) {
        super(at, url, 2, new AbsDialog.Builder()
                .cancelable(true)
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .layout(R.layout.m4399_ope_support_fragment_html)
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    /**
     * Stores the code and closes; result only stores it, so the last call before dismissal decides
     * the value.
     */
    @JavascriptInterface
    public void onResult(int code, String message) {
        this.code = code;
        dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Registered after base setup under the name bindPhoneCallback, the same as the dialog
        // version.
        mWebView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    public void result(int code, String msg) {
        this.code = code;
    }
}
