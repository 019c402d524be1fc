/*
 * Dialog that asks the signed-in user to type an image captcha, reporting the outcome to
 * subclasses through onFinished. When the view is created it fetches a captcha image from the pay
 * API, and tapping the image fetches a new one. Confirm checks the network, requires at least four
 * characters, then posts the text with the user's uid and token; success calls onFinished(0) and
 * closes, while any other stat loads a fresh image and shows the server message. Cancel calls
 * onFinished(1) and closes. During each request the m4399_id_tv_positive view is hidden and a
 * spinner is shown in its place.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private EditText mCaptchaInput;
    private TextView mIndicator;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_pay_order_catpcha_dialog)
                .width(R.dimen.m4399_dialog_width_304));
        mParameter.negativeButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 1 is sent on cancel; validateCaptcha sends 0 only when the server
                        // reports success.
                        OrderCaptcha.this.onFinished(1);
                        dismiss();
                    }
                })
                .positiveButton(R.string.m4399_action_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a network only a toast is shown and the dialog stays open.
                        if (AlChecker.isNetworkValid()) {
                            validateCaptcha();
                        } else {
                            ActivityExt.toast(R.string.m4399_ope_pay_captcha_error_network);
                        }
                    }
                });
    }

    /**
     * Called with 0 after a successful check or 1 on cancel, just before the dialog is dismissed.
     */
    protected abstract void onFinished(int code);

    private void onError(int message) {
        onError(Res.getString(message));
    }

    /**
     * Shows the message in the indicator view and empties the input so the user types the captcha
     * again.
     */
    private void onError(String message) {
        TextView view = (TextView) findViewById(R.id.m4399_ope_pay_captcha_message);
        view.setVisibility(View.VISIBLE);
        view.setText(message);

        TextView edt = (TextView) findViewById(R.id.m4399_ope_pay_captcha_edt);
        edt.setText("");
    }

    @Override
    protected void onViewCreated() {
        mIndicator = (TextView) findViewById(R.id.m4399_ope_pay_captcha_message);
        mCaptchaInput = (EditText) findViewById(R.id.m4399_ope_pay_captcha_edt);

        mCaptchaInput.clearFocus();

        refreshCaptcha();

        setAction(R.id.m4399_ope_pay_captcha_iv, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }

    private void refreshCaptcha() {
        // Clears old input and hides any earlier message before a new image is requested.
        mCaptchaInput.setText("");
        mIndicator.setVisibility(View.GONE);

        setProgressVisible(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", OperateProvider.get().user().uid);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        Request.post()
                .api(ApiProvider.API_PAY)
                .body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A failed request and bytes that cannot be decoded both show the same
                        // request-failed message, and the spinner is hidden in either case.
                        if (result.success()) {
                            BitmapModel model = new BitmapModel(result.data());
                            if (model.valid()) {
                                ImageView captcha = (ImageView) findViewById(R.id.m4399_ope_pay_captcha_iv);
                                captcha.setImageBitmap(model.bitmap);
                            } else {
                                onError(R.string.m4399_ope_pay_captcha_msg_request_failed);
                            }
                        } else {
                            onError(R.string.m4399_ope_pay_captcha_msg_request_failed);
                        }
                        setProgressVisible(false);
                    }
                });
    }

    private void setProgressVisible(boolean progress) {
        // The positive view and the spinner are shown alternately: one is hidden whenever the
        // other is visible.
        setVisible(R.id.m4399_id_tv_positive, !progress);

        int progressBar = R.id.m4399_id_iv_cpb;
        ImageView iv = (ImageView) findViewById(progressBar);
        if (progress) {
            CircleProgressController.apply(iv);
            setVisible(progressBar, true);
        } else {
            setVisible(progressBar, false);
            iv.setImageDrawable(null);
        }
    }

    private void validateCaptcha() {
        TextView edt = (TextView) findViewById(R.id.m4399_ope_pay_captcha_edt);
        // The content of input field.
        CharSequence captcha = edt.getText();
        // Input shorter than four characters is rejected locally and no request is sent; for
        // example "abc" shows the length error and clears the field.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            onError(R.string.m4399_ope_pay_captcha_error_length);
            return;
        }

        mIndicator.setText(R.string.m4399_ope_pay_captcha_msg_validating);
        setProgressVisible(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("label", "u");
        params.put("captcha", String.valueOf(captcha));
        UserModel user = OperateProvider.get().user();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        Request.post()
                .api(ApiProvider.API_PAY)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // On a failed request the current image is kept; only the spinner is
                        // hidden and an error shown.
                        if (!result.success()) {
                            setProgressVisible(false);
                            onError(R.string.m4399_ope_pay_captcha_msg_request_failed);
                            return;
                        }
                        JSONObject response = result.data().json();
                        // A missing stat reads as "error", so only an explicit "success" passes
                        // the check.
                        final String stat = response.optString("stat", "error");
                        if ("success".equals(stat)) {
                            OrderCaptcha.this.onFinished(0);
                            dismiss();
                        } else {
                            // refreshCaptcha hides the indicator and starts a new request, then
                            // onError makes the indicator visible again with the message, so the
                            // message stays on screen while the new image loads.
                            refreshCaptcha();

                            // The server's msg is shown when present, otherwise the network error
                            // text.
                            String msg = response.optString("msg", Res.getString(R.string.m4399_ope_pay_captcha_error_network));
                            onError(msg);
                        }
                    }
                });
    }

    /**
     * Wraps the image decoded from a response body; valid is false when the bytes could not be
     * decoded.
     */
    static class BitmapModel {
        Bitmap bitmap;

        public BitmapModel(Response response) {
            byte[] data = response.data();
            // decodeByteArray returns null rather than throwing for bytes it cannot decode.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        boolean valid() {
            return bitmap != null;
        }
    }
}
