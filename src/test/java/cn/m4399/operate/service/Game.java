/*
 * Brings up a logged-in player once per sandbox: start() builds a plain activity, and only when
 * the SDK has no user yet does it write the SDK's kept login state, init the SDK and answer the
 * real-name dialog if one appears. await() is the one way of waiting here: it runs the main looper
 * and moves its clock forward until a condition holds, and Reply.get() uses it to block on SDK
 * callbacks. Because the login survives between tests, each test calls start() first and relies on
 * whatever account is already there.
 */
package cn.m4399.operate.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.flavor.SimpleInitListener;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.support.persist.SdkPreference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.Service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's side of the service tests: an activity that inits the SDK for a player who logged in
 * on this device before (the SDK finds the state and uid it kept and validates them with the
 * server) and who verifies an adult's real name if the anti-addiction dialog asks; and waits for
 * the SDK's answers. The SDK keeps its user, and each service its init, for the whole sandbox.
 */
public final class Game {
    /**
     * Service.uid turns this state into the uid stored next to it, so the server accepts the pair.
     */
    private static final String STATE = "service-player";
    /**
     * Counts full inits, so each one gets a different game key: 27030, then 27031, and so on.
     */
    private static int starts;

    private Game() {
    }

    /** An activity of the game with the SDK inited and the player logged in. */
    public static Activity start() throws Exception {
        GameServer.start();
        // A bare Activity is enough, since the tests only need a context and something to host the
        // SDK's dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's task on top, as on a device (the ball asks for it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, Activity.class);
        // The shadow ActivityManager now reports this single task with the game's activity on top.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Once the player is logged in, later calls skip init and go straight to the final await.
        if (!OperateCenter.getInstance().isLogin()) {
            // Init runs in full once per game key: after a logout the game starts under another.
            OperateConfig config = new OperateConfig.Builder(activity).setGameKey("2703" + starts++).build();
            // What the SDK kept of the last login: the user's state and uid, the agreed protocol.
            ApiInitialize.initSdkContext(activity, config);
            // These values must be written after initSdkContext and before init(), so that init
            // finds a user from an earlier login to validate.
            SdkPreference.instance("device").putString("state", STATE)
                    .putString("UID", Service.uid(STATE)).apply();
            // Marks the protocol as already agreed, so init does not stop to show the protocol
            // dialog.
            SdkPreference.set("key_auth_agreement_protocol", "1");
            OperateCenter.getInstance().setConfig(config);
            OperateCenter.getInstance().init(activity, new SimpleInitListener() {
                @Override
                public void onInitFinished(boolean success, User user) {
                }
            });
            // Init ends either in a login or in the real-name dialog with an empty name field, and
            // the wait stops at whichever comes first.
            await(() -> OperateCenter.getInstance().isLogin() || realNameAsked());
            if (!OperateCenter.getInstance().isLogin()) {
                ((TextView) find("m4399_ope_id_edt_name")).setText("Zhao Liu");
                ((TextView) find("m4399_ope_id_edt_identify")).setText("110101199001011237");
                // The commit completes the real-name step, and the await below then waits for the
                // login it leads to.
                find("m4399_ope_id_tv_commit").performClick();
            }
        }
        await(() -> OperateCenter.getInstance().isLogin());
        return activity;
    }

    private static boolean realNameAsked() {
        View name = find("m4399_ope_id_edt_name");
        // An empty field means the dialog is waiting for input; once the name is filled in, the
        // check turns false.
        return name != null && ((TextView) name).getText().length() == 0;
    }

    /** A view by id name in a dialog on screen. */
    private static View find(String idName) {
        // Returns null when no showing dialog holds the id, unlike Host.find, which throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                View root = dialog.getWindow().getDecorView();
                View view = root.findViewById(root.getResources().getIdentifier(idName, "id",
                        root.getContext().getPackageName()));
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until done, a frame (16 ms of its clock) at a time, so that animations
     * that post themselves until their time is up come to an end.
     */
    public static void await(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The limit is 15 s of wall time, after which the final assert fails with "no answer in
        // time".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The cap of 200 tasks ends a round even if the queue never empties, and the 16 ms
            // step then lets timed posts become due.
            for (int i = 0; i < 200 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                // The 5 ms sleep gives the SDK's worker threads real time between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** One answer of the SDK. */
    public static final class Reply<T> implements OpeDataListener<T> {
        public int code;
        public String message;
        public T data;
        public boolean done;

        @Override
        public void onFinished(int code, String message, T data) {
            this.code = code;
            this.message = message;
            this.data = data;
            done = true;
        }

        /** Waits for the answer. */
        public Reply<T> get() {
            // Runs the main looper until the callback arrives, and fails after 15 s if it never
            // comes.
            await(() -> done);
            return this;
        }
    }
}
