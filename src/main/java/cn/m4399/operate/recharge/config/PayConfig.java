/*
 * Holds the payment settings parsed from the pay object of the config response. It then receives
 * the sorted channel list and permNum from a PayCon through feedConf, so channel lookups return
 * null until feedConf has run. channels() re-ranks that list in place so the channel stored in
 * PayPref comes first.
 */
package cn.m4399.operate.recharge.config;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.PayPref;
import cn.m4399.operate.recharge.channel.model.Currency;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseModel {
    public Currency currency;
    public int orderLifetime;
    public boolean bzTestSwitched;
    public String bzTestUrl;
    public String gameUnion;
    public String customerTel;
    public String customerQQ;
    public String faqUrl;
    public String couponSelectUrl;
    int permNum;
    List<PayChannel> channelList = new ArrayList<>();

    /**
     * Linear search by id that returns the first match, or null when there is none, including
     * before feedConf.
     */
    public PayChannel channel(String channelId) {
        for (PayChannel ch : channelList) {
            if (ch.id.equals(channelId)) return ch;
        }
        return null;
    }

    /**
     * Sort channel list by their rank, and use user's preference when sorting.
     */
    public List<PayChannel> channels() {
        // Pick out last selected channel id as it should has the first rank.
        final String recentIdUsed = PayPref.getChannelId(null);
        // The remembered channel gets rank 0, placing it ahead of every channel whose sdkRank is
        // above 0. All others fall back to sdkRank, so an earlier pick loses its boost.
        for (PayChannel channel : channelList) {
            channel.rank = channel.id.equals(recentIdUsed) ? 0 : channel.sdkRank;
        }
        // Sort
        Collections.sort(channelList);
        return channelList;
    }

    public void feedConf(PayCon conf) {
        // Shares the PayCon's list rather than copying it.
        this.channelList = conf.channelList;
        this.permNum = conf.permNum;
    }

    public PayChannel find(String channelId) {
        for (PayChannel channel : channelList) {
            if (channel.id.equals(channelId)) return channel;
        }
        return null;
    }

    public boolean isEmpty() {
        return 0 == channelList.size();
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JSONLint().exist("result", "pay").on(data);
    }

    @Override
    public void parse(JSONObject data) {
        // If pay is missing, rawCon is null and the reads that follow throw NullPointerException.
        JSONObject rawCon = data.optJSONObject("pay");
        // Make currency
        currency = new Currency(rawCon);

        this.orderLifetime = rawCon.optInt("pay_order_lifetime", 48);
        this.gameUnion = rawCon.optString("game_union");
        this.customerTel = rawCon.optString("customer_tel");
        // Falls back to the bundled help QQ string resource when the field is absent.
        this.customerQQ = rawCon.optString("customer_qq", Res.getString(R.string.m4399_ope_pay_help_qq_value));
        this.faqUrl = rawCon.optString("common_problem_url");
        // Only the value 1 turns the switch on; an absent field counts as 0.
        this.bzTestSwitched = rawCon.optInt("virtual_recharge_switch", 0) == 1;
        this.bzTestUrl = rawCon.optString("virtual_recharge_url");
        this.couponSelectUrl = rawCon.optString("coupon_select_url");
    }

    public int permNum() {
        return permNum;
    }

    @Override
    public String toString() {
        return "PayConfig {\n" +
                "\tcurrency=" + currency +
                "\n\torderLifetime=" + orderLifetime +
                "\n\tbzTestSwitched=" + bzTestSwitched +
                "\n\tbzTestUrl=" + bzTestUrl +
                "\n\tchannelList=" + TextUtils.join("\n\t", channelList) +
                "\n\t" + '}';
    }
}
