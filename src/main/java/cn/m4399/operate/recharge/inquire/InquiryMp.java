/*
 * Polls a fixed status endpoint for one order and reads the plain-text body as a status digit: "1"
 * gives code 0, "3" gives code 1, and "0", unknown or missing text give RESULT_PROCESSING. Expiry
 * also yields RESULT_PROCESSING.
 */
package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

public class InquiryMp extends Inquiry {
    private static final String API_INQUIRY_MP_BASE = "https://pay.example/v3/netpay/ministat?porder=";

    public InquiryMp(String orderId, AlListener<Void> listener) {
        super(listener);

        // Set before any worker exists; each worker's Request reads it when it is built.
        mInquiryUrl = API_INQUIRY_MP_BASE + orderId;
        AlLog.v("======> %s", toString());
    }

    @Override
    protected Callable<AlResult<Void>> newInquiryWorker() {
        return new InquiryCallable();
    }

    @Override
    protected AlResult<Void> newTimeoutResult() {
        return RESULT_PROCESSING;
    }

    /**
     * Adding code 1 makes a cancelled order stop polling at once rather than waiting out the
     * countdown.
     */
    @Override
    protected boolean shouldFinish(AlResult<Void> result) {
        return super.shouldFinish(result)
                || result.code() == 1;
    }

    private class InquiryCallable implements Callable<AlResult<Void>> {
        private static final String ST_CANCEL = "3";
        private static final String ST_SUCCESS = "1";
        private static final String ST_FAILURE = "0";

        /**
         * Built when the worker is created, so each round gets its own Request.
         */
        private final Request mRequest = Request.get().api(mInquiryUrl);

        @Override
        public AlResult<Void> call() {
            Response resp = mRequest.execute();
            AlLog.v("---------: %s, %s", String.valueOf(resp), String.valueOf(resp.content()));

            // Request not successful, the current inquiry task is ignored.
            if (resp.code() != 0) {
                // Code 188 is not a finishing code, so the round counts but polling goes on;
                // mFinalResult still records it.
                return new AlResult<>(188, false,
                        R.string.m4399_ope_pay_status_processing_details);
            }

            return apply(resp);
        }

        private AlResult<Void> apply(Response resp) {
            // The comparisons call equals on the constants, so a null body falls through to the
            // last branch.
            String status = resp.content();
            // "0": failed. "1": succeed. "3": cancelled.
            AlResult<Void> result;

            if (ST_FAILURE.equals(status)) {
                // Keep trying until timeout.
                result = RESULT_PROCESSING;
            } else if (ST_SUCCESS.equals(status)) {
                result = new AlResult<>(0, true, R.string.m4399_ope_pay_status_success_details);
            } else if (ST_CANCEL.equals(status)) {
                result = new AlResult<>(1, false, R.string.m4399_ope_pay_status_cancelled_details);
            } else {
                // If we have unknown content, keep trying until timeout.
                result = RESULT_PROCESSING;
            }

            return result;
        }
    }
}
