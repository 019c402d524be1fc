/*
 * Tracks one verification run. It stores the current work order and keeps the inProcessing flag
 * that ApiFaceVerifier reads to refuse overlapping calls. For each stage it emits a named Event
 * carrying that work order. Start events go through reportLocal, while end events go through
 * report and add the stage's result or parameters. ApiFaceVerifier calls the stages in order:
 * withWo, check, fetch, Tencent init, login, verify start and verify end.
 */
package cn.m4399.operate.fv.port.main;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.fv.port.provider.FvArgs;
import cn.m4399.operate.fv.port.report.Event;
import cn.m4399.operate.fv.port.report.EventId;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.ActivityLifecycle;

class FvLifecycle implements EventId {

    /**
     * Fully qualified class name of the Tencent verification activity, matched against each
     * created activity in onTxVerifyStart.
     */
    private static final String EIGEN_TX_FV_ACTIVITY = "com.tencent.cloud.huiyansdkface"
            + ".facelight.ui.FaceVerifyActivity";
    /**
     * Set by withWo, then overwritten by the check, fetch and login outcomes; onTxVerifyEnd always
     * clears it.
     */
    boolean inProcessing;
    FvWorkOrder wo;

    private Event createEvent(String action) {
        return Event.create(action, wo);
    }

    void withWo(FvWorkOrder wo) {
        inProcessing = true;
        this.wo = wo;
        createEvent("action_fv_new_order").report();
    }

    public void onFvCheckEnd(AlResult<Void> result) {
        inProcessing = result.success();
        createEvent("action_fv_check_end").result(result).report();
    }

    public void onFvCheckStart() {
        createEvent("action_fv_check_start").reportLocal();
    }

    public void onFvFetchEnd(AlResult<FvArgs> result) {
        inProcessing = result.success();
        createEvent("action_fv_fetch_end").result(result).report();
    }

    public void onFvFetchStart() {
        createEvent("action_fv_fetch_start").reportLocal();
    }

    public void onTxInit() {
        createEvent("action_tx_init").report();
    }

    /**
     * A failed login clears the busy flag, and a successful one keeps it set for the verification
     * step.
     */
    public void onTxLoginEnd(FvArgs args, FvResult result) {
        inProcessing = result.success();
        createEvent("action_tx_login").param(args.toMap())
                .param(result.toMap())
                .report();
    }

    public void onTxVerifyEnd(FvArgs args, FvResult result) {
        createEvent("action_tx_fv_end").param(args.toMap()).param(result.toMap()).report();

        inProcessing = false;
    }

    public void onTxVerifyStart(Activity activity) {
        createEvent("action_tx_fv_start").reportLocal();

        // Start to Watch Tencent face verify view creation.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (EIGEN_TX_FV_ACTIVITY.equals(activity.getClass().getName())) {
                    createEvent("action_tx_open_camera").report();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }
}
