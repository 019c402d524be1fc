/*
 * Keeps the last chosen recharge channel ID in SDK preferences, together with a marker for which
 * of channels "54" and "55" were configured last time. On each config load,
 * cleanHistoryWechatIfNeed compares that marker with the new config. It clears the remembered
 * channel when it is "54" and the availability of the two channels has changed, then stores the
 * new marker.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkPreference;

public class PayPref {
    private static final String KEY_LATEST_CHANNEL = "PayPref.KEY_LATEST_CHANNEL";
    private static final String KEY_WECHAT_CHANNEL = "PayPref.KEY_WECHAT_CHANNEL";

    /**
     * Example: the remembered channel is "54" and the stored marker is "54". If the new config has
     * both "54" and "55", the remembered channel becomes "" and the marker becomes "5455". If
     * neither case matches, only the marker is refreshed.
     */
    public static void cleanHistoryWechatIfNeed(PayConfig config) {
        String memoChannel = getChannelId("");
        String prevWechat = getWechatId();

        boolean hasWechatH5 = config.channel("54") != null;
        boolean hasWechatMp = config.channel("55") != null;

        AlLog.v("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s", memoChannel, prevWechat, hasWechatH5,
                hasWechatMp);

        // 上次仅有微信 H5，现在两种微信都可用，重置记住的渠道
        if ("54".equals(memoChannel) && "54".equals(prevWechat) && hasWechatH5
                && hasWechatMp) {
            saveChannelId("");
        }

        // 上次两种微信都可用，现在仅有微信 H5，重置记住的渠道
        if ("54".equals(memoChannel) && "5455".equals(prevWechat) && hasWechatH5
                && !hasWechatMp) {
            saveChannelId("");
        }

        saveWechatId(hasWechatH5, hasWechatMp);

        AlLog.v("*** currChannel: %s currWechat: %s", getChannelId(""), getWechatId());
    }

    /**
     * 读取记住的充值渠道 ID
     *
     * @return 充值渠道的 ID
     */
    public static String getChannelId(String defaultId) {
        return SdkPreference.get(KEY_LATEST_CHANNEL, defaultId);
    }

    private static String getWechatId() {
        return SdkPreference.get(KEY_WECHAT_CHANNEL, "");
    }

    public static void saveChannelId(String channelId) {
        AlLog.v("--- save channel: %s", channelId);
        SdkPreference.set(KEY_LATEST_CHANNEL, channelId);
    }

    /**
     * The marker is "5455" when both channels exist, "54" or "55" when only one does, and "" when
     * neither does. The checks above compare against exactly these strings.
     */
    private static void saveWechatId(boolean hasWechatH5, boolean hasWechatMp) {
        String id = "";
        if (hasWechatH5 && hasWechatMp) {
            id = "5455";
        } else if (hasWechatH5) {
            id = "54";
        } else if (hasWechatMp) {
            id = "55";
        }
        SdkPreference.set(KEY_WECHAT_CHANNEL, id);
    }
}
