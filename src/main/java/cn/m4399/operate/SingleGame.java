package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.SimpleInitListener;
import cn.m4399.operate.main.ApiMain;
import cn.m4399.operate.recharge.ApiRecharge;

/**
 * The SDK interfaces for single game.
 */
@SuppressWarnings("WeakerAccess")
public class SingleGame {

    /**
     * doDownload and doInstall take an UpgradeInfo, the same type this callback delivers.
     */
    public static void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> callback) {
        ApiMain.doCheck(activity, callback);
    }

    /**
     * 下载安装包&升级包
     */
    public static void doDownload(UpgradeInfo updateInfo, UpgradeProgress<Void> upgradeProgress) {
        ApiMain.doDownload(updateInfo, upgradeProgress);
    }

    public static void doInstall(UpgradeInfo updateInfo, UpgradeProgress<Void> upgradeProgress) {
        ApiMain.doInstall(updateInfo, upgradeProgress);
    }

    /**
     * Get SDK version.
     *
     * @return the version name of m4399 gaming SDK.
     */
    public static String getVersion() {
        return OperateCenter.getVersion();
    }

    /**
     * Init M4399 gaming SDK.
     *
     * @param activity       The base activity.
     * @param conf           The basis configuration information
     * @param initedListener A listener that monitors the initialization is
     *                       complete.
     */
    public static void init(Activity activity, OperateConfig conf,
                            final OpeInitedListener initedListener) {
        // Stored before init is called, so the config is already set when init runs.
        OperateCenter.getInstance().setConfig(conf);

        OperateCenter.getInstance().init(activity, new SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                // Called on both success and failure; the success flag and the user are not passed
                // on.
                initedListener.onInitFinished();
            }
        });
    }

    /**
     * Recharge interface. The delivery of the goods is completed through
     * {@link #setDeliveringGoodsListener(OnDeliveringGoodsListener)}.
     *
     * @param activity The base activity to show the payment dialog.
     * @param order    The basis order information.
     * @param listener A listener to monitor the payment is completed
     * @see OperateCenter.OnRechargeFinishedListener
     */
    public static void recharge(Activity activity, Order order, OperateCenter
            .OnRechargeFinishedListener listener) {
        OperateCenter.getInstance().recharge(activity, order, listener);
    }

    /**
     * To set the listener that monitor the payment is completed, it means that the order has been
     * paid successfully. Then we can deliver the goods for player then.
     *
     * @param listener The delivery listener
     */
    public static void setDeliveringGoodsListener(OnDeliveringGoodsListener listener) {
        ApiRecharge.singleton().setDeliverListener(listener);
    }

    public interface OnDeliveringGoodsListener {
        /**
         * Call this method to deliver the goods to the player.
         *
         * @param order The finished order.
         * @return Return true if deliver successfully, otherwise return false.
         */
        boolean onDelivering(OrderFinished order);
    }
}
