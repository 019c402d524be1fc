/*
 * A singleton with no state. isEnabled() reads the circle switch from the current config, and
 * open() starts the game box on the game's forum, tagged with the from-out source string.
 */
package cn.m4399.operate.flavor.ea.gamehub;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.provider.OperateProvider;

/**
 * The game's hub (its circle) in the game box.
 */
public class GameHubApi {
    private static final GameHubApi sInstance = new GameHubApi();

    public static GameHubApi getInstance() {
        return sInstance;
    }

    public boolean isEnabled() {
        return OperateProvider.get().config().dujia.circleSwitched;
    }

    public void open(Activity activity) {
        // Does not check isEnabled(); the caller decides whether to open.
        new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out).forum().start(activity);
    }
}
