/*
 * Holds the banners waiting for the one on screen to be dismissed, in first-in first-out order, in
 * one process-wide LinkedList. Only package code can add, take or clear entries, and addBanner
 * ignores null.
 */
package cn.m4399.operate.component;

import java.util.LinkedList;
import java.util.Queue;

public class BannerNotificationQueue {

    private static final BannerNotificationQueue singleton = new BannerNotificationQueue();
    private final Queue<BannerNotification> queue = new LinkedList<>();

    public static BannerNotificationQueue getInstance() {
        return singleton;
    }

    private void offer(BannerNotification bannerNotification) {
        queue.offer(bannerNotification);
    }

    BannerNotification poll() {
        return queue.poll();
    }

    void clear() {
        queue.clear();
    }

    void addBanner(BannerNotification banner) {
        if (banner != null) {
            BannerNotificationQueue.getInstance().offer(banner);
        }
    }
}
