/*
 * Hosts a coupon web page in an HtmlDialog and leaves the vice-dialog layout and the close
 * handling to UserCenterNewHandler. show() applies the layout with the stored close visibility and
 * registers a "vice" receiver for this dialog. dismiss() unregisters that receiver. Subclasses
 * call super.onViewCreated() first, then add their js interfaces and a ViceWebChromeClient.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.webkit.WebView;

import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A coupon page in a side dialog laid out like the user center's vice dialog. It closes on the
 * vice close broadcast, and its close button shows only after setCloseVisibility(true).
 */
public class CouponBaseDialog extends HtmlDialog {
    private boolean mCloseVisibility;
    private BroadcastReceiver mReceiver;

    public CouponBaseDialog(Activity activity, String url, int navigationStyle, AbsDialog.Builder builder) {
        super(activity, url, navigationStyle, builder);
        // getOwnerActivity() is used by show(), by dismiss() and by the subclasses' js interfaces,
        // so the owner is set here at construction.
        setOwnerActivity(activity);
    }

    /**
     * Takes effect when the dialog is shown, so call it before show() or from onViewCreated().
     */
    public void setCloseVisibility(boolean visible) {
        mCloseVisibility = visible;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        mWebView.setTranslate();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), so the window exists when the handler lays it out;
        // mCloseVisibility is read at this point.
        UserCenterNewHandler.viceHandle(this, mCloseVisibility);
        // A receiver is registered on every show, and dismiss() releases it.
        mReceiver = UserCenterNewHandler.registerReceiver(getOwnerActivity(), this, "vice");
    }

    /**
     * The receiver is still null if show() never ran, which unregisterReceiver ignores.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        UserCenterNewHandler.unregisterReceiver(getOwnerActivity(), mReceiver);
        // Cleared, so a second dismiss passes null instead of unregistering the same receiver
        // twice.
        mReceiver = null;
    }

    /**
     * Sends page load progress to UserCenterNewHandler with the owning dialog.
     */
    protected static class ViceWebChromeClient extends AlWebView.BaseWebChromeClient {
        /**
         * The dialog that progress is reported for, passed to UserCenterNewHandler together with
         * each progress value.
         */
        private final Dialog dialog;

        public ViceWebChromeClient(Dialog dialog, AlWebView view) {
            super(view);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            UserCenterNewHandler.onProgressChanged(dialog, newProgress);
        }
    }
}
