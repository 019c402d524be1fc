/*
 * Schedules one check OFFSET seconds after start that reads whether the app is active and reports
 * the opposite to the bridge as the background flag; clear drops any pending check.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.OperateProvider;

class AntiForegroundTask {

    private static final int OFFSET = 5;
    private final AlTimer timer = new AlTimer();
    private final AntiBridge bridge;

    AntiForegroundTask(AntiBridge bridge) {
        this.bridge = bridge;
    }

    void clear() {
        timer.clear();
    }

    void start() {
        timer.schedule(task, OFFSET * 1000L);
    }

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            final boolean backToBg = !OperateProvider.get().isAppActive();
            bridge.onAppStateUpdated(backToBg);
        }
    };
}
