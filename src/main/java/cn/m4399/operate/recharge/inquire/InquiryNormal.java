/*
 * Polls a caller-given URL and lets a Rule turn each JSON reply into a result; the same Rule picks
 * the expiry result.
 */
package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InquiryNormal extends Inquiry {
    private final Rule mRule;

    public InquiryNormal(String inquiryUrl, Rule rule, AlListener<Void> listener) {
        super(listener);

        mInquiryUrl = inquiryUrl;
        mRule = rule;
        AlLog.v("======> %s", toString());
    }

    @Override
    protected Callable<AlResult<Void>> newInquiryWorker() {
        return new InquiryCallable();
    }

    @Override
    protected AlResult<Void> newTimeoutResult() {
        // Delegated so each pay channel decides how expiry is reported.
        return mRule.onTimeout();
    }

    /**
     * Seconds left on the countdown; with the default it reads 0 once the last round has started.
     */
    int timeout() {
        return mTimeout.get();
    }

    private class InquiryCallable implements Callable<AlResult<Void>> {
        /**
         * A new Request each round, aimed at mInquiryUrl.
         */
        private final Request mRequest = Request.get().api(mInquiryUrl);

        @Override
        public AlResult<Void> call() {
            Response resp = mRequest.execute();

            if (resp.code() == 0) {
                // A successful reply with no JSON gives code 185, which does not finish, so
                // polling continues.
                JSONObject json = resp.json();
                return json != null
                        ? mRule.apply(json)
                        : new AlResult<>(185, false,
                                R.string.m4399_ope_pay_status_processing_details);
            }

            // Request not successful, the task is ignored.
            return new AlResult<>(188, false,
                    R.string.m4399_ope_pay_status_processing_details);
        }
    }
}
