/*
 * Drives the SDK's player-facing calls from a logged-in game activity under Robolectric and checks
 * what the server's answers make them show: the comment dialog, the share panel, gift and activity
 * codes, the game box pages, the coupon view and the violation report. Each test builds a Host on
 * GameActivity and sets a user through Steps.login with its own uid, so the server can tell the
 * tests apart. The helper shows waits past loading dialogs for the dialog a call brings up. The
 * helper js calls a page's JavaScript interface the way the page script would. All waiting is done
 * by pumping the main looper through until.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.main.comment.CommentDialog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import static cn.m4399.operate.main.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApiTest {

    /**
     * The activity is started before the user is set. The uid also becomes the user's state as
     * "state-"+uid, which the report test reads back as "state-30007".
     */
    private static Host start(String uid) throws Exception {
        Host host = new Host(GameActivity.class);
        Steps.login(uid);
        return host;
    }

    /** Runs the call and returns the dialog it brings up once loading is over. */
    private static Dialog shows(Runnable call) throws InterruptedException {
        // The dialog that was latest before the call is kept so that one already on screen is not
        // taken for the new one. until then waits for a different latest dialog that is not a
        // ProgressDialog, so a loading spinner shown first is passed over. If nothing new comes
        // up, until fails with "timed out".
        Dialog before = ShadowDialog.getLatestDialog();
        call.run();
        until(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Assumes the id names a TextView inside the dialog; if the view is missing, this throws a
     * NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Finds the object the WebView registered under name and invokes the first public method whose
     * name matches. Overloads are not told apart, so the first match in getMethods order wins. It
     * returns whatever the method returns. If no method matches, it throws NoSuchMethodException.
     * An exception thrown inside the method comes back wrapped by reflection.
     */
    private static Object js(WebView web, String name, String method, Object... args) throws Exception {
        Object api = shadowOf(web).getJavascriptInterface(name);
        for (java.lang.reflect.Method m : api.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the interface's class is not public: invoking even a public method
                // through such a class from outside its package throws IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(api, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void commentDialogShowsWhatTheServerSentAndRemembersNotNow() throws Exception {
        Host host = start("30001");
        Dialog dialog = shows(() -> OperateCenter.getInstance().comment(host.top()));
        assertTrue(dialog instanceof CommentDialog);
        assertEquals("Comment", text(dialog, R.id.m4399_ope_id_btn_top));
        assertEquals("Not now", text(dialog, R.id.m4399_ope_id_btn_negative));
        // The dialog the player asked for offers no "play more first".
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_ope_id_btn_positive).getVisibility());

        // "Not now" must close the dialog and leave a record in SdkPreference whose text begins
        // with the day of the click and a comma.
        dialog.findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        assertFalse(dialog.isShowing());
        // Computed after the click with the same yyyy-MM-dd pattern. A run that crosses midnight
        // between the click and this line would compare different days.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(SdkPreference.get("key_comment_not_prompt_times", "").startsWith(today + ","));
    }

    @Test
    public void commentingOpensTheGameBoxOrItsDownloadWhenMissing() throws Exception {
        Host host = start("30002");
        // Kept so the test can check that the comment dialog stays open underneath the box flow
        // its button starts.
        Dialog comment = shows(() -> OperateCenter.getInstance().comment(host.top()));
        // The comment page is the game box's: its activity comes up and, finding no box, offers it.
        host.click("m4399_ope_id_btn_top");
        // The dialog's class is compared by its simple name, not by type.
        assertEquals("BoxDownloadDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        assertTrue(comment.isShowing());
    }

    @Test
    public void shareOpensThePanelWithTheServersTargets() throws Exception {
        Host host = start("30003");
        // Not run through shows, because the panel is an activity rather than a dialog.
        // settle(1500) lets the activity start and the server's targets load into it.
        OperateCenter.getInstance().share(host.top());
        host.settle(1500);
        Activity panel = host.top();
        // The panel's content is the first fragment of the new top activity.
        assertEquals("ShareDialogFragment", ((FragmentActivity) panel).getSupportFragmentManager()
                .getFragments().get(0).getClass().getSimpleName());
        assertTrue(((TextView) panel.findViewById(R.id.m4399_ope_id_tv_share_title)).getText().toString()
                .startsWith("Share "));
        // The server's share list for this user gives 3 internal targets and 5 external ones.
        assertEquals(3, ((GridView) panel.findViewById(R.id.m4399_ope_id_gv_share_internal)).getCount());
        assertEquals(5, ((GridView) panel.findViewById(R.id.m4399_ope_id_gv_share_external)).getCount());
    }

    @Test
    public void codesGetTheServersAnswerToTheIdAndCodeSent() throws Exception {
        start("30004");
        List<String> answers = new ArrayList<>();
        // The first use is awaited on its own so that it is sure to come first. The same code sent
        // again must then be answered 10004, already used. The next three calls run together, so
        // their answers arrive in no fixed order and are checked with contains.
        OperateCenter.useGiftCode("12", "GIFT30004", (code, message) -> answers.add(code + " " + message));
        until(() -> answers.size() == 1);
        OperateCenter.useGiftCode("12", "GIFT30004", (code, message) -> answers.add(code + " " + message));
        // An empty activity id is answered 400 "No activity id".
        OperateCenter.useActivityCode("", "", (code, message) -> answers.add(code + " " + message));
        OperateCenter.useActivityCode("7", "no way", (code, message) -> answers.add(code + " " + message));
        until(() -> answers.size() == 4);

        assertEquals("200 Code GIFT30004 of gift 12 used", answers.get(0));
        assertTrue(answers.contains("10004 Code GIFT30004 of gift 12 was already used"));
        assertTrue(answers.contains("400 No activity id"));
        assertTrue(answers.contains("10003 Code no way is not a valid code"));
    }

    @Test
    public void gameBoxPagesFallBackToItsDownloadWhenTheBoxIsMissing() throws Exception {
        Host host = start("30005");
        Activity game = host.top();
        OperateCenter center = OperateCenter.getInstance();
        // Eight entry points that lead into the game box. With no box installed, each must show
        // BoxDownloadDialog. Each dialog is dismissed before the next call so the dialogs don't
        // stack.
        Runnable[] pages = {
                () -> center.showGameDetail(game), () -> center.showGameForum(game),
                () -> center.showGameForumDetail(game, 77), () -> center.showGift(game),
                () -> center.showActivityDetail(game, 5, "key5"), () -> center.startGameBox(game),
                () -> center.showCoupon(game), () -> center.showGameCommentArea(game)};
        for (Runnable page : pages) {
            Dialog shown = shows(page);
            assertEquals("BoxDownloadDialog", shown.getClass().getSimpleName());
            shown.dismiss();
        }
        // None of the eight started an activity; each only offered the download.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void couponViewLoadsTheCouponPageAndAnswersItsScript() throws Exception {
        Host host = start("30006");
        List<String> calls = new ArrayList<>();
        // Without a box token, getCouponView returns null and builds no view.
        assertNull(OperateCenter.getInstance().getCouponView(host.top(), null, (c, m) -> { }, (c, m) -> { }));
        View view = OperateCenter.getInstance().getCouponView(host.top(), "box-token",
                (code, message) -> calls.add("kick " + code + " " + message),
                (code, message) -> calls.add("verify " + code));
        WebView web = view.findViewById(R.id.m4399_native_webview);
        // The page loaded is the coupon entry url from the provider's config.
        assertEquals(OperateProvider.get().config().coupon.myEnterUrl, shadowOf(web).getLastLoadedUrl());
        // The page's user() call answers JSON whose gameBoxToken is the token given to
        // getCouponView.
        assertEquals("box-token", new JSONObject((String) js(web, "opeNativeApi", "user")).getString("gameBoxToken"));

        // The refresh reaches the view built above by loading a javascript: url that runs the
        // page's couponRenderRefresh.
        OperateCenter.getInstance().refreshCouponView();
        assertEquals("javascript:window.couponRenderRefresh();", shadowOf(web).getLastLoadedUrl());
        // kickOut hands the JSON's code and toast to the first listener, which notes them as "kick
        // 606 Signed in elsewhere".
        js(web, "opeNativeApi", "kickOut", "{\"code\":606,\"toast\":\"Signed in elsewhere\"}");
        // bindPhone brings up the verify dialog. js throws checked exceptions, which a Runnable
        // can't, so any failure is rethrown unchecked.
        Dialog verify = shows(() -> {
            try {
                js(web, "opeNativeApi", "bindPhone", "{}");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Confirming calls the second listener with code 0.
        verify.findViewById(R.id.m4399_ope_id_btn_coupon_verify_confirm).performClick();
        // The two listeners fired in this order: the kick first, then the verify.
        assertEquals("[kick 606 Signed in elsewhere, verify 0]", calls.toString());
    }

    @Test
    public void violationReportOpensTheComplaintPageWithTheGivenDetails() throws Exception {
        Host host = start("30007");
        Map<String, String> behaviors = new HashMap<>();
        behaviors.put("role_name", "Knight");
        behaviors.put("reason", "cheating");
        Dialog report = shows(() -> OperateCenter.getInstance().reportViolation(host.top(), behaviors));

        assertEquals("Report a violation", ((TextView) report.findViewById(R.id.m4399_nav_title)).getText().toString());
        WebView web = report.findViewById(R.id.m4399_native_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The url is the assertion's message, so a failure prints what was actually loaded.
        assertTrue(url, url.contains("complaint") && url.contains("&sdk_version="));
        // arg answers the behaviors map as JSON. It also carries the logged-in user's state, here
        // "state-30007" as set by Steps.login.
        JSONObject arg = new JSONObject((String) js(web, "reportViolationNatives", "arg"));
        assertEquals("Knight", arg.getString("role_name"));
        assertEquals("cheating", arg.getString("reason"));
        assertEquals("state-30007", arg.getString("state"));
    }
}
