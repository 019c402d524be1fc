/*
 * Checks the quit dialog that shouldQuitGame brings up for a logged-in player: which answer the
 * game's callback gets from each button, and what an entry in its list opens. Each test builds a
 * Host, sets a user, calls shouldQuitGame and pumps the main looper until the dialog is up.
 */
package cn.m4399.operate.main;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.samples.Host;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {

    @Test
    public void quitDialogReportsFalseForStayingAndTrueForQuitting() throws Exception {
        Host host = new Host(GameActivity.class);
        Steps.login("20001");
        List<Boolean> answers = new ArrayList<>();

        // answers::add collects every answer in order, so the first run's answer sits at index 0
        // and the second's at index 1.
        OperateCenter.getInstance().shouldQuitGame(host.top(), answers::add);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog stay = ShadowDialog.getLatestDialog();
        // The server lists the game's pages for a logged-in player.
        assertEquals(5, ((ViewGroup) stay.findViewById(R.id.m4399_ope_id_ll_quit)).getChildCount());
        assertEquals("Keep playing", ((TextView) stay.findViewById(R.id.m4399_id_tv_positive)).getText().toString());
        // Staying answers false synchronously on the click and closes the dialog.
        stay.findViewById(R.id.m4399_id_tv_positive).performClick();
        assertEquals(1, answers.size());
        assertFalse(answers.get(0));
        assertFalse(stay.isShowing());

        OperateCenter.getInstance().shouldQuitGame(host.top(), answers::add);
        // Waits for a dialog other than the first, which is closed but is still the latest until a
        // new one shows.
        until(() -> ShadowDialog.getLatestDialog() != stay);
        Dialog quit = ShadowDialog.getLatestDialog();
        // The negative button is the quit choice; it closes the dialog before the true answer
        // arrives.
        quit.findViewById(R.id.m4399_id_tv_negative).performClick();
        assertFalse(quit.isShowing());
        // The game hears of it a moment after the dialog closed.
        until(() -> answers.size() == 2);
        assertTrue(answers.get(1));
    }

    @Test
    public void anEntryOpensItsPageWhereTheGameBoxIsMissing() throws Exception {
        Host host = new Host(GameActivity.class);
        Steps.login("20002");
        OperateCenter.getInstance().shouldQuitGame(host.top(), answer -> { });
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog quit = ShadowDialog.getLatestDialog();
        // The second entry, the game's gifts.
        ((ViewGroup) quit.findViewById(R.id.m4399_ope_id_ll_quit)).getChildAt(1).performClick();
        // Gives the page's activity time to start and begin loading.
        host.settle(500);
        WebView page = (WebView) host.find("m4399_native_webview");
        // The gift page is opened for this game's key.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/gift.html?game_key=" + GameActivity.GAME_KEY));
        // Closed so the dialog does not stay on screen after the test.
        quit.dismiss();
    }
}
