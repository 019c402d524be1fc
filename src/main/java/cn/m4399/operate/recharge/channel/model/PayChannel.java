/*
 * Turns one channel's server JSON into a PayChannel with display fields, a maintenance flag,
 * quick-buy amounts and an allowed-money rule held as a Money object. Callers sort channels by the
 * mutable rank, which starts at sdkRank. They ask whether an amount is allowed through inRange,
 * isHit, minMatched, maxMatched and supportMoney, which all delegate to that Money object.
 */
package cn.m4399.operate.recharge.channel.model;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannel implements Comparable<PayChannel> {
    private static final int CHANNEL_STAT_MT = 0;
    private static final int CHANNEL_STAT_NORMAL = 1;
    private static final int DEFAULT_INQUIRY_TIME = 6;

    public final String id;
    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;
    private final Money allowMoney;

    public final String intro;
    public final int sdkRank;
    public int rank;
    public final int inquiryDuration;
    public final String discount;
    public final boolean inMtState;
    public final String inMtMessage;
    private final String sdkTelephone;
    private final String sdkUnknownError;

    public PayChannel(String id, JSONObject data) {
        this.id = id;
        this.shortName = data.optString("sdk_name", "");
        this.iconUrl = data.optString("ico_url", "");
        // A missing sdk_allow_money defaults to "0", which parses as a continuous range whose min
        // and max are both 0.
        this.allowMoney = Money.create(data.optString("sdk_allow_money", "0"));
        this.handyMoney = buildHandyMoney(id,
                data.optString("sdk_allow_money", "0"),
                data.optString("sdk_hand_money", "0"));
        this.sdkRank = data.optInt("sdk_rank");
        this.rank = sdkRank;
        this.discount = data.optString("introduction");
        this.inMtState = checkMtState(data);
        this.inMtMessage = data.optString("shutdown", "");
        this.inquiryDuration = data.optInt("sdk_finish_time", DEFAULT_INQUIRY_TIME);
        this.intro = data.optString("intro", "");
        this.sdkTelephone = data.optString("sdk_telphone");
        // Every ASCII or full-width colon in the message becomes a full-width comma.
        this.sdkUnknownError = data.optString("sdk_unknow_err").replaceAll("[:：]", "，");
    }

    /**
     * Card channels take their quick-buy amounts from the allowed-money string and other channels
     * from sdk_hand_money. Each comma-separated entry is trimmed and parsed, so "10, 30" gives
     * [10, 30], and a non-numeric entry throws NumberFormatException.
     */
    private List<Integer> buildHandyMoney(String id, String allowMoney, String handyMoney) {
        List<Integer> money = new ArrayList<>();
        boolean useAllowMoney = ChannelId.isCard(id);
        String[] moneyStr = (useAllowMoney ? allowMoney : handyMoney).split(",");
        for (String data : moneyStr) {
            money.add(Integer.parseInt(data.trim()));
        }
        return money;
    }

    /**
     * Status 1, and any status other than 0 or 1, yields false. For status 0 the time window
     * decides: with both times set, the channel is in maintenance strictly between them; with only
     * a start, it is in maintenance from then on; with no usable start, it counts as in
     * maintenance at once.
     */
    private static boolean checkMtState(JSONObject channelInfo) {
        boolean isMt = false;
        int stat = channelInfo.optInt("stat");
        long start = toMilliSeconds(channelInfo.optString("starttime"));
        long end = toMilliSeconds(channelInfo.optString("endtime"));

        if (CHANNEL_STAT_NORMAL == stat) return false;
        if (CHANNEL_STAT_MT == stat) {
            long currentTime = System.currentTimeMillis();
            // start and end.
            if (start > 0 && end > 0) {
                isMt = (currentTime > start && currentTime < end);
            } else if (start > 0 && end == 0) {// only start
                isMt = (currentTime > start);
            } else {
                isMt = true;
            }
        }
        return isMt;
    }

    /**
     * An empty string, or one Timestamp.valueOf rejects because it does not follow yyyy-mm-dd
     * hh:mm:ss, maps to 0, which checkMtState reads as unset.
     */
    private static long toMilliSeconds(String str) {
        if (TextUtils.isEmpty(str)) return 0;

        long seconds;
        try {
            seconds = Timestamp.valueOf(str).getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            seconds = 0;
        }
        return seconds;
    }

    @Override
    public int compareTo(PayChannel another) {
        // Orders by ascending rank, so the channel with the lowest rank sorts first.
        return this.rank - another.rank;
    }

    /**
     * The money which a channel supported for quick buying.
     *
     * @return A list of money.
     */
    public List<Integer> handyMoney() {
        return handyMoney;
    }

    @Override
    public String toString() {
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + rank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMtState +
                ", inMtMessage='" + inMtMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }

    /*********** Allow money is a range *************/
    public boolean inRange(int money) {
        return allowMoney.inRange(money);
    }

    public boolean isCard() {
        return ChannelId.isCard(id);
    }

    public boolean isHit(int originMoney) {
        return allowMoney.isHit(originMoney);
    }

    /**
     * The maximum money matched for `originMoney`.
     *
     * @param originMoney     Original money.
     * @param rangeOfMoney    Does this channel has a range for money.
     * @return The matched money, or -1 if none.
     */
    public final int maxMatched(int originMoney, boolean rangeOfMoney) {
        // With a range the Money rule picks the amount; without one only an exact hit is accepted.
        // For example, discrete [10, 30, 50] and 20 gives 50 with a range and -1 without.
        return rangeOfMoney ? allowMoney.maxMatched(originMoney)
                : allowMoney.isHit(originMoney) ? originMoney : Money.NONE;
    }

    public final int minMatched(int originMoney, boolean rangeOfMoney, boolean qualityOfMoney) {
        // Makes the same choice as maxMatched but takes the smallest match, so discrete [10, 30,
        // 50] and 20 gives 30 with a range.
        return rangeOfMoney ? allowMoney.minMatched(originMoney)
                : allowMoney.isHit(originMoney) ? originMoney : Money.NONE;
    }

    public boolean supportMoney(int originMoney, boolean rangeOfMoney, boolean qualityOfMoney) {
        // Both ends must match. For continuous 10-100 with a range, 150 makes both sides -1 and is
        // refused, while 50 is accepted.
        return this.minMatched(originMoney, rangeOfMoney, qualityOfMoney) > Money.NONE &&
                this.maxMatched(originMoney, rangeOfMoney) > Money.NONE;
    }
}
