/*
 * Dials or displays the customer service phone number held in the recharge config.
 */
package cn.m4399.operate.recharge.faq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

public class Hotline {

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; the raw
     * configured number, commas included, goes into the tel: URI.
     */
    public static void dial(Activity context) {
        String uri = String.format("tel:%s", tel());
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        ActivityExt.start(context, intent);
    }

    /**
     * Each comma is replaced with the forwarding string resource, so "a,b" becomes a, then that
     * text, then b.
     */
    public static String getText() {
        return tel().replace(",", Res.getString(R.string.m4399_ope_pay_help_tel_forwarding));
    }

    private static String tel() {
        return ApiRecharge.singleton().config().customerTel;
    }
}
