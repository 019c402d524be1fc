/*
 * Holds values parsed from a JSON response: money limits, tip, detail link and button fields from
 * its nested "data" object, and before-start countdown texts and transparency from the outer
 * object. parse fills the fields, but when "data" is missing it reads nothing, outer keys
 * included, and every field keeps its default. toString prints only the fields up to button2.
 */
package cn.m4399.operate.recharge.order.post;

import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionModel {
    private String oneLimitMoney; //单笔允许充值金额
    private String monthLimitMoney; //充值限额
    public String tip;
    public boolean isShowDetail;  //是否展示查看详情
    public String detailUrl;  //查看详情的地址
    public int buttonNum;
    public int forumsId;
    public String button1;
    public String button2;
    public long beforeStart;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;
    public String beforeStartText;
    /**
     * Kept when the response has no non-empty "transparency" value, or when parse finds no "data"
     * object.
     */
    public float transparency = 0.6f;

    @Override
    public String toString() {
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tip + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1 + '\'' +
                ", button2='" + button2 + '\'' +
                '}';
    }

    void parse(JSONObject outter) {
        final JSONObject inner = outter.optJSONObject("data");

        if (inner != null) {
            oneLimitMoney = inner.optString("one_limit_money");
            monthLimitMoney = inner.optString("month_limit_money");
            tip = inner.optString("tips");
            // Only a value of 1 counts as true; a missing key reads as 0, so false.
            isShowDetail = inner.optInt("is_show_detail") == 1 ? true : false;
            detailUrl = inner.optString("detail_url");
            buttonNum = inner.optInt("button_num");
            forumsId = inner.optInt("forums_id");
            button1 = inner.optString("button1_content");
            // button2 is read only when buttonNum is 2; otherwise it is set to the empty string
            // even if button2_content is present.
            button2 = buttonNum == 2 ? inner.optString("button2_content") : "";

            // These keys come from the outer object, not from data, yet they are only read when
            // data exists.
            beforeStart = outter.optLong("before_start");
            beforeStartFormat = outter.optString("before_start_format");
            beforeStartTitle = outter.optString("before_start_title");
            beforeStartCountdownTitle = outter.optString("before_start_countdown_title");
            beforeStartCountdownFormat = outter.optString("before_start_countdown_format");
            beforeStartCountdown = outter.optLong("before_start_countdown");
            beforeStartText = outter.optString("before_start_text");
            final String transparencyText = outter.optString("transparency");
            if (!TextUtils.isEmpty(transparencyText)) {
                // Float.parseFloat throws NumberFormatException on non-numeric text, and parse
                // does not catch it.
                transparency = Float.parseFloat(transparencyText);
            }
        }
    }
}
