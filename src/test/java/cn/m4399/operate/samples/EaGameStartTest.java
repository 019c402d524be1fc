/*
 * Starts EaGameActivity, waits for the protocol dialog's positive button, presses it, then checks
 * that the sample's toast reports init done.
 */
package cn.m4399.operate.samples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EaGameStartTest {
    @Test
    public void agreeingToTheProtocolInitializesTheExclusiveAgent() {
        Host host = new Host(EaGameActivity.class);
        // The button is looked for in the screen text, so the loop waits until some showing root
        // holds a view with that id name.
        for (int i = 0; i < 20 && !host.screen().contains("m4399_id_tv_positive"); i++) {
            host.settle(500);
        }
        host.click("m4399_id_tv_positive");
        // Init starts only after the click, so this second wait gives it up to about ten more
        // seconds.
        for (int i = 0; i < 20 && !host.seen().contains("初始化完成"); i++) {
            host.settle(500);
        }
        assertTrue(host.seen(), host.seen().contains("toast: 【EaDemo】初始化完成"));
    }
}
