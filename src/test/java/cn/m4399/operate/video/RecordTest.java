/*
 * Follows a screen recording from the user centre's page to a published video, in one test. The
 * storage check opens a dialog, then the menu, permissions, the record service, the floating ball
 * and the video list follow. Device stands in for the encoder, the permission answers, the
 * services and the taps. Host settles the looper and finds views by id name. Each step waits on
 * the one before, so the order of calls is part of the test.
 */
package cn.m4399.operate.video;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.aga.anti.Player;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.ApiRecord;
import cn.m4399.operate.video.record.container.ApiRecordImpl;
import cn.m4399.operate.video.record.sus.SusController;
import cn.m4399.operate.video.record.storage.StorageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen recording from the user centre's page: the storage check, the menu, the permissions, the
 * record service with the framework's projection and recorder, the ball that stops it, the video
 * list, and publishing the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameClock.class, TargetSdkCompat.class})
public class RecordTest {
    @Test
    public void recordFromTheUserCentreToTheVideoList() throws Exception {
        // Logs in an adult player for the state and gives the host whose top activity is the game.
        Host host = Player.adult("st-record", "310000011");
        Activity game = host.top();
        Device.encoder();
        Device device = new Device();
        ApiRecordImpl record = ApiRecordImpl.singleton();
        // The page is built straight on the game activity, without a user centre dialog.
        UserCenterJsInterface page = new UserCenterJsInterface(game, null, null, "", null);

        // Less than 50 MB free: the storage dialog, no menu.
        ShadowStatFs.registerStats(record.storage.rootDir(), 100000, 1000, 1000);
        page.screenRecordAct();
        host.settle();
        // The storage dialog has a close button, which must be closed before the next try.
        assertNotNull(host.find("m4399_ope_id_ib_close"));
        host.click("m4399_ope_id_ib_close");

        // 50000 free blocks pass the storage check.
        ShadowStatFs.registerStats(record.storage.rootDir(), 100000, 50000, 50000);
        page.screenRecordAct();
        host.settle().click("m4399_id_tv_positive");                  // the help, first time
        // The menu prompt counts saved videos, none yet.
        assertEquals("0", text(host, "m4399_record_id_menu_prompt"));
        // Recording is confirmed, then asked for through a PermissionFragment in a new activity.
        host.click("m4399_record_id_entrance_recording").click("m4399_id_tv_positive");
        Activity permission = host.top();
        // host.screen() is a text dump. The word after "fragment " on its line names the top
        // fragment.
        assertEquals("PermissionFragment", host.screen().split("fragment ")[1].trim().split("\n")[0]);
        // The microphone is granted first and the screen capture second. Then the permission
        // activity finishes.
        Device.allowMicrophone(permission);
        host.settle();
        Device.allowCapture(permission);
        host.settle();
        assertTrue(permission.isFinishing());
        // Services run before and after the game resumes, and only then is the recorder started.
        device.services();
        Device.resume(game);
        host.settle();
        device.services();
        assertEquals(ApiRecordImpl.STATUS_STARTED, record.status());

        // What the recorder writes, and what the device's media framework reads from it.
        String file = record.storage.nameVideoFile(false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        // A tap at three quarters of the ball's width stops the recording and offers to edit. The
        // negative button declines.
        Device.tap(ball(game), 0.75f);
        host.settle();
        device.services();
        host.settle();
        assertEquals("去编辑", text(host, "m4399_id_tv_positive"));
        host.click("m4399_id_tv_negative");
        StorageModel[] videos = record.storage.queryOrigin();
        assertEquals(1, videos.length);
        assertEquals(file, videos[0].mp4());
        assertEquals(12000, videos[0].duration());

        // The ball's right part starts again: the capture is asked for once more (refused here).
        Device.tap(ball(game), 0.75f);
        host.settle();
        Activity again = host.top();
        assertTrue(again != permission && host.screen().contains("fragment PermissionFragment"));
        // The capture request is answered with RESULT_CANCELED, which finishes the new permission
        // activity.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(again.isFinishing());

        // Its left part leads back to the menu, which counts the video and lists it.
        Device.tap(ball(game), 0.25f);
        host.settle();
        // Going back to the menu removes the ball.
        assertNull(ball(game));
        assertEquals("1", text(host, "m4399_record_id_menu_prompt"));
        host.click("m4399_ope_id_record_menu_my_video");
        assertEquals(1, ((GridView) host.find("m4399_record_video_grid_videos")).getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Installing a package with QQ's name gives the share screen a QQ channel.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        final AlResult<?>[] published = new AlResult<?>[1];
        ApiRecord.showPublish(game, file, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                published[0] = result;
            }
        });
        host.settle();
        GridView channels = (GridView) host.find("m4399_ope_share_gv_channel");
        // Item 1 of the channel grid is chosen. The listener gets a successful result and QQ's
        // activity is started.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(published[0].success());
        assertTrue("the share screen of QQ is started", host.seen().contains("activity: com.tencent.mobileqq."));

        // With the game closing there is no ball to make.
        game.finish();
        SusController.singleton().create(true);
        assertNull(ball(game));
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    // The first view in the game's window manager whose class is in the record sus package. It is
    // null when there is none.
    private static View ball(Activity game) {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        for (View view : windows.getViews()) {
            if (view.getClass().getName().startsWith("cn.m4399.operate.video.record.sus.")) {
                return view;
            }
        }
        return null;
    }
}
