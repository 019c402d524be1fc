/*
 * Shows a change-password web page in a dialog with its own titled navigation bar. On open it
 * checks account state and closes if the account is invalid. It then installs a web client that,
 * after each page load, runs a script on the page and watches for a success url. A matching url
 * asks the user to confirm, then logs out and closes the user center.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class ChangePasswordDialog extends ViceDialog {
    /**
     * Shown only in the navigation bar; the dialog builder is given no title.
     */
    private final String title;

    public ChangePasswordDialog(Activity at, String url, String title, boolean cancelable) {
        super(at, url, new AbsDialog.Builder(), cancelable);
        this.title = title;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        CheckState.checkState(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // Same handling as the other dialogs: an invalid account closes the dialog, then
                // codes 606 to 609 kick out and other codes toast.
                if (model == null || !model.userValid()) {
                    dismiss();
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        ApiAccount.kickOut(OperateProvider.get().gameActivity(),
                                result.code(), result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        // Installed after the base setup. Its onPageFinished calls super first so the client's
        // normal handling still runs.
        mWebView.setWebViewClient(new AlWebClient(getContext(), mWebView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every finished page, the body HTML is passed to
                // window.TimeoutCheck.checkResponse on the page. The same call supplies an error
                // handler and an interceptor.
                ChangePasswordDialog.this.mWebView.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);", new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String url, String hierachy) {
                        // Keeps the dialog's normal url-error handling, then sends an exception
                        // report with the url, the web view's user agent and the error details.
                        ChangePasswordDialog.super.onUrlError(url, hierachy);
                        new OpeExpReport()
                                .url(url)
                                .userAgent(ChangePasswordDialog.this.mWebView.getUserAgent())
                                .errorResponse(hierachy)
                                .report();
                    }
                }, new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // Example: a url ending in "?result=success" matches; any url without that
                        // substring does not.
                        return url.contains("result=success");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Show the warning dialog before logout
                        new ConfirmDialog(getOwnerActivity(),
                                new AbsDialog.Builder()
                                        .positiveButton(R.string.m4399_ope_confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ApiAccount.logout(true);
                                                UserCenterNewHandler.dismissAll(getOwnerActivity());
                                            }
                                        })
                                        .title(R.string.m4399_ope_uc_change_pwd_warning_msg))
                                .show();
                        return true;
                    }
                });
            }
        });

        // The back action closes only this dialog, not the rest of the user center.
        new Navigation(findViewById(R.id.m4399_ope_id_container))
                .title(title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }
}
