/*
 * Drives the second checks a login may hit after the web page hands back a flagged code: an SMS
 * check with a picture captcha, a frozen account, and a jigsaw captcha that can be cancelled. The
 * last test calls BlockVerifyHandler and ClickVerifyHandler directly with one recorder, Seen, and
 * reads the right answers from the inbox. This lets it check that near and exact answers pass
 * while answers that are off fail. Its waits are on the size of Seen's list, since each callback
 * adds exactly one entry.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.util.Pair;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.R;
import cn.m4399.operate.account.Page;
import cn.m4399.operate.account.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    private static final String PHONE = "13912345678";

    private static boolean toasted(String text) {
        // Comparing in this order means a missing latest toast gives false rather than an
        // exception.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Logs in on the web page with a code the page flagged for a second check. */
    private static GameHost.Events loginChecked(GameHost game, String check) {
        GameHost.Events done = Player.login(game);
        Player.toLoginPage(game);
        // The check name leads the code, and the nanoTime suffix makes every code a new one.
        Page.authorize(game, check + "-" + System.nanoTime());
        return done;
    }

    @Test
    public void anSmsCheckPassesWithThePictureAndTheTextedCode() {
        GameHost game = Player.game("verify");
        GameHost.Events done = loginChecked(game, "sms");
        game.until(() -> Player.shows(game, "m4399_sms_verify_code_btn"), 5000);

        // No phone number: the server lets a code be asked, the dialog refuses the number.
        game.click("m4399_sms_verify_code_btn");
        // The refusal is the dialog's own string resource, compared with the latest toast.
        String phoneError = game.game.getString(R.string.m4399_ope_verify_sms_phone_number_err_text);
        game.until(() -> toasted(phoneError), 3000);
        assertTrue(toasted(phoneError));

        game.type("m4399_sms_verify_phone_number", PHONE);
        game.click("m4399_sms_verify_code_btn");
        game.until(() -> Player.shows(game, "m4399_ope_sms_verify_pic_view"), 5000);
        String answer = Player.inbox("captcha");
        // Raising the first digit by one, with 9 wrapping to 0, gives a wrong answer of the same
        // length; for example 4821 becomes 5821. The answer must start with a digit.
        game.type("m4399_ope_sms_verify_dialog_editor", (char) ('0' + (answer.charAt(0) - '0' + 1) % 10)
                + answer.substring(1));
        game.click("m4399_ope_sms_verify_dialog_confirm_btn");
        game.until(() -> toasted("wrong picture code"), 3000);
        assertTrue(toasted("wrong picture code"));

        // After a wrong code the picture dialog shows again, and the answer is read from the inbox
        // again rather than reused.
        game.until(() -> Player.shows(game, "m4399_ope_sms_verify_pic_view"), 5000);
        game.type("m4399_ope_sms_verify_dialog_editor", Player.inbox("captcha"));
        game.click("m4399_ope_sms_verify_dialog_confirm_btn");
        // The texted code arrives asynchronously; an empty inbox means it has not been sent yet.
        game.until(() -> !Player.inbox("sms:" + PHONE).isEmpty(), 5000);
        game.type("m4399_sms_verify_sms_code", Player.inbox("sms:" + PHONE));
        game.click("m4399_ope_sms_verify_confirm_btn");
        Player.finish(game, done);

        assertEquals(16, done.last()[0]);
    }

    @Test
    public void aFrozenAccountFailsTheLogin() {
        GameHost game = Player.game("verify");
        GameHost.Events done = loginChecked(game, "forbid");
        // No second check appears; the login ends with code 25 and nobody logged in.
        game.until(done::any, 8000);

        assertEquals(false, cn.m4399.operate.OperateCenter.getInstance().isLogin());
        assertEquals(25, done.last()[0]);
    }

    @Test
    public void aCancelledCaptchaGoesBackToTheLoginPage() {
        GameHost game = Player.game("verify");
        GameHost.Events done = loginChecked(game, "block");
        game.until(() -> Player.shows(game, "m4399_block_captcha_layout"), 5000);
        assertTrue(Player.shows(game, "m4399_block_captcha_layout"));

        // Returning closes the captcha without ending the login, so done stays empty and the same
        // login page can authorize a new code.
        game.click("m4399_nav_return");
        assertFalse(Player.shows(game, "m4399_block_captcha_layout"));
        assertFalse(done.any());
        Page.authorize(game, "after-" + System.nanoTime());
        Player.finish(game, done);
        assertEquals(16, done.last()[0]);
    }

    /** Records what a verify handler tells its dialog. */
    private static final class Seen implements BlockVerifyHandler.OnEventView, ClickVerifyHandler.OnEventView {
        /**
         * Shared by both handlers, so their callbacks land in one ordered list.
         */
        final List<Object> events = new ArrayList<>();

        public void onLoadingFailure(String msg) {
            events.add("load failed " + msg);
        }

        public void onLoadingSuccess(BlockModel model) {
            events.add(model);
        }

        public void onLoadingSuccess(Bitmap img, String text) {
            // The click captcha's image is dropped and only its text is kept.
            events.add(text);
        }

        public void onVerifyFailure(String msg) {
            events.add("failed " + msg);
        }

        public void onVerifySuccess(RetValue data) {
            events.add(data);
        }
    }

    @Test
    public void theJigsawAndClickCaptchasPassOnlyOnTheRightAnswer() {
        GameHost game = Player.game("verify");
        Seen seen = new Seen();
        BlockVerifyHandler block = new BlockVerifyHandler(seen);
        block.requestUiModel("https://m.api-host.example/captcha/jigsaw-get.html");
        game.until(() -> seen.events.size() == 1, 5000);
        assertTrue(seen.events.get(0) instanceof BlockModel);
        int gap = Integer.parseInt(Player.inbox("jigsaw"));
        // The jigsaw answer is an offset: 40 past it is refused, while 2 past it is accepted
        // below, so small errors are tolerated and large ones are not.
        block.validate(gap + 40);
        game.until(() -> seen.events.size() == 2, 5000);
        assertEquals("failed the piece does not fit", seen.events.get(1));

        // Each validation uses a new captcha, so it is requested again and the inbox answer is
        // read again.
        block.requestUiModel("https://m.api-host.example/captcha/jigsaw-get.html");
        game.until(() -> seen.events.size() == 3, 5000);
        block.validate(Integer.parseInt(Player.inbox("jigsaw")) + 2);
        game.until(() -> seen.events.size() == 4, 5000);
        RetValue passed = (RetValue) seen.events.get(3);
        // Passing yields a RetValue with a non-empty v_token and type 0.
        assertFalse(passed.get("v_token").isEmpty());
        assertEquals("0", passed.get("type"));

        ClickVerifyHandler click = new ClickVerifyHandler(seen);
        click.requestUiModel("https://api.example/captcha/click-get.html");
        game.until(() -> seen.events.size() == 5, 5000);
        List<Pair<Integer, Integer>> points = new ArrayList<>();
        // The inbox gives points as x,y pairs separated by ';'; for example 12,40;88,15 becomes
        // (12,40) and (88,15).
        for (String p : Player.inbox("click").split(";")) {
            points.add(new Pair<>(Integer.parseInt(p.split(",")[0]), Integer.parseInt(p.split(",")[1])));
        }
        List<Pair<Integer, Integer>> reversed = new ArrayList<>(points);
        java.util.Collections.reverse(reversed);
        // The right points in reverse order are refused, so the order of the clicks counts; with a
        // single point, or identical points, reversing would change nothing.
        click.validate(reversed);
        game.until(() -> seen.events.size() == 6, 5000);
        assertEquals("failed wrong characters clicked", seen.events.get(5));

        click.requestUiModel("https://api.example/captcha/click-get.html");
        game.until(() -> seen.events.size() == 7, 5000);
        points.clear();
        for (String p : Player.inbox("click").split(";")) {
            points.add(new Pair<>(Integer.parseInt(p.split(",")[0]), Integer.parseInt(p.split(",")[1])));
        }
        click.validate(points);
        game.until(() -> seen.events.size() == 8, 5000);
        assertTrue(seen.events.get(7) instanceof RetValue);
    }
}
