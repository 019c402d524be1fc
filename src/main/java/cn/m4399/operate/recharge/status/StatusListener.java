/*
 * Single callback that tells the status page the pay status has changed, so it can rebuild.
 */
package cn.m4399.operate.recharge.status;

/**
 * Told when the pay status has changed, so the status page can be built again.
 */
interface StatusListener {
    void onStatusChanged();
}
