/*
 * Starts SingleGameActivity in a Host and checks that SDK init finishes with no user logged in.
 */
package cn.m4399.operate.samples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SingleGameStartTest {
    @Test
    public void startInitializesTheSdkFromTheServer() {
        Host host = new Host(SingleGameActivity.class);
        // Waits up to 20 half-second settles for the init line to appear.
        for (int i = 0; i < 20 && !host.seen().contains("init finished"); i++) {
            host.settle(500);
        }
        assertTrue(host.seen(), host.seen().contains("init finished, logged in: false"));
    }
}
