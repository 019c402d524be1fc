/*
 * Pays an order through the Alipay SDK and turns the SDK's result string into an
 * AlResult<PayStatus>. build3rdParams sends the game name as body, and checkResponse requires
 * params and order in the server response before do3rdPay runs. do3rdPay appends the server
 * signature to the params, runs PayTask.pay on a worker thread, and posts the raw result back to a
 * Handler. The Handler parses the result with parseResult, reports code-3 outcomes through
 * reportException, and then calls the callback.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.security.Encode;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Specific for pay through alipay.
 */
class AliPayImpl extends AbsPayImpl {
    /**
     * Message code shared by the worker thread that posts the Alipay result and the Handler that
     * receives it; messages with any other code are ignored.
     */
    private static final int RQF_PAY = 1;

    @Override
    protected Map<String, String> build3rdParams() {
        ConfigModel model = OperateProvider.get().config();
        return new ChainedMap<String, String>().chain("body", model.basic.gameName);
    }

    @Override
    protected boolean checkResponse(JSONObject resp) {
        return new JSONLint().notEmpty("params").notEmpty("order").on(resp);
    }

    @Override
    protected void do3rdPay(final FragmentActivity cx, JSONObject resp, final AlListener<PayStatus> callback) {
        dismissProgress();

        // Builds the string handed to the SDK, e.g. params a="1" with sign s becomes
        // a="1"&sign="<url-encoded s>"&sign_type="RSA"; the sign is URL-encoded and quoted like
        // the other fields.
        final String params = resp.optString("params")
                + "&sign=\"" + Encode.urlEncode(resp.optString("sign")) + "\""
                + "&sign_type=\"RSA\"";

        // Created on the thread that calls do3rdPay and bound to that thread's looper, so the
        // callback runs there rather than on the worker thread below.
        final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == RQF_PAY) {
                    AlResult<PayStatus> result = parseResult((String) msg.obj);
                    // Only results built with code 3 (resultStatus 4000, 4001 or 6002) are
                    // reported; cancelled and processing outcomes go straight to the callback.
                    if (result.code() == 3) {
                        reportException(result.code(), params, result.message());
                    }
                    callback.onFinished(result);
                }
                // Returning false lets the Handler's own handleMessage run after this callback as
                // well.
                return false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(cx);
                AlLog.v("AliPay pay will start: %s", alipay.getVersion());
                // The local record is set to status 2 before pay blocks, so it already holds that
                // value while the Alipay flow is open.
                updateSQLStatus(2);
                // Blocks until the Alipay flow ends, which is why this runs on its own thread; the
                // result string is posted back as msg.obj.
                String result = alipay.pay(params, true);
                AlLog.v("AliPay(%s) result: %s", alipay.getVersion(), result);
                mHandler.obtainMessage(RQF_PAY, result).sendToTarget();
            }
        }).start();
    }

    private void reportException(int code, String currentPayType, String message) {
        new OpeExpReport()
                .action(String.format("pay.third.%s.invoke_api", "77"))
                .params(currentPayType)
                .errorResponse(message)
                .statusCode(code)
                .report();
    }

    /**
     * Takes the ';'-separated segment that starts with resultStatus and parses the text between
     * its first '{' and last '}'; e.g. resultStatus={6001};memo={};result={} gives 6001 and the
     * cancelled result with code 1. If several segments match, the last one wins; if none matches,
     * the value stays 0.
     */
    private AlResult<PayStatus> parseResult(String result) {
        String key = "resultStatus";
        String[] resultParams = result.split(";");

        int that = 0;
        for (String resultParam : resultParams) {
            if (resultParam.startsWith(key)) {
                that = Integer.parseInt(resultParam.substring(resultParam.indexOf("{") + 1, resultParam.lastIndexOf("}")));
            }
        }

        AlResult<PayStatus> ret;
        switch (that) {
            case 9000:
                ret = new AlResult<>(0,
                        true, R.string.m4399_ope_pay_status_success_details);
                break;
            case 8000:
                ret = new AlResult<>(2,
                        true, R.string.m4399_ope_pay_status_processing_details);
                break;
            case 4000:
                ret = new AlResult<>(3,
                        false, R.string.m4399_ope_pay_impl_ali_pay_system_abnormal);
                break;
            case 4001:
                ret = new AlResult<>(3,
                        false, R.string.m4399_ope_pay_status_failed_details_e_data);
                break;
            case 6001:
                ret = new AlResult<>(1,
                        false, R.string.m4399_ope_pay_status_cancelled_details);
                break;
            case 6002:
                ret = new AlResult<>(3,
                        false, R.string.m4399_ope_pay_impl_ali_pay_network_error);
                break;
            // 6004, and any unlisted value including 0 from a missing resultStatus, is treated
            // like 8000: code 2 with the processing message.
            case 6004:
            default:
                ret = new AlResult<>(2,
                        true, R.string.m4399_ope_pay_status_processing_details);
                break;
        }
        // Every branch passes through decorResult before the Handler hands the result to the
        // callback.
        return decorResult(ret);
    }
}
