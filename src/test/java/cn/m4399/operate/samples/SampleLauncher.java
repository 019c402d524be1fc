/*
 * Runs a sample activity chosen by the system property sample, types the id=text pairs from texts,
 * clicks each id in clicks in order and prints the screen after each step, then prints everything
 * seen. main() lets the same run start outside Maven, taking the sample name from its first
 * argument.
 */
package cn.m4399.operate.samples;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one sample activity under Robolectric, the Android host's stand-in, with the
 * server stand-in, then types and clicks as asked, printing what a person would see.
 * <pre>
 * mvn -q test -Dtest=SampleLauncher -Dsample=SingleGameActivity -Dclicks=demo_btn_recharge
 *     [-Dtexts=demo_ea_edt_use_gift_id=1,demo_ea_edt_use_gift_code=ABC]
 * </pre>
 * Not named *Test, so `mvn verify` leaves it to the command above.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleLauncher {

    @Test
    public void run() throws Exception {
        // The sample must be the simple name of an activity in this package; an unknown name fails
        // with ClassNotFoundException.
        String name = System.getProperty("sample", "SingleGameActivity");
        Class<? extends Activity> sample = Class.forName("cn.m4399.operate.samples." + name)
                .asSubclass(Activity.class);
        Host host = new Host(sample);
        System.out.println(host.screen());
        // All texts are typed before the first click, and type() does not settle, so the typed
        // values wait for the click to use them.
        for (String pair : split(System.getProperty("texts", ""))) {
            // Each pair needs an '='; without one, indexOf returns -1 and substring(0, -1) throws.
            // Because the list is split on commas, a value cannot contain a comma.
            int eq = pair.indexOf('=');
            host.type(pair.substring(0, eq), pair.substring(eq + 1));
        }
        for (String id : split(System.getProperty("clicks", ""))) {
            host.click(id);
            System.out.println(host.screen());
        }
        System.out.println(host.seen());
    }

    private static String[] split(String list) {
        // An empty property gives no entries, because "".split(",") would give one empty string
        // and so a click on "".
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("sample", args[0]);
        }
        // Exits with 0 only when the run succeeded, so scripts can check the result.
        System.exit(JUnitCore.runClasses(SampleLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
