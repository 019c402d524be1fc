/*
 * Converts between pixels, dp and sp using the current display metrics.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.util.TypedValue;

import cn.m4399.operate.support.Res;

public class CmUiSize {
    public static int px2dp(float pxValue) {
        final float scale = Res.resource().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest integer: 100 px at
        // density 3.0 is 33.33, plus 0.5 is 33.83, so 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(float spValue) {
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int px2sp(float pxValue) {
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int dp2px(float dpValue) {
        final float scale = Res.resource().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * These package-private int overloads truncate instead of rounding: at density 2.625, dp2px(1)
     * gives 2 here but 3 through the float version. Inside this package an int argument picks
     * these overloads.
     */
    static int sp2px(int sp) {
        return (int) TypedValue.applyDimension((int) TypedValue.COMPLEX_UNIT_SP,
                sp, Res.resource().getDisplayMetrics());
    }

    static int dp2px(int dp) {
        return (int) TypedValue.applyDimension((int) TypedValue.COMPLEX_UNIT_DIP,
                dp, Res.resource().getDisplayMetrics());
    }
}
