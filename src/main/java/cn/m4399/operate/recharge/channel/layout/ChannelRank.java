/*
 * Groups pay channels that share a rank into one list entry, keeping the first channel's display
 * data and the ids of every grouped channel. Support is true when the current order accepts any
 * grouped id. Maintenance stays true only while every grouped channel is in maintenance.
 */
package cn.m4399.operate.recharge.channel.layout;

import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.PayChannel;

import java.util.HashSet;
import java.util.Set;

class ChannelRank implements Comparable<ChannelRank> {
    private final Set<String> children = new HashSet<>();
    public final String name;
    public final String iconUrl;
    public final int rank;
    public final String discount;
    boolean inMtState;
    private final String id;
    /**
     * True when the first channel's id equals the selected id passed at construction.
     */
    final boolean defaultOne;

    public ChannelRank(PayChannel model, String selected) {
        id = model.id;
        children.add(id);
        name = model.shortName;
        iconUrl = model.iconUrl;
        rank = model.rank;
        discount = model.discount;

        inMtState = model.inMtState;

        defaultOne = id.equals(selected);
    }

    private boolean canSupport(String channelId) {
        return ApiRecharge.singleton().order() != null &&
                ApiRecharge.singleton().order().supportChannel(channelId);
    }

    @Override
    public int compareTo(ChannelRank another) {
        // Orders ascending by rank, so rank 1 sorts before rank 3.
        return rank - another.rank;
    }

    /**
     * Adds an id to the group; the maintenance flag stays true only if both sides were in
     * maintenance.
     */
    public void compose(PayChannel model) {
        children.add(model.id);

        // Merge states
        inMtState = inMtState && model.inMtState;
    }

    public boolean contains(String channelId) {
        return children.contains(channelId);
    }

    public String id() {
        // Returns whichever id the hash set's iterator yields first, which need not be the
        // constructing channel's id once several channels are grouped.
        return children.iterator().next();
    }

    public boolean inMtState() {
        return inMtState;
    }

    public boolean supported() {
        for (String id : children) {
            if (canSupport(id)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + id + "'" +
                ", name='" + name + "'" +
                ", url='" + iconUrl + "'" +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + supported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + children +
                '}';
    }
}
