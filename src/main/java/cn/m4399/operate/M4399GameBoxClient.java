package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.SimpleInitListener;
import cn.m4399.operate.flavor.pad.GameBoxCheck;

public class M4399GameBoxClient {

    /**
     * Initialize the components of game box.
     *
     * @param activity       Provide context and controller.
     * @param config         {@link OperateConfig} How the system be initialized.
     * @param onInitListener The init result listener.
     */
    public static void init(Activity activity, OperateConfig config, final OpeInitedListener onInitListener) {
        // Checked up front because the init callback below calls the listener unconditionally.
        if (onInitListener == null) {
            throw new IllegalArgumentException("OpeInitedListener must not be null");
        }

        // The config must be stored before init, since OperateCenter.init reads it.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User account) {
                onInitListener.onInitFinished();
            }
        });

        // Called after init() returns, not from the init callback.
        GameBoxCheck.init(activity);
    }
}
