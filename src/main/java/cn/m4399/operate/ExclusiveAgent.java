package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.EaApi;

/**
 * This is for exclusive agency, for the general access please use {@link OperateCenter} instead.
 */
public class ExclusiveAgent {

    /**
     * Exclusive agent initialization listener.
     */
    public interface OnInitGlobalListener extends OpeInitedListener {
    }

    /**
     * This OnInitGlobalListener is ExclusiveAgent's own type extending OpeInitedListener, not
     * OperateCenter.OnInitGlobalListener. The config goes straight to EaApi instead of being set
     * on OperateCenter here.
     */
    public static void init(Activity activity, OperateConfig config, OnInitGlobalListener listener) {
        EaApi.getInstance().init(activity, config, listener);
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static boolean isActivityEnabled() {
        // The deprecated methods below still forward to EaApi, so existing callers get the same
        // results.
        return EaApi.getInstance().isActivityEnabled();
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static boolean isGameHubEnabled() {
        return EaApi.getInstance().isGameHubEnabled();
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static boolean isGiftEnabled() {
        return EaApi.getInstance().isGiftEnabled();
    }

    /**
     * 本方法风控。请参考示例代码。
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static boolean isHasActivity() {
        return EaApi.getInstance().isHasActivity();
    }

    /**
     * 本方法风控。请参考示例代码。
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static boolean isHasGift() {
        return EaApi.getInstance().isHasGift();
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static void openActivityDetailById(Activity activity, String activityId) {
        EaApi.getInstance().openActivityDetailById(activity, activityId);
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static void openGameDetail(Activity activity) {
        EaApi.getInstance().openGameDetail(activity);
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static void openGameHub(Activity activity) {
        EaApi.getInstance().openGameHub(activity);
    }

    /**
     * Presently, it is no need to use.
     *
     * @deprecated 方法降级，参见示例代码
     */
    @Deprecated
    public static void openGiftDetailById(Activity activity, String giftId) {
        EaApi.getInstance().openGiftDetailById(activity, giftId);
    }

    /**
     * Present a activity gift code to user.
     *
     * @param activityId         The activity id.
     * @param code               The gift code instance.
     * @param useActivityGiftListener The result listener.
     */
    public static void useActivityCode(String activityId, String code, OpeResultListener useActivityGiftListener) {
        // Goes through EaApi, while OperateCenter.useActivityCode goes through ApiMain. The
        // signatures match but the paths differ.
        EaApi.getInstance().useActivityCode(activityId, code, useActivityGiftListener);
    }

    /**
     * Present a game gift code to user.
     *
     * @param giftId             The game gift id.
     * @param code               The gift code instance.
     * @param useActivityGiftListener The result listener.
     */
    public static void useGiftCode(String giftId, String code, OpeResultListener useActivityGiftListener) {
        // Same EaApi path as useActivityCode. The listener receives the result.
        EaApi.getInstance().useGiftCode(giftId, code, useActivityGiftListener);
    }
}
