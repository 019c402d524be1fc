/*
 * Two tests. The first writes a zero-filled file where storage names videos, opens the editor and
 * expects the editor's confirm dialog, which closes the editor when declined; fastClip on the same
 * file then reports failure. The second checks the order of FfmpegArgsBuilder's arguments and that
 * clear empties the builder.
 */
package cn.m4399.operate.video.edit;

import android.app.Activity;
import android.os.Build;

import cn.m4399.operate.aga.anti.Player;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.ffmpeg.FfmpegArgsBuilder;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The video editor: it needs the ffmpeg library, which can't be had here, so it closes; clipping fails alike. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class VideoEditTest {
    @Test
    public void editorClosesWithoutTheLibrary() throws Exception {
        Host host = Player.adult("st-edit", "310000013");
        Activity game = host.top();
        // CPU_ABI is a final static field, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        String video = ApiRecordImpl.singleton().storage.nameVideoFile(true);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }

        ApiVideoEdit.edit(game, video, ApiRecordImpl.singleton().storage.output());
        host.settle();
        Activity editor = host.top();
        // Same parsing as in RecordTest: the first line after the first "fragment " in the screen
        // dump.
        assertEquals("VideoEditFragment", host.screen().split("fragment ")[1].trim().split("\n")[0]);
        assertNotNull("loading the library failed", Player.showing(ConfirmDialog.class));
        // The negative button of that dialog finishes the editor.
        host.click("m4399_id_tv_negative");
        assertTrue(editor.isFinishing());

        final AlResult<?>[] clipped = new AlResult<?>[1];
        // Asks for the part from 1000 ms to 2000 ms of the file.
        ApiVideoEdit.fastClip(video, 1000, 2000, ApiRecordImpl.singleton().storage.output(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                clipped[0] = result;
            }
        });
        host.settle();
        // The listener has already run during settle and got a failed result.
        assertFalse("no ffmpeg to run", clipped[0].success());
    }

    @Test
    public void argumentsPutEachOptionBeforeItsFile() {
        // Options come out in call order, times as milliseconds with an "ms" suffix (15000 gives
        // "15000ms"), "-y" comes before the output, and the output goes last with no flag of its
        // own.
        assertArrayEquals(new String[]{"-i", "in.mp4", "-ss", "15000ms", "-t", "30000ms", "-vcodec", "copy",
                "-acodec", "copy", "-y", "out.mp4"}, new FfmpegArgsBuilder().input("in.mp4").seek(15000)
                .duration(30000).videoCodec("copy").audioCodec("copy").overwrite().output("out.mp4").build());
        // The float frame rate 25f prints as "25.0", and size(1280, 720) gives "1280x720".
        FfmpegArgsBuilder builder = new FfmpegArgsBuilder().r(25f).size(1280, 720).threads(1).vsync("vfr")
                .forceKeyFrames("expr:gte(t,n_forced*5)").format("mp4");
        String[] first = builder.build();
        // The first array is taken before clear and still holds every option afterwards, so build
        // returns an array that clear leaves alone, while a build after clear is empty.
        builder.clear();
        assertArrayEquals(new String[]{"-r", "25.0", "-s", "1280x720", "-threads", "1", "-vsync", "vfr",
                "-force_key_frames", "expr:gte(t,n_forced*5)", "-f", "mp4"}, first);
        assertEquals(0, builder.build().length);
    }
}
