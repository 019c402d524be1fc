/*
 * Shared helpers for the tests in this package. until pumps the main looper until a condition
 * holds, and fails if it never does. login makes a user current without going through a login
 * flow. Tests call login after creating their Host and before the SDK call under test.
 */
package cn.m4399.operate.main;

import android.os.Looper;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests of these jobs share. */
public final class Steps {
    private Steps() {
    }

    /** Runs the main looper until done; unlike Host.settle it leaves started intents unread. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round moves the looper's clock on by 100 ms and sleeps 20
        // ms of real time, so background work such as network answers can post back. That gives
        // about 30 s of looper time and 6 s of wall time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Holds the user the server's login would return, without telling the user observers (the
     * login itself is not what these tests are about).
     */
    public static UserModel login(String uid) throws Exception {
        UserModel user = new UserModel();
        // The user's state is "state-"+uid and its username is "u"+uid; for example, uid "30007"
        // gives "state-30007" and "u30007".
        user.parse(new JSONObject().put("uid", uid).put("state", "state-" + uid).put("username", "u" + uid));
        OperateProvider.get().refreshUserUnNotify(user);
        return user;
    }
}
