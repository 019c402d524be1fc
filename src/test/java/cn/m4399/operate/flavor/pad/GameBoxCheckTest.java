/*
 * Starts M4399GameBoxClient.init for a paid pad game and works the check page it opens by changing
 * the simulated network, installed packages and activity results under it. steps reads each row's
 * title and, when shown, its action text, and act clicks that action; row 0 is the network, row 1
 * the game box and row 2 the purchase. The purchase is checked by starting the box's check
 * activity for a result, and nextCheck takes that intent so the test can answer it. The init
 * callback counted in inits must stay silent until a purchased answer, after which the page
 * finishes and play time is reported.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.M4399GameBoxClient;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.flavor.FlavorHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M4399GameBoxClient.init of a paid pad game: the check page of network, game box and purchase. */
@RunWith(RobolectricTestRunner.class)
public class GameBoxCheckTest {
    private FlavorHost host;
    /**
     * Calls of the init callback; the flow expects exactly one, and only after the purchase is
     * confirmed.
     */
    private int inits;

    private Activity start() {
        host = new FlavorHost();
        M4399GameBoxClient.init(host.top(), new OperateConfig.Builder(host.top()).setGameKey("133564").build(),
                () -> inits++);
        // Waits up to 15 s for OperateActivity to be on top, then 300 ms more for its rows to be
        // filled.
        host.until(() -> host.top().getClass().getSimpleName().equals("OperateActivity"), 15000).settle(300);
        return host.top();
    }

    /** Each step's title and, where shown, its action. */
    private List<String> steps() {
        ViewGroup items = (ViewGroup) host.find("m4399_pad_id_ll_item");
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // A hidden action leaves the title alone in the entry, which is how rows without a
            // step to take are told apart.
            TextView action = items.getChildAt(i).findViewById(cn.m4399.operate.R.id.m4399_pad_tv_set_action);
            steps.add(((TextView) items.getChildAt(i).findViewById(cn.m4399.operate.R.id.m4399_pad_tv_title)).getText()
                    + (action.getVisibility() == View.VISIBLE ? " / " + action.getText() : ""));
        }
        return steps;
    }

    /**
     * Clicks the action view of the row at the given index, counted as steps lists them.
     */
    private void act(int step) {
        ViewGroup items = (ViewGroup) host.find("m4399_pad_id_ll_item");
        items.getChildAt(step).findViewById(cn.m4399.operate.R.id.m4399_pad_tv_set_action).performClick();
    }

    /**
     * Without the box the check waits for network and box; with it, the box checks the purchase
     * and init goes on once the game is bought.
     */
    @Test
    public void theCheckPageFollowsNetworkBoxAndPurchase() {
        Activity page = start();
        assertEquals(Arrays.asList("网络已连接", "未安装游戏盒 / 立即安装", "购买游戏"), steps());
        // The box row's install action opens the download dialog.
        act(1);
        host.settle(500);
        assertEquals("BoxDownloadDialog", FlavorHost.dialog().getClass().getSimpleName());
        FlavorHost.dialog().dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline case has been seen.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The page refreshes on the connectivity broadcast, not by polling, so the broadcast is
        // what updates the network row.
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(300);
        assertEquals("网络未连接", steps().get(0).split(" / ")[0]);
        act(0);
        // Offline, the network row's action opens the wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Installing a package under the box's name and broadcasting ACTION_PACKAGE_ADDED makes
        // the page see the box and start the purchase check.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.3.0.40";
        shadowOf(page.getPackageManager()).installPackage(box);
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        Intent check = nextCheck();
        // The check is started by action and names this app in the game_package extra.
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID " + page.getPackageName(),
                check.getAction() + " " + check.getStringExtra("game_package"));
        assertEquals("网络已连接 / 已安装游戏盒", steps().get(0) + " / " + steps().get(1));

        // A not-purchased answer turns row 2 into a buy action.
        shadowOf(page).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra("result", GameBoxCheck.RESULT_NOT_PURCHASE));
        assertEquals("未购买本游戏 / 立即购买", steps().get(2));
        act(2);
        // Buying opens a gameDetail URI for this app's package, which the box is expected to
        // handle.
        assertEquals("m4399://gameDetail?package=" + page.getPackageName(),
                String.valueOf(shadowOf(page).getNextStartedActivity().getData()));
        // Back from the box, the purchase is checked again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        shadowOf(page).receiveResult(nextCheck(), Activity.RESULT_OK, new Intent().putExtra("result", GameBoxCheck.RESULT_FAILURE));
        assertEquals("检查失败 / 重试", steps().get(2));
        // While the check has failed, init has not finished and the game is still kept waiting.
        assertEquals("the game waits", 0, inits);
        act(2);
        // The purchased answer carries the uid and the report URL that the play-time reports use.
        shadowOf(page).receiveResult(nextCheck(), Activity.RESULT_OK, new Intent().putExtra("result", GameBoxCheck.RESULT_PURCHASED)
                .putExtra("uid", "4001").putExtra("report_url", "https://m.api.example/pad/play-time.html"));
        assertEquals("已购买本游戏", steps().get(2));
        // The init callback comes on a later turn of the looper, hence the wait.
        host.until(() -> inits > 0, 5000);
        assertEquals(1, inits);
        assertTrue(page.isFinishing());
        // The play time goes to the box's report url every 6 seconds.
        host.until(() -> logged("pad/play-time.html", "4001"), 8000);
        assertTrue(logged("pad/play-time.html", "4001"));
    }

    private Intent nextCheck() {
        // Idling the main looper first lets any pending startActivityForResult be recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.top()).getNextStartedActivityForResult().intent;
    }

    /**
     * Only parts[0] and parts[1] are used, so callers must pass at least two; a log line must
     * contain both.
     */
    private static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(parts[0]) && item.msg.contains(parts[1])) {
                return true;
            }
        }
        return false;
    }
}
