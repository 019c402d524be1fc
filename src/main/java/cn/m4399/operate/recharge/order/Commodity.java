/*
 * Builds the display label of a purchase from a required primary part and optional secondary and
 * coupon parts, which the package sets through chained setters. text() joins the parts with " + "
 * and renders them as HTML, while value() joins them with a bare "+" as a plain string.
 */
package cn.m4399.operate.recharge.order;

import android.text.Html;
import android.text.TextUtils;

/**
 * Commodity information to display.
 */
public class Commodity {
    private final String primary;
    private String secondary;
    private String coupon;

    @Override
    public String toString() {
        return "Commodity{value='" + value() + "', text='" + text() + "'}";
    }

    /**
     * Null or empty optional parts are skipped, so a lone primary yields only that primary.
     */
    public CharSequence text() {
        String html = primary;
        if (!TextUtils.isEmpty(secondary)) {
            html = html + " + " + secondary;
        }
        if (!TextUtils.isEmpty(coupon)) {
            html = html + " + " + coupon;
        }

        return Html.fromHtml(html);
    }

    public String value() {
        String value = primary;

        if (!TextUtils.isEmpty(secondary)) {
            value = value + "+" + secondary;
        }
        if (!TextUtils.isEmpty(coupon)) {
            value = value + "+" + coupon;
        }

        return value;
    }

    Commodity(String primary) {
        this.primary = primary;
    }

    Commodity coupon(String coupon) {
        this.coupon = coupon;
        return this;
    }

    Commodity secondary(String secondary) {
        this.secondary = secondary;
        return this;
    }
}
