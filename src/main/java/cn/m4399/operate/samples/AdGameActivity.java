/*
 * Shows a landscape screen whose only content is a TextView holding the activity's class name,
 * then initialises the AdGame SDK with this activity's game key. The orientation requested in
 * onCreate matches the one passed in the configuration, and the init listener does nothing when
 * setup finishes.
 */
package cn.m4399.operate.samples;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.m4399.operate.AdGame;
import cn.m4399.operate.OpeInitedListener;
import cn.m4399.operate.OperateConfig;

public class AdGameActivity extends FragmentActivity {
    /**
     * TODO: Apply your game key here to interconnect with the SDK.
     */
    private static final String GAME_KEY = "133566";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GameSettings.compactNotch(this);
        TextView tv = new TextView(this);
        tv.setText(getClass().getName());
        setContentView(tv);
        // Init starts after setContentView, so the placeholder screen is already in place when the
        // SDK is set up.
        AdGame.init(this, new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .compatNotch(true).build(), new OpeInitedListener() {
            @Override
            public void onInitFinished() {
            }
        });
    }
}
