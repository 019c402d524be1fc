/*
 * Presses the sample's upgrade button and checks the whole flow: the button is disabled while the
 * download runs, the installer intent for an apk is started, and the label comes back. A second
 * check through SingleGame.doCheck must then report the same apk as already prepared, with a
 * matching MD5 and the same file name as the intent's data.
 */
package cn.m4399.operate.samples;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.security.Sign;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeControllerTest {

    @Test
    public void upgradeButtonDownloadsTheAnnouncedApkAndStartsItsInstaller() throws Exception {
        // The constructor's settle also lets the sample finish starting before the button is
        // looked up.
        Host host = new Host(SingleGameActivity.class);
        TextView button = (TextView) host.find("demo_btn_upgrade");
        CharSequence label = button.getText();

        button.performClick();
        // The click disables the button at once, so it must already be disabled before any looper
        // work runs.
        assertFalse(button.isEnabled());
        // Becoming enabled again marks the end of the download and install step.
        until(button::isEnabled);

        // The installer is started against the application, not the top activity, so the intent is
        // read from the application's shadow.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The label read before the click must be back once the flow ends.
        assertEquals(label, button.getText());
        // The next check finds the verified apk in its place, ready for the installer.
        AtomicReference<UpgradeInfo> info = new AtomicReference<>();
        SingleGame.doCheck(host.top(), new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long... values) {
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo data) {
                info.set(data);
            }
        });
        // The callback only stores the result; the wait ends once it has been called.
        until(() -> info.get() != null);
        assertEquals(UpgradeInfo.STATUS_NEED_UPGRADE, info.get().code());
        assertTrue(info.get().havePreparedFile());
        File apk = new File(info.get().tempFilePath());
        // The prepared file's MD5 must equal the one the server announced, which shows that the
        // download is complete and unchanged.
        assertEquals(info.get().apkMd5(), Sign.md5(apk));
        // The installer intent must point at this same file, compared by name.
        assertTrue(install.getData().toString().endsWith(apk.getName()));
    }
}
