/*
 * Builds a config with GAME_KEY and calls init with a listener that ignores the outcome, so tests
 * that open this activity get an SDK being initialised and read the results through other
 * channels.
 */
package cn.m4399.operate.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.flavor.SimpleInitListener;

/** A game's activity that starts the SDK the way the developer guide has it, and nothing else. */
public class GameActivity extends FragmentActivity {
    /**
     * Package-private so tests in this package can refer to the same key.
     */
    static final String GAME_KEY = "133562";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateCenter center = OperateCenter.getInstance();
        // The config is set before init, which reads it from the center.
        center.setConfig(new OperateConfig.Builder(this).setGameKey(GAME_KEY).build());
        center.init(this, new SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
            }
        });
    }
}
