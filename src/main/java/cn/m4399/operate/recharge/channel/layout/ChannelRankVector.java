/*
 * Splits the configured channels into exposed and folded ranks, merging only adjacent channels
 * that have equal rank. With permNum 2, ranks 1, 1, 2, 3 expose ranks 1 and 2 and fold 3.
 */
package cn.m4399.operate.recharge.channel.layout;

import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.recharge.config.PayConfig;

import java.util.ArrayList;
import java.util.List;

class ChannelRankVector {
    private final List<ChannelRank> exposed = new ArrayList<>();
    final List<ChannelRank> folded = new ArrayList<>();

    ChannelRankVector(String defaultChannel) {
        PayConfig config = ApiRecharge.singleton().config();
        int permNum = config.permNum();
        List<PayChannel> sortedList = config.channels();
        ChannelRank rank = null;
        for (int i = 0; i < sortedList.size(); i++) {
            PayChannel model = sortedList.get(i);
            if (null == rank || model.rank != rank.rank) {
                rank = new ChannelRank(model, defaultChannel);

                (exposed.size() >= permNum || !rank.supported() ? folded : exposed).add(rank);
            } else {
                rank.compose(model);
            }
        }
    }

    /**
     * With includeAll, the folded ranks are appended to the exposed list itself, so the change
     * persists for later calls.
     */
    List<ChannelRank> exposed(boolean includeAll) {
        if (includeAll) {
            exposed.addAll(folded);
        }
        return exposed;
    }
}
