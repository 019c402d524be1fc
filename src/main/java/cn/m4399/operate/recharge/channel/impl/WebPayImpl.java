/*
 * Pays through a web page shown in a full-screen dialog titled with the channel's short name. The
 * dialog's URL interceptors end the payment: a pay_info_display page counts as a failure, and an
 * ac=display page runs inquiryStatus to get the real outcome. Back presses and the navigation back
 * button both open a confirm prompt, and confirming ends the payment as cancelled with code 1.
 * Every ending calls the abstract onFinished, which do3rdPay implements to pass the decorated
 * result to the caller's callback.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

/**
 * Specific for web(browser based) pay.
 */
class WebPayImpl extends AbsPayImpl {
    @Override
    protected void do3rdPay(FragmentActivity cx, JSONObject resp, AlListener<PayStatus> callback) {
        String shortName = order().channel().shortName;
        new WebPayDialog(cx, shortName, resp.optString("url")) {
            @Override
            void onFinished(AlResult<Void> result) {
                callback.onFinished(decorResult(result));
            }
        }.show();
    }

    abstract class WebPayDialog extends HtmlFullScreenDialog {
        public WebPayDialog(Activity cx, String title, String pageUrl) {
            // The dialog title is the channel short name passed in by do3rdPay.
            super(cx, pageUrl, new AbsDialog.Builder().title(title));
        }

        @Override
        public void onBackPressed() {
            quit();
        }

        @Override
        protected void onNavigationBack() {
            quit();
        }

        @Override
        protected UrlInterceptor[] newInterceptors() {
            // The local status is set to 2 when the interceptors are created, before any page
            // result is known.
            updateSQLStatus(2);
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // On failure the callback receives the result before the WebView is
                            // destroyed and the dialog dismissed.
                            onFinished(new AlResult<Void>(3,
                                    false, R.string.m4399_ope_pay_impl_web_pay_failed));
                            mWebView.destruct();
                            dismiss();
                            return true;
                        }
                    },
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            return url.contains("ac=display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // The final result comes from inquiryStatus, and the dialog stays open
                            // until its listener fires.
                            inquiryStatus(new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    WebPayDialog.this.onFinished(result);
                                    mWebView.destruct();
                                    dismiss();
                                }
                            });
                            return true;
                        }
                    },
            };
        }

        private void quit() {
            // The negative button carries the confirm label and ends the payment as cancelled. The
            // positive button carries the cancel label and only closes this prompt, leaving the
            // payment page open. The prompt is cancelable, so it can also be dismissed without
            // choosing either button.
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                    .title(R.string.m4399_ope_pay_impl_web_retain_title)
                    .negativeButton(R.string.m4399_action_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    onFinished(new AlResult<Void>(1,
                                            false, R.string.m4399_ope_pay_status_cancelled_details));
                                    WebPayDialog.this.dismiss();
                                }
                            }).positiveButton(R.string.m4399_action_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).cancelable(true),
                    R.string.m4399_ope_pay_impl_web_retain_message)
                    .show();
        }

        /**
         * Called on each finishing path before the dialog is dismissed; the subclass in do3rdPay
         * forwards the result through decorResult.
         */
        abstract void onFinished(AlResult<Void> result);
    }
}
