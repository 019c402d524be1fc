/*
 * A landscape game activity, plus helpers that set up and tear down the ball tests. start resets
 * the ball's static flags, builds the Host, waits for the SDK's init, fetches the cloud user for a
 * state and makes it current. quit undoes the ball, the dialogs, the activity and the user, so the
 * next test starts without them. until is the polling loop both of them rely on.
 */
package cn.m4399.operate.extension;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.flavor.SimpleInitListener;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * A landscape game activity that initializes the SDK when created, run by Host, with a user made
 * current the way a login ends: the stand-in's oauth answer for a state, announced to the SDK.
 */
public class UcGame extends FragmentActivity {
    public static final String GAME_KEY = "133562";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is set both on the activity and in the SDK config, so the two agree.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(new OperateConfig.Builder(this).setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).build());
        // The init result is ignored; start waits on ApiMain.inited instead.
        center.init(this, new SimpleInitListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
            }
        });
    }

    /** Starts the game, waits for init and logs in the user of the state. */
    public static Host start(String state) {
        // The ball's process-wide flags start as in a new process.
        ReflectionHelpers.setStaticField(type("fab.SensorCheck"), "support", false);
        ReflectionHelpers.setStaticField(type("fab.AssistHideDialog"), "show", false);
        ReflectionHelpers.setStaticField(type("fab.AssistHideDialog"), "hide", false);
        Host host = new Host(UcGame.class);
        until(host, cn.m4399.operate.main.ApiMain::inited, 10000);
        // A one-element array lets the anonymous listener hand its result out.
        final UserModel[] user = new UserModel[1];
        OperateProvider.get().syncCloudUser(state, "", new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                user[0] = result.data();
            }
        });
        // The listener may answer during later settles, so this polls for it for up to ten
        // seconds.
        until(host, () -> user[0] != null, 10000);
        OperateProvider.get().refreshUser(user[0]);
        host.settle(500);
        return host;
    }

    /**
     * The player logs out and leaves the game. The ball of the game activity and the hide choice
     * are dropped as a new process would not have them (they would outlive the test in the SDK's
     * singletons).
     */
    public static void quit(Host host) {
        Object fab = OperateProvider.get().getBallController();
        ReflectionHelpers.setField(fab, "onAssistHide", false);
        ReflectionHelpers.callInstanceMethod(fab, "destroy");
        // Clearing the activity reference after destroy keeps the controller, which lives on in
        // the SDK, from holding the finished game.
        ReflectionHelpers.setField(fab, "mGameActivityRef", null);
        // Every dialog the shadow recorded is dismissed, including any the test left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        Activity game = OperateProvider.get().gameActivity();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run in the order the system uses, so anything watching the
        // activity's lifecycle sees a normal exit.
        in.callActivityOnPause(game);
        in.callActivityOnStop(game);
        in.callActivityOnDestroy(game);
        OperateProvider.get().resetUser();
        host.settle(200);
    }

    private static Class<?> type(String name) {
        try {
            // name is relative to the extension package, e.g. fab.SensorCheck; a missing class
            // becomes an unchecked IllegalStateException.
            return Class.forName("cn.m4399.operate.extension." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settles until the condition holds, at most about the given time; returns whether it held. */
    public static boolean until(Host host, Callable<Boolean> done, long millis) {
        // The deadline is measured in wall time, not on the looper's clock.
        long end = System.currentTimeMillis() + millis;
        try {
            // The condition is checked before every settle: if it already holds, true comes back
            // without any settle, and the last settle may run past the deadline by up to one
            // settle.
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                host.settle(100);
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
