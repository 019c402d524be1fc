/*
 * Counts down a fixed number of step results and reports once through onResult when the count
 * reaches zero: state 0 with "success" if nothing failed, otherwise state 3 with the last
 * failure's message.
 */
package cn.m4399.operate.support;

import cn.m4399.operate.OpeResultListener;

public abstract class CountableStep implements OpeResultListener {
    int num;
    int numFailure;
    String eMsg;

    public CountableStep(int num) {
        this.num = num;
    }

    public void onStep(AlResult<?> status) {
        num--;
        if (!status.success()) {
            numFailure++;
            eMsg = status.message();
        }

        // Reports only on the step that reaches zero. For example, with num 3 and one failure,
        // onResult(3, msg) fires on the third step; any further steps push num below zero without
        // reporting.
        if (num == 0) {
            final String msg;
            int state = 0;
            if (numFailure == 0) {
                msg = "success";
            } else {
                state = 3;
                msg = eMsg;
            }
            onResult(state, msg);
        }
    }
}
