/*
 * Runs one authentication step chosen by a link type: phone binding in a full-screen web dialog,
 * or real-name verification through the id-card fragment. Each step reports one status and message
 * to its OpeResultListener, with 50 paired with the passed string and 55 with cancel. Each step
 * instance keeps an alreadyStart flag, so a second call while it is running is ignored without any
 * callback.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class AuthStep {
    private static final String ST_PHONE = "phone";
    private static final String ST_REAL_NAME = "idcard";

    static Step newStep(AuthModel.Link info) {
        Step step = null;

        String type = info.type;
        // The type must match exactly; any other type, including a different letter case, returns
        // null.
        if (type.equals(ST_PHONE)) {
            step = new StPhone();
        } else if (type.equals(ST_REAL_NAME)) {
            step = new StIdCard();
        }

        return step;
    }

    interface Step {
        void authenticate(Activity activity, String url, OpeResultListener listener);
    }

    static class StPhone implements Step {
        /**
         * Set while the dialog is open and cleared in its dismiss override; the guard applies per
         * StPhone instance only.
         */
        private boolean alreadyStart;

        @Override
        public void authenticate(final Activity activity, String url, final OpeResultListener listener) {
            if (alreadyStart) {
                AlLog.e("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            alreadyStart = true;

            new HtmlFullScreenDialog(activity, url, 2, new AbsDialog.Builder()) {

                // Stays 55 unless the page reports code 2, so closing the dialog without a page
                // callback reports 55 with an empty message.
                private int status = 55;
                private String message = "";

                @Override
                public void dismiss() {
                    super.dismiss();

                    alreadyStart = false;
                }

                @Override
                protected void onViewCreated() {
                    super.onViewCreated();

                    mWebView.addJsInterface(new JsInterface(), "bindPhoneCallback");
                    // The caller is notified from the dismiss listener, so it gets the last status
                    // and message the page set, once per dismissal.
                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onResult(status, message);
                        }
                    });
                }

                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int code, String msg) {
                        AlLog.v("///=== Authentication after phone: %d, %s", code, msg);
                        switch (code) {
                            case 1:
                                // Keep the dialog open.
                                break;
                            case 2:
                                status = 50;
                                OperateProvider.get().user().phoneBound = 2;
                                message = msg;
                                dismiss();
                                break;
                            case -2:
                                status = 55;
                                message = msg;
                                dismiss();
                                break;
                            default:
                                message = msg;
                                dismiss();
                        }
                    }
                }
            }.show();
        }
    }

    static class StIdCard implements Step {
        private boolean alreadyStart;

        @Override
        public void authenticate(Activity activity, String url, final OpeResultListener listener) {
            // A user who is already verified skips both the fragment and the guard and is reported
            // as passed at once.
            if (OperateProvider.get().user().validateState == 1) {
                listener.onResult(50, Res.getString(
                        R.string.m4399_ope_auth_logic_passed));
                return;
            }

            if (alreadyStart) {
                AlLog.e("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            alreadyStart = true;

            BindIdCardFragment.show(activity, true,
                    OperateCenter.getInstance().getConfig().getOrientation(),
                    Res.getString(R.string.m4399_ope_auth_real_name_title), url, false,
                    new AlListener<Void>() {
                        private int status = 51;
                        private String message = "";

                        // Reads validateState after the fragment finishes: 1 gives 50 passed, 0
                        // gives 51 rejected, 2 gives 57 rejected, and anything else gives 54 under
                        // review.
                        private void mapStatus() {
                            int ret = OperateProvider.get().user().validateState;
                            AlLog.v("***///=== map real name state: %d", ret);
                            if (ret == 1) {
                                status = 50;
                                message = Res.getString(R.string.m4399_ope_auth_logic_passed);
                            } else if (ret == 0) {
                                status = 51;
                                message = Res.getString(R.string.m4399_ope_auth_logic_rejected);
                            } else if (ret == 2) {
                                status = 57;
                                message = Res.getString(R.string.m4399_ope_auth_logic_rejected);
                            } else {
                                status = 54;
                                message = Res.getString(R.string.m4399_ope_auth_logic_auditing);
                            }
                        }

                        @Override
                        public void onFinished(AlResult<Void> result) {
                            AlLog.v("///===/// Authentication after real name: %s", result);
                            if (result.success()) {
                                mapStatus();
                                listener.onResult(status, message);
                            } else if (!result.isNetworkError()) {
                                listener.onResult(55, Res.getString(
                                        R.string.m4399_ope_auth_logic_cancel));
                            } else {
                                listener.onResult(result.code(), result.message());
                            }

                            // The guard is reset only after the listener returns, so a call to
                            // this same instance from inside the listener is still ignored.
                            alreadyStart = false;
                        }
                    });
        }
    }
}
