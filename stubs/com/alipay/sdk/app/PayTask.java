/*
 * Stand-in for the Alipay payment SDK (not served by any registry). pay blocks like the real one
 * and answers in its "resultStatus={..};memo={..};result={..}" form. There is no wallet to pay
 * with, so it answers cancelled (6001), or a data error (4001) for an empty order, unless a test
 * has called setPaid(true); then it answers paid (9000) with the order echoed in the result. It
 * shows no UI, and fails as a system error (4000) when the activity is already finishing.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {
    private static final String VERSION = "15.8.00.standin";
    private static volatile boolean sPaid;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** Tests only: true makes pay answer paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * showLoading is ignored in this stub, which never shows a dialog; in the Alipay SDK it shows
     * a loading indicator while the order is handed to the wallet.
     */
    public synchronized String pay(String orderInfo, boolean showLoading) {
        if (mActivity == null || mActivity.isFinishing()) {
            return result(4000, "system error: no activity to pay from", "");
        }
        if (TextUtils.isEmpty(orderInfo)) {
            return result(4001, "order info missing", "");
        }
        if (sPaid) {
            return result(9000, "", orderInfo + "&success=\"true\"");
        }
        return result(6001, "user cancelled", "");
    }

    private static String result(int status, String memo, String result) {
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
