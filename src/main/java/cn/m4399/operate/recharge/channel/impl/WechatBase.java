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

/**
 * Base for wechat pay;
 */
public abstract class WechatBase extends AbsPayImpl {
    /**
     * Prefix marking a WeChat launch URL. H5 interception and mini-program scheme validation both
     * test for it.
     */
    protected static final String EIGEN_WECHAT_SCHEMA = "weixin://";

    @Override
    protected AlResult<Void> check3rd(String payTag) {
        return AlChecker.isWechatInstalled() ?
                AlResult.OK :
                new AlResult<>(3, false,
                        R.string.m4399_ope_pay_impl_wechat_not_installed);
    }

    /**
     * Called once WeChat has been started. The real pay outcome is never seen here, so the result
     * is always processing (2, true).
     */
    protected void onWechatLaunched(AlListener<PayStatus> callback) {
        // The pay status can not be listened, set to STATUS_PROCESSING
        updateSQLStatus(2);
        callback.onFinished(decorResult(new AlResult<>(2,
                true, R.string.m4399_ope_pay_status_processing_details)));
    }

    /**
     * Launch wechat with specify schema.
     *
     * @param cx       {@link FragmentActivity}, the activity wechat is launched from.
     * @param schema   The given go-pay schema to launch wechat;
     * @param callback Pay result will be callback through this.
     */
    protected final void launchWechat(FragmentActivity cx,
            String schema, AlListener<PayStatus> callback) {
        Intent launchWechat = new Intent(Intent.ACTION_VIEW);

        try {
            // Binding the intent to the WeChat package keeps other apps from handling the scheme.
            // If WeChat is absent, startActivity throws and the catch below handles it.
            launchWechat.setPackage("com.tencent.mm");
            launchWechat.setData(Uri.parse(schema));
            cx.startActivity(launchWechat);
            // Refreshed & add transit anim.
            AlContext.Options opt = AlContext.options();
            cx.overridePendingTransition(opt.startInAnim, opt.startOutAnim);
            onWechatLaunched(callback);
        } catch (Exception e) {
            // No wechat installed?
            callback.onFinished(decorResult(new AlResult<>(3,
                    false, R.string.m4399_ope_pay_impl_wechat_not_launched)));
            onIntentException(e, launchWechat, "pay.third.wechat.launch_app");
        }
    }
}
