/*
 * An immutable row of a ranking chart: the rank, the role's server, user and role identity, its
 * avatar and its score, all set once by the constructor.
 */
package cn.m4399.operate.api;

/**
 * One role's place in a ranking chart.
 */
public class ChartItem {
    public final int rank;
    public final int serverId;
    public final String uid;
    public final String roleId;
    public final String roleName;
    public final String roleAvatar;
    /**
     * A float holds integers exactly only up to 16777216, so a larger score may be rounded.
     */
    public final float score;

    public ChartItem(int rank, int serverId, String uid, String roleId, String roleName,
            String roleAvatar, float score) {
        this.rank = rank;
        this.serverId = serverId;
        this.uid = uid;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleAvatar = roleAvatar;
        this.score = score;
    }
}
