package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.main.ApiMain;

/**
 * OperateAction help you to do something without SDK UI, or to do special things with the UI. For example, support
 * the game, or start wechat to share something and so on, then the result will be reported to the listener.
 */
public class OperateAction {

    /**
     * Perform an action.
     *
     * @param action The action.
     */
    public static int perform(String action) {
        // Passes a null intent. The return value is whatever ApiMain.performAction reports.
        return ApiMain.performAction(action, null);
    }

    /**
     * Perform an action with the intent data.
     *
     * @param action The action.
     * @param intent The intent data.
     */
    public static int perform(String action, Intent intent) {
        // Same as perform(String) but forwards the caller's intent.
        return ApiMain.performAction(action, intent);
    }

    /**
     * Start wechat to share something.
     *
     * @param activity The activity.
     * @param data     The share data.
     * @param listener The share result listener.
     */
    public static void startWechat(Activity activity, String data, OpeResultListener listener) {
        // The share outcome arrives through the listener, not as a return value.
        ApiMain.startWechat(activity, data, listener);
    }

    /**
     * Start weibo to share something.
     *
     * @param activity The activity.
     * @param data     The share data.
     * @param listener The share result listener.
     */

    public static void startWeibo(Activity activity, String data, OpeResultListener listener) {
        ApiMain.startWeibo(activity, data, listener);
    }

    /**
     * Support the game.
     *
     * @param data     The extra data.
     * @param listener The support result listener.
     */
    public static void support(String data, OpeResultListener listener) {
        // The support outcome is reported only to the listener.
        ApiMain.support(data, listener);
    }
}
