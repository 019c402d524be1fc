/*
 * Drives the user centre from a real tap on the floating ball, then calls the methods its page
 * reaches through the opeNativeApi interface and checks the dialogs, activities, toasts, login
 * state and page scripts that follow. Each test logs in its own state with UcGame.start, and quit
 * ends that game after the test. The landscape qualifiers and the FrameClock shadow shape every
 * test. Callbacks into the page show up as the last loaded javascript: URL of its web view, which
 * told reads.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.extension.UcGame;
import cn.m4399.operate.extension.fab.SensorCheck;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user centre a tap on the ball opens, and what its page does through opeNativeApi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class, qualifiers = "w640dp-h360dp-land")
public class UserCenterTest {
    /**
     * Set by open, which each test calls first.
     */
    private Host host;
    private UserCenterDialog center;
    private UserCenterJsInterface page;

    @After
    public void quit() {
        UcGame.quit(host);
    }

    private static WebView web(Dialog dialog) {
        return (WebView) dialog.findViewById(R.id.m4399_native_webview);
    }

    /** The script the SDK last ran in the dialog's page. */
    private static String told(Dialog dialog) {
        // Script calls such as javascript:window.opeApi.onBackPressed(); are loaded as URLs, so
        // the last loaded URL is the last script.
        return shadowOf(web(dialog)).getLastLoadedUrl();
    }

    /** Logs in the player of the state and taps the ball. */
    private void open(String state) {
        host = UcGame.start(state);
        OperateCenter.getInstance().showBall(host.top());
        host.settle(500);
        View ball = null;
        // The ball is found in WindowManagerGlobal's private mViews list by its class's simple
        // name. If more than one matches, the last wins. If none does, ball stays null and the tap
        // throws.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : views) {
            if (v.getClass().getSimpleName().equals("AssistScrollerView")) {
                ball = v;
            }
        }
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the ball.
        ball.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        ball.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 150, 0));
        host.settle(500);
        // The tap must have opened a UserCenterDialog as the latest dialog, or the cast fails.
        center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        // The page object is the one the centre's web view registered under the name opeNativeApi.
        page = (UserCenterJsInterface) shadowOf(web(center)).getJavascriptInterface("opeNativeApi");
    }

    @Test
    public void ballTapOpensUserCentreThatKnowsUserAndGame() throws Exception {
        open("uc-open");
        assertTrue(center.isShowing());
        assertTrue(told(center).endsWith("/user/center.html?game_key=" + UcGame.GAME_KEY));
        // The ball hides while the user centre is open.
        assertFalse(OperateProvider.get().getBallController().isShow());

        JSONObject user = new JSONObject(page.user());
        assertEquals(OperateProvider.get().user().uid, user.getString("uid"));
        assertEquals("uc-open", user.getString("state"));
        JSONObject game = new JSONObject(page.game());
        assertEquals(UcGame.GAME_KEY, game.getString("key"));
        assertEquals(OperateProvider.get().config().gamebox.boxId, game.getInt("boxId"));
        // The w640dp-h360dp-land qualifiers make the page see landscape.
        assertFalse(new JSONObject(page.sdk()).getBoolean("isPortrait"));
        assertTrue(new JSONObject(page.device()).has("network"));
        // No game box is installed on the test device.
        assertFalse(new JSONObject(page.gameBox()).getBoolean("installed"));
        assertEquals(SensorCheck.supportSensor(), page.supportSensor());

        page.hidePlaceholder();
        host.settle(300);
        // hidePlaceholder marks the page loaded. After that the back key goes to the page's
        // script.
        assertTrue(center.isLoaded());
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.opeApi.onBackPressed();", told(center));
        center.cancel();
        host.settle(300);
        assertTrue("the ball is back when the user centre closes", OperateProvider.get().getBallController().isShow());

        // Shown again so that hideWindow has an open centre to close.
        center.show();
        page.hideWindow();
        host.settle(300);
        assertFalse(center.isShowing());
        // kickOut ends the login and shows the toast text from its JSON.
        page.kickOut(new JSONObject().put("toast", "Signed in elsewhere").toString());
        host.settle(300);
        assertFalse(OperateProvider.get().isUserValid());
        assertEquals("Signed in elsewhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageOpensSecondaryWindowsAndPasswordPage() throws Exception {
        open("uc-pages");
        // The JSON gives the title, url and navigation options of a ViceDialog, which loads that
        // url.
        page.openNewWindow(new JSONObject().put("title", "Gifts").put("url", "https://m.api.example/gift.html")
                .put("showNavigationBar", true).put("closeVisibility", true).toString());
        host.settle(300);
        Dialog vice = ShadowDialog.getLatestDialog();
        assertTrue(vice instanceof ViceDialog && vice.isShowing());
        assertTrue(told(vice).endsWith("/gift.html"));
        page.closeNewWindow();
        host.settle(300);
        assertFalse(vice.isShowing());

        // The last argument asks for a login check, which a valid login passes.
        page.bindPhoneClick("Bind phone", "https://m.api.example/bind.html", true);
        host.settle(500);
        BindPhoneDialog bind = (BindPhoneDialog) ShadowDialog.getLatestDialog();
        assertTrue("a valid login keeps the page open", bind.isShowing());
        // A successful bind closes the dialog and tells the centre's page to refresh its settings
        // layout.
        bind.onResult(BindPhoneDialog.STATE_BOUND_SUCCESS, "bound");
        host.settle(300);
        assertFalse(bind.isShowing());
        assertEquals("javascript:window.opeApi.personalSettingLayoutRefresh();", told(center));

        page.changePasswordClick("Password", "https://m.api.example/password.html", true);
        host.settle(500);
        ChangePasswordDialog password = (ChangePasswordDialog) ShadowDialog.getLatestDialog();
        WebView pw = web(password);
        // The page must finish loading before the result URL is caught. A URL with result=success
        // is taken by the client, which returns true, and raises the confirm dialog.
        shadowOf(pw).getWebViewClient().onPageFinished(pw, "https://m.api.example/password.html");
        assertTrue(shadowOf(pw).getWebViewClient().shouldOverrideUrlLoading(pw,
                "https://m.api.example/password.html?result=success"));
        host.settle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming logs the player out and closes the centre.
        confirm.findViewById(R.id.m4399_id_tv_positive).performClick();
        host.settle(500);
        assertFalse("a changed password logs out", OperateProvider.get().isUserValid());
        assertFalse(center.isShowing());

        // A page still open after the logout: its login check is refused and it closes.
        page.bindPhoneClick("Bind phone", "https://m.api.example/bind.html", true);
        host.settle(500);
        // The refused page is the latest dialog, already closed, and the toast says why.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("login required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageOpensIdCardAndCancelAccountPages() throws Exception {
        open("uc-account");
        // The ID card page opens in an activity, not a dialog, with its own web view and an
        // AppBridge interface.
        page.bindIdCardClick("ID card", "https://m.api.example/idcard.html");
        host.settle(500);
        Activity idCard = host.top();
        WebView idWeb = (WebView) idCard.findViewById(R.id.m4399_native_webview);
        assertTrue(shadowOf(idWeb).getLastLoadedUrl().endsWith("/idcard.html"));
        NewBindIdCardFragment bridge = (NewBindIdCardFragment) shadowOf(idWeb).getJavascriptInterface("AppBridge");
        // A sec:realname/submit message with ok set to "1" finishes that activity.
        bridge.send(new JSONObject().put("name", "sec:realname/submit")
                .put("params", new JSONObject().put("ok", "1")).toString());
        assertTrue(idCard.isFinishing());
        host.settle(300);
        // The centre refreshes only after the activity is destroyed, so the test ends it here if
        // Robolectric has not.
        if (!idCard.isDestroyed()) {
            // The host ends a finished activity, as the system would.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(idCard);
        }
        host.settle(700);
        assertEquals("the user centre refreshes once the user is validated again",
                "javascript:window.opeApi.personalSettingLayoutRefresh();", told(center));

        page.cancelAccountClick("Cancel account", "https://m.api.example/cancel.html", true);
        host.settle(500);
        CancelAccountHtmlDialog cancel = (CancelAccountHtmlDialog) ShadowDialog.getLatestDialog();
        assertTrue(cancel.isShowing());
        // The cancel dialog reports the login type of the account.
        assertEquals("4399", cancel.getLoginType());
        // finish(false) closes only the cancel dialog and leaves the centre open.
        cancel.finish(false);
        assertFalse(cancel.isShowing());
        assertTrue(center.isShowing());
        page.cancelAccountClick("Cancel account", "https://m.api.example/cancel.html", true);
        host.settle(500);
        ((CancelAccountHtmlDialog) ShadowDialog.getLatestDialog()).logout();
        host.settle(500);
        assertFalse("a cancelled account is logged out", OperateProvider.get().isUserValid());
        assertFalse(center.isShowing());
    }

    @Test
    public void pageSettingsAndActions() throws Exception {
        open("uc-actions");
        // With true the ball is hidden and the message shown as a toast. getShowSphere then
        // reports the flag as set.
        page.setShowSphere(true, "Hidden from the settings");
        host.settle(300);
        assertFalse(OperateProvider.get().getBallController().isShow());
        assertEquals("Hidden from the settings", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getShowSphere());
        page.setShowSphere(false, "Shown at the next start");
        assertFalse(page.getShowSphere());

        // sync returns the coupon values it was given and stores each one in the delay helper
        // under the key uid-name, here uid-c7.
        JSONObject coupons = new JSONObject(page.sync(new JSONObject().put("c7", 90).toString()));
        assertEquals(90, coupons.getInt("c7"));
        assertEquals(90, OperateProvider.get().getDelayHelper().getDelayCouponJson()
                .getInt(OperateProvider.get().user().uid + "-c7"));

        page.actionSettings();
        assertEquals("android.settings.SETTINGS", shadowOf(host.top()).getNextStartedActivity().getAction());
        page.openFullscreenImg("https://m.api.example/a.png");
        assertEquals("FullscreenImgDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        ShadowDialog.getLatestDialog().dismiss();
        // A button with no url gives a CouponVerifyDialog.
        page.bindPhone(new JSONObject().put("title", "Verify").put("content", "Bind a phone first")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Later"))).toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CouponVerifyDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // A button whose url list is empty has no second button.
        page.bindPhone(new JSONObject().put("title", "Verify").put("buttons", new JSONArray()
                .put(new JSONObject().put("name", "Later").put("url", new JSONArray()))).toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Enough free blocks at the record storage's root let the storage check pass, so the
        // record menu opens.
        ShadowStatFs.registerStats(ApiRecordImpl.singleton().storage.rootDir(), 1 << 20, 1 << 20, 1 << 20);
        page.screenRecordAct();
        host.settle(300);
        assertTrue("the record menu, with its help the first time",
                ShadowDialog.getLatestDialog().getClass().getName().startsWith("cn.m4399.operate.video.record"));
        ShadowDialog.getLatestDialog().dismiss();
        // The argument names the window function the result goes to.
        page.authenticate("onAuthenticated");
        host.settle(1000);
        // No real name on the account: closing the dialog that asks for it tells the page 52.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_auth_logic_close_btn).performClick();
        assertTrue(told(center), told(center).startsWith("javascript:window.onAuthenticated(52,"));

        // The video plays in a fragment of a new activity and also in a FullscreenVideoDialog
        // whose web view the test reads.
        page.openFullscreenVideo("https://m.api.example/v.mp4");
        host.settle(300);
        assertEquals("CompatibilityFullscreenVideoFragment", fragment(host));
        FullscreenVideoDialog video = (FullscreenVideoDialog) ShadowDialog.getLatestDialog();
        WebView player = video.mWebView;
        // Back destroys the player's web view and finishes its activity.
        video.onBackPressed();
        assertTrue("the page and its player are released", shadowOf(player).wasDestroyCalled());
        assertTrue(host.top().isFinishing());
        // The service url opens a CustomerServiceFragment in the top activity.
        page.serviceClick(new JSONObject().put("serviceUrl", "https://m.api.example/customer.html").toString());
        host.settle(300);
        assertEquals("CustomerServiceFragment", fragment(host));

        page.logoutClick();
        // logoutClick asks first, and the positive button logs out and closes the centre.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_tv_positive).performClick();
        host.settle(500);
        assertFalse(OperateProvider.get().isUserValid());
        assertFalse(center.isShowing());
    }

    @Test
    public void pageActionWithoutArgsDownloadsTheDefaultFallback() throws Exception {
        open("uc-fallback");
        // A download action with no args falls back to a default: a dialog offering to install the
        // game box.
        page.performAction(new JSONObject().put("key", "box").put("action_type", "download").toString());
        host.settle(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        TextView title = (TextView) offer.findViewById(R.id.m4399_id_tv_dialog_title);
        assertEquals("安装游戏盒", title.getText().toString());
        // Accepting enqueues a request with the system DownloadManager. Its URI is an apk carrying
        // the game key.
        offer.findViewById(R.id.m4399_id_tv_positive).performClick();
        DownloadManager downloads = (DownloadManager) host.top().getSystemService(Context.DOWNLOAD_SERVICE);
        String apk = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        assertTrue(apk, apk.endsWith(".apk?game_key=" + UcGame.GAME_KEY));
    }

    /**
     * The simple name of the first fragment in the top activity. It fails if that activity is not
     * a FragmentActivity or has no fragment.
     */
    private static String fragment(Host host) {
        List<Fragment> fragments = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return fragments.get(0).getClass().getSimpleName();
    }
}
