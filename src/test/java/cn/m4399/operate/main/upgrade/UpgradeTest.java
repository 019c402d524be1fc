/*
 * Exercises the upgrade flow. doCheck gets the server's UpgradeModel. Downloads through SingleGame
 * or OperateCenter report through an UpgradeProgress. doInstall installs the apk, merging a patch
 * into the installed apk first when a patch was downloaded. Downloaded files are trusted only if
 * their md5 matches the server's, and a file that fails is deleted. The tests share the SDK's
 * download folder and the app's sourceDir, so they remove leftover files and restore sourceDir.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.main.GameActivity;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.security.Sign;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** Records what an UpgradeProgress is told. */
    private static class Recorder<T> implements UpgradeProgress<T> {
        final List<Long> progress = new ArrayList<>();
        Integer code;
        String message;
        T data;

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long... values) {
            // For a download the value is the bytes so far. For an install it is the step, 4 and
            // then 5.
            progress.add(values[0]);
        }

        @Override
        public void onFinished(int code, String message, T data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Waits for the check to finish and returns the model it found; callers cast it to
     * UpgradeModel.
     */
    private static UpgradeInfo check(Host host) throws InterruptedException {
        Recorder<UpgradeInfo> check = new Recorder<>();
        OperateCenter.getInstance().doCheck(host.top(), check);
        until(() -> check.code != null);
        return check.data;
    }

    @Test
    public void downloadReportsProgressAndRejectsAFileThatFailsItsMd5() throws Exception {
        Host host = new Host(GameActivity.class);
        UpgradeModel served = (UpgradeModel) check(host);
        // The running app is not a build the server has a patch for, so the whole apk is served.
        assertFalse(served.usePatch());
        // Another test of this process may have left the apk where the SDK keeps it.
        new File(served.tempFilePath()).delete();

        Recorder<Void> download = new Recorder<>();
        SingleGame.doDownload(served, download);
        until(() -> download.code != null);
        assertEquals(0, (int) download.code);
        // The last progress value equals the apk's full size.
        assertEquals(served.apkSizeByte(), (long) download.progress.get(download.progress.size() - 1));
        assertTrue(served.haveLocalApk());

        // Same version and url as the served model, but with an md5 the file won't match. The
        // package name "forged" gives the temp file its own name, because the name is built from
        // package and version.
        JSONObject forged = new JSONObject().put("version_code", served.apkVersionCode())
                .put("package", "forged").put("apk_url", served.apkUrl()).put("apk_md5", "0123456789abcdef");
        UpgradeModel model = new UpgradeModel();
        model.parse(forged);
        // The model is placed in the same folder as the download above.
        model.locate(served.sourceDir(), "", new File(served.tempFilePath()).getParent());
        Recorder<Void> rejected = new Recorder<>();
        OperateCenter.getInstance().doDownload(model, rejected);
        until(() -> rejected.code != null);
        // The md5 check fails with code 3 and its message, and the downloaded file is deleted.
        assertEquals(3, (int) rejected.code);
        assertEquals(Res.getString(R.string.m4399_download_error_md5), rejected.message);
        assertFalse(new File(model.tempFilePath()).exists());
        assertFalse(model.haveLocalApk());

        Recorder<Void> install = new Recorder<>();
        // With no local file, install answers at once with the no-file message, so there is
        // nothing to wait for.
        OperateCenter.getInstance().doInstall(model, install);
        assertEquals(Res.getString(R.string.m4399_ope_upd_error_no_file), install.message);
    }

    @Test
    public void patchForAnOlderInstalledBuildIsMergedIntoTheLatestApkAndInstalled() throws Exception {
        Host host = new Host(GameActivity.class);
        // Checked first only to learn the url of the latest apk.
        UpgradeModel full = (UpgradeModel) check(host);
        // The installed apk becomes the game's older build 1, which the stand-in serves beside the latest.
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "installed.apk");
        // Replaces the url's last path segment with "1.apk"; for example, a url ending in /x.apk
        // ends in /1.apk.
        try (InputStream in = new URL(full.apkUrl().replaceAll("[^/]+$", "1.apk")).openStream()) {
            Files.copy(in, installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] build1 = Files.readAllBytes(installed.toPath());
        String sourceDir = App.applicationInfo().sourceDir;
        // From here the SDK sees build 1 as the installed apk; the original value is put back at
        // the end of the test.
        App.applicationInfo().sourceDir = installed.getPath();

        // Checked again, the server now offers a patch from build 1 to the latest.
        UpgradeModel served = (UpgradeModel) check(host);
        assertTrue(served.usePatch());
        new File(served.tempFilePath()).delete();
        Recorder<Void> download = new Recorder<>();
        SingleGame.doDownload(served, download);
        until(() -> download.code != null);
        assertTrue(served.haveLocalPatch());

        // Against another installed apk the merge fails, and its partial output is removed.
        File merged = new File(served.tempFilePath().replace(".patch", ""));
        // Sixteen zero bytes make the installed apk something the patch does not apply to.
        Files.write(installed.toPath(), new byte[16]);
        Recorder<Void> failed = new Recorder<>();
        OperateCenter.getInstance().doInstall(served, failed);
        until(() -> failed.code != null);
        // The merge fails with code 2 and its message, and no partial merged apk is left.
        assertEquals(2, (int) failed.code);
        assertEquals(Res.getString(R.string.m4399_ope_upd_error_merge_xdelta3), failed.message);
        assertFalse(merged.exists());

        // Back to build 1, so the same patch now merges.
        Files.write(installed.toPath(), build1);
        Recorder<Void> install = new Recorder<>();
        OperateCenter.getInstance().doInstall(served, install);
        // Step 5 means the merged apk is ready and the installer has been started.
        until(() -> install.progress.contains(5L));
        assertEquals(Arrays.asList(4L, 5L), install.progress);
        // The merged apk matches the full apk's md5.
        assertEquals(served.apkMd5(), Sign.md5(merged));
        // A started installer ends nothing; one that can't be started would end the task with code 3.
        assertNull(install.code);
        App.applicationInfo().sourceDir = sourceDir;
    }

    @Test
    public void compulsoryUpgradeDialogOffersNoWayOutButTheUpgrade() throws Exception {
        Host host = new Host(GameActivity.class);
        AtomicReference<AlResult<UpgradeModel>> quick = new AtomicReference<>();
        // The quick check's result arrives through this callback, wrapped in an AlResult.
        ApiUpgrade.doQuickCheck(quick::set);
        until(() -> quick.get() != null);
        UpgradeModel model = quick.get().data();
        // The server marks this upgrade as needed and compulsory.
        assertTrue(model.needCheck());
        assertTrue(model.isCompel());

        // With no callback given, doUpgrade only shows the UpgradeDialog.
        ApiUpgrade.doUpgrade(model, null);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        // A compulsory dialog has no negative button at all.
        assertNull(dialog.findViewById(R.id.m4399_id_tv_negative));
        // Back does not close the dialog; it shows the force hint as a toast instead.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(Res.getString(R.string.m4399_ope_upd_force_hint), ShadowToast.getTextOfLatestToast());

        // Upgrade now checks again and offers the download; on a mobile network it warns first.
        View positive = dialog.findViewById(R.id.m4399_id_tv_positive);
        // The first click checks again, and the same button then reads as download.
        positive.performClick();
        until(() -> Res.getString(R.string.m4399_ope_upd_action_download)
                .equals(((TextView) positive).getText().toString()));
        positive.performClick();
        // Pressing download shows a ConfirmDialog before the download begins; confirming it starts
        // the download.
        Dialog traffic = ShadowDialog.getLatestDialog();
        assertTrue(traffic instanceof ConfirmDialog);
        traffic.findViewById(R.id.m4399_id_tv_positive).performClick();
        // The download ends in the installer, which comes up once the apk is ready (progress 5).
        until(() -> Res.getString(R.string.m4399_ope_upd_install_now)
                .equals(((TextView) positive).getText().toString()));
        // The dialog is still showing after the installer has been reached.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void modelChoosesPatchOrApkAndTrustsOnlyAFileWithItsMd5() throws Exception {
        // Model rules alone, from hand-made server answers and files in the cache folder.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        JSONObject answer = new JSONObject().put("version_code", 4).put("package", "p")
                .put("upgrade_type", UpgradeInfo.UPGRADE_TYPE_PATCH).put("apk_url", "https://a/p.apk")
                .put("apk_md5", "0123").put("is_compel", 0);
        UpgradeModel patchless = new UpgradeModel();
        patchless.parse(answer);
        // With no patch_url the whole apk is used, even though upgrade_type asks for a patch.
        // is_compel 0 means the upgrade is not compulsory.
        patchless.locate("src", "", dir.getPath());
        assertFalse(patchless.usePatch());
        assertFalse(patchless.isCompel());
        // The temp file is named after package and version: "p" and 4 give p_4.apk.
        assertTrue(patchless.tempFilePath().endsWith("p_4.apk"));

        byte[] patchBytes = {1, 2, 3};
        // The patch is written where the model looks for it, the apk's name plus ".patch".
        File patchFile = new File(dir, "p_4.apk.patch");
        try (FileOutputStream out = new FileOutputStream(patchFile)) {
            out.write(patchBytes);
        }
        UpgradeModel patch = new UpgradeModel();
        // put changes answer itself, so the next parse also sees these keys. The patch_md5 is the
        // real file's md5, so the patch counts as present.
        patch.parse(answer.put("patch_url", "https://a/p.patch").put("patch_md5", Sign.md5(patchFile)));
        patch.locate("src", "", dir.getPath());
        assertTrue(patch.usePatch());
        assertEquals(patchFile.getPath(), patch.tempFilePath());
        assertTrue(patch.haveLocalPatch());
        assertFalse(patch.haveLocalApk());
        // After preInstall the model points at p_4.apk and reports a local apk.
        patch.preInstall();
        assertTrue(patch.haveLocalApk());
        assertTrue(patch.tempFilePath().endsWith("p_4.apk"));

        UpgradeModel tampered = new UpgradeModel();
        // "ffff" does not match the file's md5, so the model has no prepared file.
        tampered.parse(answer.put("patch_md5", "ffff"));
        tampered.locate("src", "", dir.getPath());
        assertFalse(tampered.havePreparedFile());
        // After postDownload the model reports the patch as present.
        tampered.postDownload();
        assertTrue(tampered.haveLocalPatch());
    }
}
