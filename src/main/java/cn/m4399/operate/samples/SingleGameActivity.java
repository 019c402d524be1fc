/*
 * Runs a landscape single-game screen that initialises SingleGame, registers a delivery listener
 * for finished orders, and offers upgrade and recharge handlers that take the clicked view.
 * onCreate does its setup in order: orientation, notch handling, layout, SDK init, then the
 * delivery listener, so the listener is in place before a recharge button press can reach
 * SingleGame.recharge. Each recharge builds a fresh Order and only logs the outcome.
 */
package cn.m4399.operate.samples;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import cn.m4399.operate.OpeInitedListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.SingleGame;

public class SingleGameActivity extends FragmentActivity {
    /**
     * TODO: Apply your game key here to interconnect with the SDK.
     */
    private static final String GAME_KEY = "133562";

    private static final String TAG = "【Demo】";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GameSettings.compactNotch(this);
        setContentView(R.layout.single_game_activity);

        // The config enables excess support, while each order built in onRechargeBtnClicked turns
        // it off for itself.
        SingleGame.init(this, new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setSupportExcess(true)
                .compatNotch(true).build(), new OpeInitedListener() {
            @Override
            public void onInitFinished() {
            }
        });

        // Delivers the goods of finished orders; register it before any recharge calls.
        SingleGame.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished orderFinished) {
                // Return true if the delivering succeeded or false otherwise.
                Log.i(TAG, orderFinished.money() + " "
                        + orderFinished.conclude().first + " " + orderFinished.conclude().second);
                // This sample logs the amount and both parts of conclude() and then always reports
                // delivery as successful.
                return true;
            }
        });
    }

    public void onUpgradeBtnClicked(View clicked) {
        // A new UpgradeController is created for every click and handed this activity plus the
        // clicked view.
        new UpgradeController().doUpgrade(this, clicked);
    }

    /**
     * Each click creates a new Order from the fixed value 6 and a fresh mark from
     * GameSettings.createUniqueMark, then starts the recharge with it.
     */
    public void onRechargeBtnClicked(View clicked) {
        // Create a unique order for a recharge request.
        final Order myOrder = new Order(6, GameSettings.createUniqueMark())
                .supportExcess(false)
                // Change the default recharge commodity.
                .commodity(getString(R.string.recharge_commodity_name));
        // Start real recharging.
        SingleGame.recharge(this, myOrder, new OperateCenter.OnRechargeFinishedListener() {
            @Override
            public void onRechargeFinished(boolean success, int resultCode, String message) {
                Log.i(TAG, resultCode + " " + message);
            }
        });
    }
}
