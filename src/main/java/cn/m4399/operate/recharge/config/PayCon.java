/*
 * Parses the channel-list response, where each key of pay_config is a channel id. Each supported
 * id with an object value becomes a PayChannel, and the list is then sorted by rank. PayConfig
 * later takes the list and permNum through feedConf.
 */
package cn.m4399.operate.recharge.config;

import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayCon implements ResponseModel {
    private static final int DEFAULT_PERM_NUM = 3;

    final List<PayChannel> channelList = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Needs code 200 and a pay_config object, though parse still guards against its absence.
        return code == 200 && data.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject chs = data.optJSONObject("pay_config");
        if (null != chs) {
            for (Iterator<String> it = chs.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject ch = chs.optJSONObject(id);
                // Skip channels that are not supported by the client or lack configuration.
                if (!ChannelId.support(id) || null == ch) continue;

                channelList.add(new PayChannel(id, ch));
            }

            // Sort, left small first.
            Collections.sort(channelList, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel lhs, PayChannel rhs) {
                    return lhs.rank - rhs.rank;
                }
            });
        }
        // Read even when pay_config is absent, and defaults to 3.
        this.permNum = data.optInt("perm_num", DEFAULT_PERM_NUM);
    }
}
