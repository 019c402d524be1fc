/*
 * Screen that hosts a recharge session and ends the ApiRecharge flow when it is destroyed. It sets
 * the failure status -1 as soon as it is created, so leaving without any later status change ends
 * as a failed payment.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    /**
     * Guards onPayFinished so ApiRecharge.finish runs at most once for this activity instance.
     */
    private boolean mFinish;

    private void onPayFinished() {
        if (!mFinish) {
            // 终止充值流程
            ApiRecharge.singleton().finish();
            mFinish = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sync screen orientation with the SDK config
        if (OperateCenter.getInstance().getConfig() != null) {
            // Set before super.onCreate so the window starts in the configured orientation; it is
            // skipped when no config is available.
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        super.onCreate(savedInstanceState);

        // 默认支付失败
        ApiRecharge.singleton().status().code(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, so the recharge flow ends whenever the activity goes away,
        // however it was closed.
        onPayFinished();
    }
}
