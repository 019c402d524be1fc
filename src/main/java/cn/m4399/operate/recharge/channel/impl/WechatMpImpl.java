package cn.m4399.operate.recharge.channel.impl;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.ChainedMap;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Specific for pay through wechat mini-program.
 */
class WechatMpImpl extends WechatBase {
    @Override
    protected Map<String, String> build3rdParams() {
        // Adds ac=chinaums to the order request.
        return new ChainedMap<String, String>()
                .chain("ac", "chinaums");
    }

    @Override
    protected void do3rdPay(FragmentActivity cx, JSONObject resp, AlListener<PayStatus> callback) {
        AlResult<PayStatus> defaultError = new AlResult<>(3,
                false, R.string.m4399_ope_pay_status_failed_details_e_data);
        MpArgs args = new MpArgs(resp);

        if (args.useOpenSDK) {
            if (args.validSDKArg()) {
                AlLog.v("[recharge] recharge use OpenSDK....");
                launchUseOpenSDK(cx, args, callback);
            } else {
                callback.onFinished(defaultError);
            }
        } else {
            if (args.validSchemeArg()) {
                AlLog.v("[recharge] recharge use scheme ....");
                launchWechat(cx, args.scheme, callback);
            } else {
                callback.onFinished(defaultError);
            }
        }
    }

    void launchUseOpenSDK(Activity cx, MpArgs args, AlListener<PayStatus> callback) {
        AlLog.v("****** %s", args);
        // The return value of sendReq is not checked: status 2 and the processing result follow
        // whether or not the request was accepted.
        IWXAPI api = WXAPIFactory.createWXAPI(cx, args.appId);
        WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
        launch.userName = args.ghId;  // 原始ID
        launch.path = args.path;      // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        launch.miniprogramType = args.env;
        api.sendReq(launch);
        onWechatLaunched(callback);
    }

    private static class MpArgs {
        final boolean useOpenSDK;
        String scheme;
        String path;
        String appId;
        String ghId;
        int env;

        MpArgs(JSONObject resp) {
            // optInt yields 0 for a missing or non-numeric field, so only an explicit 1 selects
            // the OpenSDK path.
            useOpenSDK = resp.optInt("is_client_jump") == 1;
            if (useOpenSDK) {
                appId = resp.optString("client_appid");
                ghId = resp.optString("gn_appid");
                path = resp.optString("url");
                // Maps env_version to the mini-program type: release gives RELEASE, develop gives
                // TEST, trial gives PREVIEW, and anything else, including the default 0, falls
                // back to RELEASE.
                String eVer = resp.optString("env_version", "0");
                env = eVer.equals("release") ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE :
                        (eVer.equals("develop") ? WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST :
                                (eVer.equals("trial") ? WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW :
                                        WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE));
            } else {
                // Defaults to an empty string, which then fails validSchemeArg.
                scheme = resp.optString("url", "");
            }
        }

        @Override
        public String toString() {
            // Feeds the verbose log in launchUseOpenSDK.
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSDK +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + env +
                    '}';
        }

        boolean validSDKArg() {
            // All three OpenSDK fields must be non-empty; env is not checked because the OpenSDK
            // branch always assigns it.
            return AlText.nonEmpty(appId, ghId, path);
        }

        boolean validSchemeArg() {
            return scheme != null && scheme.startsWith(EIGEN_WECHAT_SCHEMA);
        }
    }
}
