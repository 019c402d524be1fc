/*
 * Holds the shared state and entry points for the game-box ownership check. init stores the game
 * package name, defaulting to the activity's own package. openCheckFlowPage launches CheckFragment
 * only when a package name is set and the config switch is on; otherwise it reports OK at once.
 * The other helpers send intents to the game box. startCheck requests the paid check for a result,
 * which CheckFragment matches by REQUEST_CODE and decodes with the RESULT_ constants from the
 * "result" extra.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.persist.PublicSetting;

public class GameBoxCheck {
    /**
     * Matched by CheckFragment.onActivityResult to recognise the paid-check reply.
     */
    final static int REQUEST_CODE = 2;

    final static String GAME_BOX_MIN_VERSION_SUPPORT = "3.8.1";
    /**
     * Also used as a row state in CheckFragment, meaning the step is not yet checkable.
     */
    final static int REQUIRE_CHECK = -1;

    final static int RESULT_NOT_LOGIN = 1;
    final static int RESULT_NOT_PURCHASE = 2;
    final static int RESULT_PURCHASED = 3;
    final static int RESULT_FAILURE = 4;
    final static String GAME_BOX_MIN_VERSION_SUPPORT_ORIENTATION = "6.3.0.37";

    /**
     * Set by openCheckFlowPage and called with OK by CheckFragment once ownership is confirmed.
     */
    static AlListener<Void> innerListener;
    static String packageName;

    public static void init(Activity activity) {
        packageName = PublicSetting.get("game_package_name_key", activity.getPackageName());
    }

    public static boolean isChecking() {
        // Both conditions are needed: init must have run, and the config switch must be on.
        return packageName != null && OperateProvider.get().config().fuFei.switched;
    }

    /**
     * 开启所有权检测页面
     */
    public static void openCheckFlowPage(Activity activity, AlListener<Void> finishListener) {
        if (GameBoxCheck.isChecking()) {
            // The listener is stored statically before launch, because CheckFragment reaches it
            // only through this field.
            GameBoxCheck.innerListener = finishListener;
            AbsActivity.Launcher(activity, OperateActivity.class)
                    .fragment(CheckFragment.class)
                    .start();
        } else {
            finishListener.onFinished(AlResult.OK);
        }
    }

    static void openGameDetail(Context context) {
        Intent gameDetailIntent = new Intent();
        // The package name is appended unencoded to the query string.
        gameDetailIntent.setData(Uri.parse("m4399://gameDetail?package=" + GameBoxCheck.packageName));
        context.startActivity(gameDetailIntent);
    }

    static void openLogin(Context context) {
        Intent loginInIntent = new Intent("com.m4399.gamecenter.action.ROUTER");
        loginInIntent.putExtra("intent.from", "pay_sdk");
        loginInIntent.putExtra("routerUrl", "login");
        context.startActivity(loginInIntent);
    }

    static void startCheck(Fragment fragment) {
        Intent startCheck = new Intent();
        startCheck.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        startCheck.putExtra("game_package", GameBoxCheck.packageName);
        // Asks the game box for landscape only when the game is not portrait and the box is at
        // least the orientation-aware version.
        if (!OperateCenter.getInstance().getConfig().isPortrait()) {
            if (App.gameBoxVersion().compareTo(GAME_BOX_MIN_VERSION_SUPPORT_ORIENTATION) >= 0) {
                startCheck.putExtra("orientation", 0);  //强制横屏代码
            }
        }
        // Launched from the fragment, so the reply arrives in that fragment's onActivityResult.
        fragment.startActivityForResult(startCheck, GameBoxCheck.REQUEST_CODE);
    }
}
