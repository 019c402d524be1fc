/*
 * Holds the display state of one payment result. code() maps a pay code to a subject string, icon,
 * color and history label from a fixed resource table, and the fluent tips and details setters add
 * text on top. Instances are built with a code and then chained, for example new
 * PayStatus(c).tips(...).details(...). inquiryUrl() yields either an explicitly set address or one
 * built from the current order's pay id, and success() classifies the code.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.Res;

import java.util.Locale;

public class PayStatus {

    public static final int MARK_ABNORMAL = 11;

    /**
     * Same four resource ids as the success row of StatusTable; it is used only for code 41.
     */
    private static final int[] StatusBzMode = new int[]{
            R.string.m4399_ope_pay_status_success_subject,
            R.drawable.m4399_ope_pay_status_success,
            R.color.m4399_color_primary,
            R.string.m4399_ope_pay_history_status_success};

    /**
     * Each row is {subject string, icon drawable, text color, history label string}, indexed
     * directly by pay codes 0 to 4.
     */
    private static final int[][] StatusTable = new int[][]{
            // pay success
            { R.string.m4399_ope_pay_status_success_subject,
                    R.drawable.m4399_ope_pay_status_success,
                    R.color.m4399_color_primary,
                    R.string.m4399_ope_pay_history_status_success},
            // cancelled
            {R.string.m4399_ope_pay_status_cancelled_subject,
                    R.drawable.m4399_ope_pay_status_failed,
                    R.color.m4399_ope_pay_status_failed_color,
                    R.string.m4399_ope_pay_history_status_unfinished},
            // processing
            {R.string.m4399_ope_pay_status_processing_subject,
                    R.drawable.m4399_ope_pay_status_processing,
                    R.color.m4399_ope_pay_status_processing_color,
                    R.string.m4399_ope_pay_history_status_unfinished},
            // failed
            {R.string.m4399_ope_pay_status_failed_subject,
                    R.drawable.m4399_ope_pay_status_failed,
                    R.color.m4399_ope_pay_status_failed_color,
                    R.string.m4399_ope_pay_history_status_failed},
            // timeout
            {R.string.m4399_ope_pay_status_timeout_subject,
                    R.drawable.m4399_ope_pay_status_failed,
                    R.color.m4399_ope_pay_status_failed_color,
                    R.string.m4399_ope_pay_history_status_unfinished}
    };

    public String subject; // 如：支付完成、支付失败
    public int icon; // 如：pay_status_failed
    public int color_2; // 字体颜色
    public int label; // 如：订单失败
    public String details; // 如：交易失败

    public String tips; // 如：赶快去游戏看看吧~
    /**
     * code() sets this to the pay code; only tips(int, int) sets it to something else.
     */
    public int tipStatus;

    // 供查询支付状态
    private String inquiryUrl;
    public int code;

    public PayStatus(int payCode) {
        code(payCode);
    }

    /**
     * Resets code and tipStatus and re-derives the four visual fields, leaving tips and details as
     * they were. Codes 0 to 4 index the table, 41 uses StatusBzMode, and every other code falls
     * back to row 3. For example, -1 and 7 both give the failed subject, the failed icon and the
     * failed label.
     */
    public PayStatus code(int payCode) {
        code = payCode;
        tipStatus = payCode;

        int[] artEffects;
        if (payCode == 41) {
            // Pay success in BZ mode
            artEffects = StatusBzMode;
        } else if (payCode > -1 && payCode < StatusTable.length) {
            artEffects = StatusTable[payCode];
        } else {
            artEffects = StatusTable[3];
        }

        subject = Res.getString(artEffects[0]);
        icon = artEffects[1];
        color_2 = artEffects[2];
        label = artEffects[3];
        return this;
    }

    public PayStatus tips(String content) {
        tips = content;
        return this;
    }

    /**
     * The only setter that also changes tipStatus, replacing the value that code() copied from the
     * pay code.
     */
    public PayStatus tips(int resID, int statusCode) {
        tips = Res.getString(resID);
        tipStatus = statusCode;
        return this;
    }

    public PayStatus tips(int resId) {
        return tips(Res.getString(resId));
    }

    public PayStatus details(String content) {
        details = content;
        return this;
    }

    public PayStatus details(int resID) {
        return details(Res.getString(resID));
    }

    /**
     * A non-empty stored url wins. Otherwise the url is built from ApiProvider.API_PAY with
     * ac=display and porder set to the current order's pay id, formatted under Locale.US.
     */
    public String inquiryUrl() {
        String url;

        if (!TextUtils.isEmpty(inquiryUrl)) {
            url = inquiryUrl;
        } else {
            String payId = ApiRecharge.singleton().order().payId();
            url = String.format(Locale.US, "%s?ac=display&porder=%s",
                    ApiProvider.API_PAY, payId);
        }

        return url;
    }

    public void inquiryUrl(String url) {
        inquiryUrl = url;
    }

    /**
     * True only for codes 0 and 2; every other code, 41 included, gives false.
     */
    public boolean success() {
        return code == 0 || code == 2;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tips + '\'' +
                ", icon=" + icon +
                ", color=" + color_2 +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }
}
