/*
 * Hosts a phone-binding web page in a dialog and checks on open that the account is still valid.
 * It stores the result code the page sends through its bindPhoneCallback bridge, so the caller can
 * read it after dismissal.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneDialog extends ViceDialog {
    /**
     * Values a caller can compare with code; the page supplies the actual number.
     */
    public static final int STATE_BOUND_SUCCESS = 1;
    public static final int STATE_BOUND_SUCCESS_CLOSE = 2;
    /**
     * Stays -2 until the page calls onResult or result, so an unchanged value means no report
     * arrived.
     */
    public int code = -2;

    public BindPhoneDialog(Activity at, String title, String url,
            boolean closeable) {
        super(at, url, new AbsDialog.Builder().title(title), closeable);
    }

    /**
     * Records the page's code and closes the dialog; result below records it without closing.
     */
    @JavascriptInterface
    public void onResult(int code, String message) {
        this.code = code;
        dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        CheckState.checkState(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // A valid account leaves the dialog open. Otherwise the dialog closes: codes 606
                // to 609 kick the user out, and any other failure is shown as a toast.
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
        mWebView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    public void result(int code, String msg) {
        this.code = code;
    }
}
