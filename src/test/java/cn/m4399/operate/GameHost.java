/*
 * Drives the SDK in tests from a game activity: init wires an OnInitGlobalListener whose callbacks
 * land in Events lists, and until keeps settling until a condition on those lists or the logs
 * holds. settle also finishes the lifecycle of activities that finish on top, so a test can move
 * through screens and return to the game. Listener callbacks may arrive on other threads, so
 * Events guards its reads and writes with its own lock.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.samples.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A game's activity under Robolectric (see Host) that initializes the SDK through
 * OperateCenter.setConfig + init, and waits for the results the SDK delivers.
 */
public class GameHost extends Host {
    /** What OnInitGlobalListener was told, in order; [success, user] for each call. */
    public final Events init = new Events();
    /**
     * Calls to onSwitchUserAccountFinished, as [success, user].
     */
    public final Events switched = new Events();
    /**
     * Calls to onUserAccountLogout, as [success, null].
     */
    public final Events logout = new Events();
    /**
     * Activities already torn down by settle, so none is paused and destroyed twice.
     */
    private final Set<Activity> destroyed = new HashSet<>();
    /** The game's own activity, which the SDK's screens start from. */
    public final Activity game;

    public GameHost() {
        super(FragmentActivity.class);
        // Taken right after the host starts, so it is the first activity; later screens sit on top
        // of it.
        game = top();
        // The floating ball's snap animation re-posts itself at the same instant; under the paused
        // looper its clock never moves, so settle() would never return. The player hides the ball.
        OperateProvider.get().getBallController().hide(FabController.ShowSource.CENTER_SET_HIDE);
    }

    /** Calls setConfig + init with the game key from the activity and waits for onInitFinished. */
    public GameHost init(String gameKey) {
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(new OperateConfig.Builder(game).setGameKey(gameKey).build());
        center.init(game, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                init.add(success, user);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) {
                switched.add(success, user);
            }

            @Override
            public void onUserAccountLogout(boolean success) {
                logout.add(success, null);
            }
        });
        // Returns after 15 s even when init never finished; callers check init themselves.
        return until(init::any, 15000);
    }

    /** Also ends the activity on top once it finished, as Android would (onPause to onDestroy). */
    @Override
    public Host settle(long millis) {
        super.settle(millis);
        Activity top = top();
        // The game's own activity is never torn down here, and the set add makes the check false
        // for an activity already handled.
        if (top != game && top.isFinishing() && destroyed.add(top)) {
            Instrumentation host = InstrumentationRegistry.getInstrumentation();
            host.callActivityOnPause(top);
            host.callActivityOnStop(top);
            host.callActivityOnDestroy(top);
            // A short settle lets the work posted by the lifecycle calls run.
            super.settle(100);
        }
        return this;
    }

    /** A shorter settle after each click: results are awaited with until(). */
    @Override
    public Host settle() {
        return settle(800);
    }

    /** Settles until the condition holds, at most about the given time. */
    public GameHost until(Callable<Boolean> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            // The condition is checked before each settle, so a condition already true costs
            // nothing. The loop may overrun the limit by one settle of 200 ms plus any teardown.
            while (!done.call() && System.currentTimeMillis() < end) {
                settle(200);
            }
        } catch (Exception e) {
            // A condition that throws ends the wait with an unchecked exception rather than a
            // timeout.
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The calls a listener received: for each, a flag or code and a value. */
    public static final class Events {
        public final List<Object[]> all = new ArrayList<>();

        public synchronized void add(Object first, Object second) {
            // Each call becomes a two-element array, read back by index 0 and 1.
            all.add(new Object[]{first, second});
        }

        public synchronized boolean any() {
            return !all.isEmpty();
        }

        public synchronized Object[] last() {
            // Null before any call, so last()[0] then throws.
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }
    }
}
