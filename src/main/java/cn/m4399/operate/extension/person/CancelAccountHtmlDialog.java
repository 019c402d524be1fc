/*
 * Shows the account-cancellation web page in a dialog. Its AppBridge lets the page close itself or
 * the whole user center, read the stored login type, and log the user out. On open it runs the
 * same account-state check as the other dialogs and closes when the account is no longer valid.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

public class CancelAccountHtmlDialog extends ViceDialog {
    public CancelAccountHtmlDialog(Activity at, String title, String url,
            boolean closeable) {
        super(at, url, new AbsDialog.Builder().title(title), closeable);
    }

    @JavascriptInterface
    public void finish(boolean isBack) {
        if (isBack) {
            UserCenterNewHandler.dismissAll(OperateProvider.get().gameActivity());
        } else {
            dismiss();
        }
    }

    @JavascriptInterface
    public String getLoginType() {
        // Uses the same preference key and default as CheckState's source field, so the page and
        // the server check see the same login type.
        return SdkPreference.get("key_login_type", "4399");
    }

    @JavascriptInterface
    public void logout() {
        // Bridge calls arrive on a WebView worker thread, so logout and UI teardown are posted to
        // the owning activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiAccount.logout(true);
                UserCenterUiHandler.dismissAll(OperateProvider.get().gameActivity());
            }
        });
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        CheckState.checkState(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // A valid account keeps the dialog. Otherwise it closes, and codes 606 to 609 lead
                // to kickOut while other codes only toast.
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

        mWebView.addJsInterface(this, "AppBridge");
    }
}
