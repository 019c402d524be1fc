/*
 * Robolectric test of FfmpegDynamicLoad as it decides whether to load the ffmpeg library on the
 * device: an unsupported ABI, a server answer whose sign is refused, and a library kept on disk
 * that is checked against the md5 stored in SdkPreference. load starts a loader, settles the host,
 * and leaves the listener's result in a one-element array. A null result after settling means the
 * loader is still waiting on its ConfirmDialog, and clicking the dialog's buttons then either
 * retries or ends the load. The ABI is changed between cases by writing Build.CPU_ABI through
 * reflection.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.os.Build;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.Player;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Loading the ffmpeg library: the device's ABI, the server's check, and a library kept from before,
 * trusted only by its md5. The server stand-in can't sign its answer with the operator's private
 * key, so the SDK refuses that answer every time, as it must.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class FfmpegTest {
    /**
     * A one-element array lets the anonymous listener store the result where the test can read it.
     */
    private final AlResult<?>[] result = new AlResult<?>[1];

    private void load(Activity game, Host host) {
        // Reset before each load, so null afterwards means the listener has not been called yet.
        result[0] = null;
        new FfmpegDynamicLoad(game, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> loaded) {
                result[0] = loaded;
            }
        }).start();
        // Settling runs the loader's posted work, so any result or dialog is in place when load
        // returns.
        host.settle();
    }

    @Test
    public void libraryIsCheckedBeforeItIsLoaded() throws Exception {
        Host host = Player.adult("st-ffmpeg", "310000012");
        Activity game = host.top();

        // Writing the static field changes the ABI the loader reads; with mips it reports code 3
        // and the unsupported-ABI message.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        load(game, host);
        assertEquals(3, result[0].code());
        assertEquals(Res.getString(R.string.m4399_ope_video_edit_not_support_abi), result[0].message());

        // The answer's sign is refused: no download; retry asks again, close gives up.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        load(game, host);
        assertNull(result[0]);
        assertNotNull(Player.showing(ConfirmDialog.class));
        // The positive button retries, which is refused again, so the dialog comes back and there
        // is still no result.
        host.click("m4399_id_tv_positive");
        assertNull(result[0]);
        assertNotNull(Player.showing(ConfirmDialog.class));
        // The negative button gives up, and the listener gets a failure whose message is
        // "failure".
        host.click("m4399_id_tv_negative");
        assertFalse(result[0].success());
        assertEquals("failure", result[0].message());

        // A library from before whose recorded md5 doesn't match: not trusted, the retry dialog again.
        File so = new File(game.getFilesDir(), "OperateSDK/ffmpeg/ffmpeg_arm64-v8a_kept.so");
        // mkdirs returns false when the folder already exists, so an existing directory also
        // passes.
        assertTrue(so.getParentFile().mkdirs() || so.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(so)) {
            out.write("not a library for this machine".getBytes("UTF-8"));
        }
        // These two preferences point the loader at the kept file and at the md5 it must have.
        SdkPreference.set("ffmpeg_so_path", so.getPath());
        SdkPreference.set("ffmpeg_so_md5", "0123456789abcdef0123456789abcdef");
        load(game, host);
        assertNull(result[0]);
        host.click("m4399_id_tv_negative");
        assertFalse(result[0].success());

        // Its md5 matches: it is loaded without a dialog, which fails here, and it is kept.
        SdkPreference.set("ffmpeg_so_md5", Sign.md5(so));
        load(game, host);
        assertNull(Player.showing(ConfirmDialog.class));
        assertEquals(3, result[0].code());
        assertTrue(so.exists());
    }
}
