/*
 * Starts PadGameActivity with no game box installed, waits for the SDK's OperateActivity, checks
 * that it shows CheckFragment with the not-installed message, then presses the step's action and
 * expects a dialog that offers to install the game box.
 */
package cn.m4399.operate.samples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.component.OperateActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PadGameStartTest {
    @Test
    public void withoutTheGameBoxTheStartShowsTheCheckPage() {
        Host host = new Host(PadGameActivity.class);
        // Stops waiting once Host has pushed OperateActivity from the intent the sample fired.
        for (int i = 0; i < 20 && !(host.top() instanceof OperateActivity); i++) {
            host.settle(500);
        }
        String screen = host.screen();
        assertTrue(screen, screen.contains("fragment CheckFragment"));
        assertTrue(screen, screen.contains("未安装游戏盒"));
        // Pressing the shown step's 立即安装 offers the game box.
        screen = host.click("m4399_pad_tv_set_action").screen();
        // Matches the line format of describe(): the id name after #, then the text in quotes.
        assertTrue(screen, screen.contains("#m4399_id_tv_positive \"安装游戏盒\""));
    }
}
