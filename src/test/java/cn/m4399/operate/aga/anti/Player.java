/*
 * A test activity plus static helpers shared by the anti-addiction tests. start writes the
 * returning player into the SDK's preferences, derives a game key from the uid, clears loggedIn
 * and reports this activity as the top task before building the Host. onCreate then configures and
 * inits the SDK with that key, and onInitFinished records the user in loggedIn. Tests read dialogs
 * with showing, move time with play and build id numbers with card.
 */
package cn.m4399.operate.aga.anti;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.security.Crypt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game whose player logged in before: the SDK stored the user's state and uid and the accepted
 * login agreement, so init validates that user with the server and runs the anti-addiction
 * heartbeat as after any login. The SDK keeps process-wide state, so a test class starts one player.
 */
public class Player extends FragmentActivity implements OperateCenter.OnInitGlobalListener {
    static String gameKey;
    /**
     * Set only by a successful init and cleared by logout; null means the game has no user yet.
     */
    public static User loggedIn;

    /** Stores the returning player and starts the game; the heartbeat answers what comes next. */
    public static Host start(String state, String uid) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the activity starts.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString(Crypt.desEncrypt("state"), Crypt.desEncrypt(state))
                .putString(Crypt.desEncrypt("UID"), Crypt.desEncrypt(uid)).commit();
        app.getSharedPreferences("OperateSDK_pref", Context.MODE_PRIVATE).edit()
                .putString(Crypt.desEncrypt("key_auth_agreement_protocol"), Crypt.desEncrypt("1")).commit();
        // The stand-in answers at once: a shorter settle than the host's default will do.
        System.setProperty("settle", System.getProperty("settle", "1200"));
        // A 9 followed by the uid's last five characters, e.g. 310000004 gives 900004, so each
        // test class has its own game key; a uid shorter than five characters throws.
        gameKey = "9" + uid.substring(uid.length() - 5);
        loggedIn = null;
        // The game's task, on top as on a device (the ball asks for it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, Player.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        return new Host(Player.class);
    }

    /** A returning player who verifies an adult's real name in the dialog the heartbeat asks for. */
    public static Host adult(String state, String uid) {
        Host host = start(state, uid);
        host.type("m4399_ope_id_edt_name", "Wang Wu").type("m4399_ope_id_edt_identify", card("19900101"));
        return host.click("m4399_ope_id_tv_commit");
    }

    /** The newest dialog of the type still showing, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** Lets the game run for the time given (the main looper's clock), then settles. */
    public static void play(Host host, Duration time) {
        // idleFor moves the looper's clock forward by the whole time and runs every task that
        // falls due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    /** A valid 18-digit id card number of someone born on the date given (yyyyMMdd). */
    public static String card(String birth) {
        // birth must be eight digits: fewer make charAt throw in the loop, and more leave digits
        // outside the sum.
        String body = "110101" + birth + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // sum % 11 runs from 0 to 10, one index into the eleven characters. Example:
        // card("19900101") has body 11010119900101123, its sum is 126, 126 % 11 = 5, the check
        // character is 7, and the result is 110101199001011237.
        return body + "10X98765432".charAt(sum % 11);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateCenter center = OperateCenter.getInstance();
        // gameKey must already have been set by start, as the config reads it here.
        center.setConfig(new OperateConfig.Builder(this).setGameKey(gameKey).build());
        center.init(this, this);
    }

    @Override
    public void onInitFinished(boolean success, User user) {
        Log.i("Sample", "init finished " + success + " " + user.getUid());
        if (success) {
            loggedIn = user;
        }
    }

    @Override
    public void onSwitchUserAccountFinished(boolean success, User user) {
        Log.i("Sample", "switched " + success + " " + user.getUid());
    }

    @Override
    public void onUserAccountLogout(boolean success) {
        Log.i("Sample", "logout " + success);
        loggedIn = null;
    }
}
