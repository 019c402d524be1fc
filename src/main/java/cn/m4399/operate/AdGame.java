package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.SimpleInitListener;

public class AdGame {

    /**
     * Init ad game sdk.
     *
     * @param activity   Activity object.
     * @param config     OperateConfig
     * @param onInitFlag OpeInitedListener
     */
    public static void init(Activity activity, OperateConfig config, final OpeInitedListener onInitFlag) {
        // The config is stored first because OperateCenter.init hands getConfig() to ApiMain.init.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User account) {
                // The success flag and the user are dropped, so the listener hears only that init
                // finished, whatever the outcome.
                onInitFlag.onInitFinished();
            }
        });
    }

    /**
     * Get ad game sdk version code.
     *
     * @return The version code.
     */
    public static String getVersion() {
        return OperateCenter.getVersion();
    }
}
