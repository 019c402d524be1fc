/*
 * Shows a web page in a dialog and gives the page a native bridge named "opeNativeApi" that
 * forwards events, runs actions and reports request results. The constructor fixes the theme,
 * layout, width, title and cancelability. onViewCreated then adds the bridge and, only for
 * cancelable dialogs, wires the close icon. The owner activity set in the constructor is what the
 * bridge and its UI-thread posts depend on.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.network.NetworkContext;

import org.json.JSONException;

class MaintainDialog extends HtmlDialog {
    /**
     * Kept alongside the builder flag so onViewCreated can decide whether to show and wire the
     * close icon.
     */
    private final boolean mCancelable;

    MaintainDialog(Activity activity, String link, String title, boolean cancelable) {
        super(activity, link, 2,
                new AbsDialog.Builder().theme(R.style.m4399_Theme_Dialog_Base)
                        .layout(R.layout.m4399_ope_maintain_dialog)
                        .width(R.dimen.m4399_dialog_width_medium)
                        .title(title)
                        .cancelable(cancelable));
        mCancelable = cancelable;
        // onViewCreated reads getOwnerActivity() both for the bridge and for runOnUiThread, so the
        // owner must be set before the view is created.
        setOwnerActivity(activity);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        mWebView.addJsInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(), mWebView, this, "",
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> ret) {
                            }
                        }) {
                    @JavascriptInterface
                    @Override
                    public void forwardEvent(int event, String params) {
                        EventReport.forward(event, params);
                    }

                    @JavascriptInterface
                    @Override
                    public void performAction(final String action) throws JSONException {
                        // JavaScript bridge methods are called on a WebView background thread, so
                        // window flag changes are posted to the UI thread rather than made here.
                        getOwnerActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drop the dim while the action runs; it is restored a second later
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        });
                        super.performAction(action);
                        // Restores the dim 1000 ms after super.performAction returns, posted on
                        // the main looper so it runs after the clear posted above.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        }, 1000);
                    }

                    @JavascriptInterface
                    @Override
                    public void reportDomain(String url, int ret) {
                        // Hands the requested URL and its result code to the network recovery
                        // context.
                        NetworkContext.recovery().reportHttp(url, ret);
                    }
                }, "opeNativeApi");

        // Only a cancelable dialog gets a visible close icon that dismisses it; otherwise the icon
        // is left as the layout defines it.
        if (mCancelable) {
            int close = R.id.m4399_ope_id_iv_close;
            setVisible(close, true);
            setAction(close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }
}
