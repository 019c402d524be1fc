/*
 * Pays an order with a prepaid card. checkOrder validates the card serial and cipher lengths for
 * each channel before any request is sent. do3rdPay opens the server-returned URL in a transparent
 * HtmlDialog whose URL interceptors decide the outcome. An error URL or a pay_info_display page
 * ends the payment with code 3. An ac=display page is stored as the inquiry URL, and inquiryStatus
 * then supplies the final result; every ending goes through onPayFinished.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

/**
 * Specific for pay through cards.
 */
class CardPayImpl extends AbsPayImpl {
    // Card pay limits: card_channel, card_serial_length, card_cipher_length
    private static final int[][] CARD_TABLE = {
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16},
    };

    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        // Check card input
        final String serial = order.extra.get("kastr");
        // Serial and cipher come from the order's extra map under kastr and kapwd; if either is
        // missing, the check fails before the table is consulted.
        final String cipher = order.extra.get("kapwd");
        AlResult<Void> ret;

        if (null == serial || null == cipher) {
            return new AlResult<>(3,
                    false, R.string.m4399_ope_pay_impl_card_empty_input);
        }

        // A channel id that is not in CARD_TABLE skips the length checks, so the order passes with
        // AlResult.OK. For a listed channel the serial is checked first: channel 162 with a
        // 15-character serial and an 18-character cipher passes the serial test but fails the
        // cipher test, which requires 19.
        for (int[] card : CARD_TABLE) {
            // channelId must parse as an integer; a non-numeric id makes parseInt throw here.
            int procId = Integer.parseInt(order.channelId());
            if (card[0] == procId) {
                int serLen = card[1];
                int pwdLen = card[2];
                PayChannel channel = order.channel();

                // Both error messages receive the channel short name and both required lengths, so
                // the user sees the full rule whichever field is wrong.
                if (serLen != serial.length()) {
                    ret = new AlResult<>(3,
                            false, Res.getString(
                            R.string.m4399_ope_pay_impl_card_error_serial,
                            channel.shortName, serLen, pwdLen));
                    return ret;
                }
                if (pwdLen != cipher.length()) {
                    ret = new AlResult<>(3,
                            false, Res.getString(
                            R.string.m4399_ope_pay_impl_card_error_cipher,
                            channel.shortName, serLen, pwdLen));
                    return ret;
                }
            }
        }
        return AlResult.OK;
    }

    @Override
    protected void do3rdPay(FragmentActivity cx, JSONObject resp,
            final AlListener<PayStatus> callback) {
        // The dialog loads the server's url field; the interceptors below act on the URLs the page
        // navigates to.
        HtmlDialog dlg = new HtmlDialog(cx, resp.optString("url"),
                2, new AbsDialog.Builder()
                .theme(R.style.m4399_Operate_Theme_Dialog_Fullscreen)
                .layout(R.layout.m4399_ope_support_fragment_html)) {
            @Override
            protected UrlInterceptor[] newInterceptors() {
                return new UrlInterceptor[]{
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                // Any URL containing error ends the payment as failed. The message
                                // is the page's msg query parameter when present, and the default
                                // card-failure string otherwise.
                                return url.contains("error");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                String msg = Uri.parse(url).getQueryParameter("msg");

                                if (TextUtils.isEmpty(msg)) {
                                    msg = Res.getString(R.string.m4399_ope_pay_impl_card_failed_details_card);
                                }

                                AlResult<Void> result = new AlResult<>(3,
                                        false, msg);
                                onPayFinished(result);
                                return true;
                            }
                        },
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                return url.contains("pay_info_display");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                AlResult<Void> result = new AlResult<>(3,
                                        false, R.string.m4399_ope_pay_impl_card_failed_details_card);
                                onPayFinished(result);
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
                                // The display URL is stored via status().inquiryUrl before
                                // inquiryStatus runs; the inquiry's result, success or not, is
                                // passed on unchanged.
                                status().inquiryUrl(url);
                                inquiryStatus(new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> result) {
                                        onPayFinished(result);
                                    }
                                });
                                return true;
                            }
                        },
                };
            }

            // Shared exit for every interceptor: the callback receives the decorated result first,
            // then the WebView is destroyed and the dialog dismissed.
            private void onPayFinished(AlResult<Void> result) {
                callback.onFinished(decorResult(result));
                mWebView.destruct();
                dismiss();
            }
        };

        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        // Alpha 0 makes the dialog window fully transparent, so the card page loads and redirects
        // unseen and the user only sees the callback's result.
        params.alpha = 0.0f;
        dlg.getWindow().setAttributes(params);
        dlg.show();
    }
}
