/*
 * Opens the game protocol dialog on GameActivity through OperateCenter.gameProtocol and follows
 * its reject, reread, agree and quit paths, writing each listener call into results as code and
 * message. start removes any stored agreed version so that the server asks again. showProtocol
 * waits until either a new dialog appears or the listener answers, since a protocol already agreed
 * opens nothing. Agreeing reports 0 and stores version 3; a later call then reports 160001 and
 * opens no dialog.
 */
package cn.m4399.operate.main;

import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.persist.SdkPreference;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameProtocolTest {
    /**
     * Every listener call, as the code, a space and the message.
     */
    private final List<String> results = new ArrayList<>();

    private Host start() {
        Host host = new Host(GameActivity.class);
        // Another test of this process may have agreed already.
        SdkPreference.rm("key_game_protocol_version");
        return host;
    }

    private Dialog showProtocol(Host host) throws InterruptedException {
        // The dialog and answer count from before the call, so a change in either shows the call
        // has been handled.
        Dialog before = ShadowDialog.getLatestDialog();
        int answered = results.size();
        OperateCenter.getInstance().gameProtocol(host.top(), OperateCenter.getInstance().getConfig(),
                (code, message) -> results.add(code + " " + message));
        until(() -> ShadowDialog.getLatestDialog() != before || results.size() > answered);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void agreeingAfterRereadingReportsZeroAndIsNotAskedAgain() throws Exception {
        Host host = start();
        Dialog protocol = showProtocol(host);
        assertTrue(text(protocol, R.id.m4399_id_tv_dialog_title).contains("protocol"));

        protocol.findViewById(R.id.m4399_id_tv_negative).performClick();
        Dialog reject = ShadowDialog.getLatestDialog();
        assertTrue(text(reject, R.id.m4399_id_tv_dialog_title).startsWith("Without agreeing"));
        assertEquals("Read again", text(reject, R.id.m4399_id_tv_positive));
        reject.findViewById(R.id.m4399_id_tv_positive).performClick();
        Dialog reread = ShadowDialog.getLatestDialog();
        // Reading again opens a new protocol dialog rather than showing the first one again.
        assertNotSame(protocol, reread);
        // Rejecting and rereading do not call the listener.
        assertTrue(results.isEmpty());

        reread.findViewById(R.id.m4399_id_tv_positive).performClick();
        assertEquals("0 Agree", results.get(0));
        // The agreed version is stored as 3; 0 is only the default returned when the key is
        // missing.
        assertEquals(3, SdkPreference.get("key_game_protocol_version", 0));
        // The agreed version is sent next time; the server then has nothing to ask.
        showProtocol(host);
        assertTrue(results.get(1).startsWith("160001 "));
        // No new dialog opened on the second call.
        assertEquals(reread, ShadowDialog.getLatestDialog());
    }

    /** A game the server doesn't know hears the refusal rather than waiting for a dialog. */
    @Test
    public void aRefusalReachesTheListener() throws Exception {
        Host host = start();
        // An empty game key is refused by the server with 10002.
        OperateCenter.getInstance().gameProtocol(host.top(), new OperateConfig.Builder(host.top()).setGameKey("").build(),
                (code, message) -> results.add(code + " " + message));
        until(() -> !results.isEmpty());
        assertEquals("10002 unknown game key", results.get(0));
    }

    @Test
    public void quittingFromTheRejectionEndsTheGame() throws Exception {
        Host host = start();
        showProtocol(host).findViewById(R.id.m4399_id_tv_negative).performClick();
        Dialog reject = ShadowDialog.getLatestDialog();
        assertEquals("Quit", text(reject, R.id.m4399_id_tv_negative));
        reject.findViewById(R.id.m4399_id_tv_negative).performClick();
        assertTrue(host.top().isFinishing());
        // Quitting finishes the activity, kills the process and never calls the listener.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(results.isEmpty());
    }
}
