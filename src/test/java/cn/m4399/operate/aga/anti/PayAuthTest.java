/*
 * Drives the pay-limit dialog a guest meets on recharge. The pay helper builds the dialog whose
 * positive button opens the pay real-name dialog through AuthDialogProvider. The test first ends
 * that dialog through the provider's pay result listener. It then has a card refused three times
 * to reach the manual review, and checks that closing the review brings back the same pay dialog.
 * The player logs in as a guest first, and the pay dialog is shown over the game's top activity.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The pay limit a recharge meets without a real name (its order answers idcard_none): the pay dialog leads to
 * the real-name dialog, whose result listener closes both; after three refused cards, to the manual review.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class PayAuthTest {
    /**
     * Shows a pay dialog over the game and returns it; its click listener passes the dialog
     * itself, cast back to AgaDialog, together with a listener that ignores the result.
     */
    private AgaDialog pay(final Activity game) {
        AddictionModel limit = new AddictionModel();
        limit.tip = "Payments need a real name.";
        limit.button1 = "Later";
        limit.button2 = "Verify now";
        // As the recharge's order poster builds it for an idcard_* answer.
        AgaDialog pay = new AgaDialog(game, limit, "Verify your real name to pay.", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AuthDialogProvider.showPayAuthDialog(game, (AgaDialog) dialog, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                            }
                        });
                    }
                });
        pay.show();
        return pay;
    }

    @Test
    public void payNeedsTheRealNameFirst() {
        Host host = Player.start("st-pay", "310000006");
        // Close the real-name dialog and accept the guest dialog, so the game runs before any
        // payment.
        host.click("m4399_ope_id_iv_close").click("m4399_id_tv_positive");
        assertEquals("a guest plays", "310000006", Player.loggedIn.getUid());
        Activity game = host.top();

        AgaDialog pay = pay(game);
        // The settle lets the pay dialog appear; its positive button opens the real-name dialog.
        host.settle().click("m4399_id_tv_positive");
        assertNotNull(Player.showing(AuthDialog.class));
        assertEquals("Pay with another account",
                ((android.widget.TextView) host.find("m4399_ope_id_tv_account")).getText().toString());
        AlListener<Void> auth = OperateProvider.get().getPayAgaAuthResultListener();
        assertNotNull("set while the pay's real-name dialog shows", auth);

        // The foreign-card page tells it of a passed check: both dialogs close and the listener is cleared.
        auth.onFinished(AlResult.OK);
        host.settle();
        assertNull(Player.showing(AuthDialog.class));
        assertNull(Player.showing(AgaDialog.class));
        assertNull(OperateProvider.get().getPayAgaAuthResultListener());

        pay = pay(game);
        host.settle().click("m4399_id_tv_positive");
        // The same card goes in three times and is refused each time, which is what leads on to
        // the review.
        for (int i = 0; i < 3; i++) {
            host.type("m4399_ope_id_edt_name", "Sun Ba").type("m4399_ope_id_edt_identify", "110101199013011234")
                    .click("m4399_ope_id_tv_commit");
        }
        host.click("m4399_ope_id_iv_close");
        assertNull(Player.showing(AuthDialog.class));
        // The positive button of the dialog now showing leads to the manual review.
        host.click("m4399_id_tv_positive");
        assertNotNull("three refused cards lead to the manual review", Player.showing(ManualCheckDialog.class));
        assertNull(Player.showing(AgaDialog.class));
        host.click("m4399_ope_id_iv_close");
        assertNull(Player.showing(ManualCheckDialog.class));
        // assertEquals on the dialog itself: the same instance comes back, not a new one.
        assertEquals("closing it shows the pay dialog again", pay, Player.showing(AgaDialog.class));
    }
}
