/*
 * Checks the startup picture. Startup.requestImage fills Startup.results from the server, and its
 * image loader fetches each entry's bitmap. showDialog shows the first entry in a StartupDialog,
 * and closing that dialog empties the list, so the next showDialog shows no picture.
 */
package cn.m4399.operate.main.startup;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.R;
import cn.m4399.operate.main.GameActivity;
import cn.m4399.operate.main.Steps;
import cn.m4399.operate.samples.Host;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startupPictureTheServerListsShowsOnceAndCloses() throws Exception {
        Host host = new Host(GameActivity.class);
        Steps.login("40001");
        Startup.requestImage();
        // Waits for the list and for the first entry's bitmap, so the dialog has a picture to put
        // up.
        until(() -> !Startup.results.isEmpty()
                && Startup.sImageLoader.getBitmap(Startup.results.get(0).packing) != null);

        Startup.showDialog(host.top());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StartupDialog);
        ImageView picture = dialog.findViewById(R.id.m4399_ope_special_shaped_iv_pic);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The served picture is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        dialog.findViewById(R.id.m4399_ope_special_shaped_iv_close).performClick();
        until(() -> !dialog.isShowing());
        // Closing the dialog removed the entry it showed.
        assertTrue(Startup.results.isEmpty());
        // Nothing is left to show: the next call goes on to the comment prompt instead.
        Startup.showDialog(host.top());
        // No new dialog came up: the latest is still the closed picture.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }
}
