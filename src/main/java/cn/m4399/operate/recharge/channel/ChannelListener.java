/*
 * Callback for when the user picks a different payment channel.
 */
package cn.m4399.operate.recharge.channel;

public interface ChannelListener {
    void onChanged(String chId, boolean expanded);
}
