/*
 * Robolectric tests that drive the customer service page and the feedback page through their views
 * and through the JavaScript objects registered on their web views. Each test starts a game with a
 * named player state into the host field, so that the @After hook can quit it. The helpers web and
 * fragment read the shared web view and the first support fragment of whatever activity is on top.
 * Script calls and page loads are checked by reading the last URL loaded into a web view.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.extension.UcGame;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.samples.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Customer service (the user centre's service entry) with its question box, and the feedback
 * pages it and the pages' labels open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class)
public class CustomerServiceTest {
    private Host host;

    /**
     * Runs after every test, including one that fails, so the game started into host does not
     * carry over into the next test.
     */
    @After
    public void quit() {
        UcGame.quit(host);
    }

    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.m4399_native_webview);
    }

    /**
     * Reads index 0 of the fragment list, so it throws when the activity has no support fragment
     * yet; the tests call it only after settling the host.
     */
    private static String fragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)
                .getClass().getSimpleName();
    }

    @Test
    public void questionBoxSendsToThePageAndJsOpensFeedback() {
        host = UcGame.start("cs-ask");
        new HtmlFullScreenFragment54().startService(host.top(), "https://m.api.example/customer.html", null);
        // Settling lets the posted activity start and the page load run before the question box
        // and send button are looked up.
        host.settle(500);
        Activity service = host.top();
        EditText question = (EditText) service.findViewById(R.id.m4399_ope_id_edt_question);
        TextView send = (TextView) service.findViewById(R.id.m4399_ope_id_tv_send);
        // Send starts disabled on an empty box, and a question of only spaces keeps it disabled.
        assertFalse(send.isEnabled());
        question.setText("   ");
        assertFalse("blank questions are not sent", send.isEnabled());
        question.setText("Where is my coupon?");
        assertTrue(send.isEnabled());
        send.performClick();
        // A sent question shows up as a script call loaded into the page, after which the box is
        // cleared and send disables again.
        assertEquals("javascript:window.editorInputStatus();", shadowOf(web(service)).getLastLoadedUrl());
        assertEquals("", question.getText().toString());
        assertFalse(send.isEnabled());

        // The object registered as "android" is what the page script would call; the test calls
        // its methods directly.
        CustomerServiceJs js = (CustomerServiceJs) shadowOf(web(service)).getJavascriptInterface("android");
        assertEquals(OperateProvider.get().devRaw(), js.device());
        js.makePhone("10086");
        // Idling the main looper runs the dial work the bridge posts, so the started intent can be
        // read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        js.startFeedback();
        host.settle(800);
        Activity feedback = host.top();
        assertEquals("FeedbackFragment", fragment(feedback));
        String url = shadowOf(web(feedback)).getLastLoadedUrl();
        // The feedback page's URL must name the complaint add page and carry an sdk_version
        // parameter.
        assertTrue(url, url.contains("complaint/complaintAdd.html") && url.contains("sdk_version="));
        ((ComplaintsJSHandler) shadowOf(web(feedback)).getJavascriptInterface("CommitComplaintsSuccess"))
                .onCommitSuccess();
        // The commit callback of the feedback page finishes its own activity.
        assertTrue("a sent complaint closes its page", feedback.isFinishing());

        // The same bridge opens any page URL, and backToGame then finishes the service activity
        // itself.
        js.startPage("https://m.api.example/faq.html");
        host.settle(500);
        assertTrue(shadowOf(web(host.top())).getLastLoadedUrl().endsWith("/faq.html"));
        js.backToGame();
        host.settle(200);
        assertTrue(service.isFinishing());
    }

    @Test
    public void labelOpensFeedbackOrShowsTheServersRefusal() {
        host = UcGame.start("cs-label");
        // A "jump-to-feedback" label, with null as the second argument, opens the feedback page
        // while a player is logged in.
        ALabelSupport.onALabelClick(host.top(), null, "jump-to-feedback");
        host.settle(800);
        assertEquals("FeedbackFragment", fragment(host.top()));
        assertTrue(shadowOf(web(host.top())).getLastLoadedUrl().contains("complaintAdd"));

        // An empty UserModel replaces the user without notifying listeners, and the same label
        // then ends in the "login required" toast instead of the page.
        OperateProvider.get().refreshUserUnNotify(new UserModel());
        ALabelSupport.onALabelClick(host.top(), null, "jump-to-feedback");
        host.settle(800);
        assertEquals("login required", ShadowToast.getTextOfLatestToast());
    }
}
