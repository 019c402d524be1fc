/*
 * Shows a full-screen web page for a verification challenge and reports the outcome to an
 * AlListener. The page calls back through a JavaScript interface registered as SmJsInterface. A
 * passing result sends an OK RetValue and closes the dialog, while an error only shows a toast.
 * Any dismissal through dismiss() is reported as a cancel with code 3.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends HtmlFullScreenDialog {
    protected final AlListener<RetValue> listener;
    private final String abId;

    public SmVerifyDialog(Activity activity, String url, String abId,
                          AlListener<RetValue> listener) {
        super(activity, url, new AbsDialog.Builder().title(R.string.m4399_ope_verify_dialog_title));
        this.abId = abId;
        this.listener = listener;
    }

    /**
     * Every call to this method reports a cancellation, so the success path closes the dialog with
     * SmVerifyDialog.super.dismiss and the listener does not also hear a cancel.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        listener.onFinished(new AlResult<RetValue>(3, false,
                                                   R.string.m4399_ope_verify_cancelled));
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        // Lets the page's script call onError and onSuccess under the name SmJsInterface.
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    private class SmJsInterface {
        /**
         * Type "2" marks results of this web check, as against "1" for the SMS flow.
         */
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onError(String code, String desc) {
            AlLog.v("******> validate failed: %s, %s", code, desc);
            ActivityExt.toast(desc);
        }

        @JavascriptInterface
        public void onSuccess(String json) {
            try {
                JSONObject data = new JSONObject(json);

                // A reply where pass is false or missing does nothing: no result is sent and the
                // dialog stays open.
                if (data.optBoolean("pass")) {
                    // pass true
                    RetValue ret = new RetValue()
                            .chain("rid", data.optString("rid"))
                            .chain("pass", String.valueOf(data.optBoolean("pass")))
                            .chain("ab_id", abId)
                            .chain("type", VERIFY_TYPE);
                    listener.onFinished(new AlResult<>(AlResult.OK, ret));
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ActivityExt.toast(R.string.m4399_network_error_parse);
            }
        }
    }
}
