/*
 * Shows a landscape screen with a single TextView naming this class, then starts the SDK through
 * M4399GameBoxClient.init with a landscape, notch-compatible configuration built from the game
 * key. Nothing happens when initialisation finishes, since the listener body is empty.
 */
package cn.m4399.operate.samples;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.m4399.operate.M4399GameBoxClient;
import cn.m4399.operate.OpeInitedListener;
import cn.m4399.operate.OperateConfig;

public class PadGameActivity extends FragmentActivity {
    /**
     * TODO: Apply your game key here to interconnect with the SDK.
     */
    private static final String GAME_KEY = "133564";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GameSettings.compactNotch(this);
        TextView tv = new TextView(this);
        tv.setText(getClass().getName());
        setContentView(tv);
        // The orientation given to the builder repeats the one requested at the top of onCreate,
        // so both agree.
        M4399GameBoxClient.init(this, new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .compatNotch(true).build(), new OpeInitedListener() {
            @Override
            public void onInitFinished() {
            }
        });
    }
}
