/*
 * Pays through the QQ wallet app by opening the server-returned URL in the com.tencent.mobileqq
 * package. check3rd refuses the payment when no activity of that package handles the mqqapi
 * scheme. build3rdParams sends the commodity text as subject. do3rdPay reports status 2 with the
 * processing message as soon as the app starts, because failure and cancellation inside QQ cannot
 * be observed.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Specific for pay through Tencent QQ Wallet. QQ Wallet can not listen failure/cancel events.
 */
class QQWalletImpl extends AbsPayImpl {
    private static final String MQQAPI = "mqqapi://";

    @Override
    protected AlResult<Void> check3rd(String payTag) {
        Intent queryQQWallet = new Intent();
        queryQQWallet.setData(Uri.parse(MQQAPI));
        queryQQWallet.setPackage("com.tencent.mobileqq");
        return AlChecker.isIntentSupported(queryQQWallet) ?
                AlResult.OK :
                new AlResult<>(3, false,
                        R.string.m4399_ope_pay_impl_qq_not_installed);
    }

    @Override
    protected Map<String, String> build3rdParams() {
        // "\\+" is a regex for a literal plus sign, so every plus is dropped: 60+10 becomes 6010.
        String subject = order().getCommodity().value()
                .replaceAll("\\+", "");
        return new ChainedMap<String, String>()
                .chain("subject", subject);
    }

    @Override
    protected void do3rdPay(FragmentActivity cx, JSONObject resp, AlListener<PayStatus> callback) {
        Intent launchQQWallet = new Intent(Intent.ACTION_VIEW,
                Uri.parse(resp.optString("url")));
        launchQQWallet.setPackage("com.tencent.mobileqq");

        try {
            cx.startActivity(launchQQWallet);
            // Refreshed & add transit anim.
            AlContext.Options opt = AlContext.options();
            cx.overridePendingTransition(opt.startInAnim, opt.startOutAnim);
            // The pay status can not be listened, set to STATUS_PROCESSING
            updateSQLStatus(2);
            callback.onFinished(decorResult(new AlResult<>(2,
                    true, R.string.m4399_ope_pay_status_processing_details)));
        } catch (Exception e) {
            // If the start fails, the intent exception is reported and the callback gets code 3
            // with the not-launched message; the local status is left unchanged.
            onIntentException(e, launchQQWallet, "pay.third.qq.launch_app");
            callback.onFinished(decorResult(new AlResult<>(3,
                    false, R.string.m4399_ope_pay_impl_qq_not_launched)));
        }
    }
}
