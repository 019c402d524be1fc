package cn.m4399.operate.recharge.channel.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Id of normal channels and card channels.
 */
public final class ChannelId {
    public final static String YouBi = "0";
    public final static String WechatH5 = "54";
    public final static String WechatMp = "55";
    public final static String QQWallet = "39";
    public final static String AliPay = "77";
    public final static String JinDong = "136";
    public final static String UniPay = "126";
    public final static String YiKaTong = "222";
    // Card channels, including phone cards.
    public final static String JunKa = "160";
    public final static String YiDongKa = "161";
    public final static String LianTongKa = "162";
    public final static String DianXinKa = "163";
    /**
     * Every channel id the client handles must be added here, because PayCon drops any server
     * channel whose id is missing.
     */
    private final static Set<String> AllChannels = new HashSet<>();
    private final static Set<String> CardChannels = new HashSet<>();
    private final static Set<String> PhoneCardChannels = new HashSet<>();
    // Channels without a callback object.
    private final static Set<String> NoCallbackIds = new HashSet<>();

    static {
        AllChannels.add(YouBi);
        AllChannels.add(QQWallet);
        AllChannels.add(WechatH5);
        AllChannels.add(WechatMp);
        AllChannels.add(AliPay);
        AllChannels.add(UniPay);
        AllChannels.add(JinDong);
        AllChannels.add(YiKaTong);
        AllChannels.add(JunKa);
        AllChannels.add(YiDongKa);
        AllChannels.add(LianTongKa);
        AllChannels.add(DianXinKa);

        CardChannels.add(JunKa);
        // YiKaTong counts as a card channel, so, like the other card channels, it takes its
        // quick-buy amounts from its allowed money.
        CardChannels.add(YiKaTong);
        CardChannels.add(YiDongKa);
        CardChannels.add(LianTongKa);
        CardChannels.add(DianXinKa);

        PhoneCardChannels.add(YiDongKa);
        PhoneCardChannels.add(LianTongKa);
        PhoneCardChannels.add(DianXinKa);

        // Only these three channels are in this set. Every other id, including unknown ones,
        // counts as having a callback.
        NoCallbackIds.add(WechatH5);
        NoCallbackIds.add(WechatMp);
        NoCallbackIds.add(QQWallet);
    }

    /**
     * Is the channel a card channel?
     *
     * @param id The channel id.
     * @return true if the channel is a card channel, otherwise false.
     */
    public static boolean isCard(String id) {
        // A null or unknown id gives false, since it is never in the set.
        return CardChannels.contains(id);
    }

    /**
     * True if only the phone cards
     *
     * @param id Channel id
     * @return True if channel is a phone card, otherwise false
     */
    public static boolean isPhoneCard(String id) {
        return PhoneCardChannels.contains(id);
    }

    /**
     * Yes if the channel has no callback object replied to pay api.
     *
     * @param id Channel id
     * @return True if no callback.
     */
    public static boolean noCallbacks(String id) {
        return NoCallbackIds.contains(id);
    }

    /**
     * Does the id supported in this id config.
     *
     * @param id the channel id
     * @return true is supported
     */
    public static boolean support(String id) {
        return AllChannels.contains(id);
    }
}
