/*
 * Tests the floating ball on a 640 by 360 dp landscape screen, reaching into the SDK's views and
 * fields by reflection. Each test starts a new player through UcGame, shows the ball and finds its
 * view among the window manager's views. Touches are sent straight to that view, and gravity
 * events go to the sensor manager's listeners. After each test UcGame.quit runs, so the SDK's
 * singletons do not carry the ball into the next test.
 */
package cn.m4399.operate.extension.fab;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.FrameClock;
import cn.m4399.operate.extension.UcGame;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating ball from OperateCenter.showBall: where it docks, how it hides and comes back, and
 * what its red dot and pops show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameClock.class, qualifiers = "w640dp-h360dp-land")
public class BallTest {
    /**
     * Set by show, or directly by the pops test, and used by the drag helpers; fab is the SDK's
     * ball controller and ball its view on screen.
     */
    private Host host;
    private FabController fab;
    private AssistScrollerView ball;

    /** The newest window view of the type the SDK added to the screen. */
    static <T extends View> T window(Class<T> type) {
        // mViews is the window manager's list of added views, read by reflection; the newest is
        // last, so the walk runs backwards, and null means no view of that type was added.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
        }
        return null;
    }

    @After
    public void quit() {
        UcGame.quit(host);
    }

    /** A new player (state) in a fresh process, with or without a gravity sensor, shows the ball. */
    private void show(String state, boolean sensor) {
        if (sensor) {
            // Added before UcGame.start, so the sensor exists from the game's first moment.
            sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        }
        host = UcGame.start(state);
        fab = OperateProvider.get().getBallController();
        SdkPreference.set((String) ReflectionHelpers.getStaticField(AssistHideDialog.class, "KEY_FAB_REMINDER"), false);
        OperateCenter.getInstance().showBall(host.top());
        // One second of settle lets the ball's window be added before window looks it up; without
        // it ball could be null.
        host.settle(1000);
        ball = window(AssistScrollerView.class);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Drags the ball by its centre to (toX, toY) and lets it go. */
    private void drag(int toX, int toY) {
        release(hold(toX, toY), toX, toY);
    }

    /** Presses the ball by its centre and moves the finger to (toX, toY); returns the press time. */
    private long hold(int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        // The press lands on the ball's centre: its left and top plus half its size.
        int x = ball.lx() + ball.getSize() / 2;
        int y = ball.ly() + ball.getSize() / 2;
        ball.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth of the way: from x 320 to 100 the fifth is at 320 + (100 - 320)
        // * 5 / 10 = 210, and the tenth lands exactly on 100. Each move idles 16 ms so the ball's
        // frame work runs between moves.
        for (int i = 1; i <= 10; i++) {
            ball.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return t;
    }

    private void release(long t, int x, int y) {
        // The up comes 120 ms after the down, at the last move's point; 300 ms of settle lets the
        // ball slide to its dock.
        ball.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        host.settle(300);
    }

    private void dropOnCloseArea() {
        // The close area is at the bottom centre, 50 above the bottom edge.
        drag(ball.W() / 2, ball.H() - 50);
    }

    private void flip(long gapNanos) {
        // Gravity z of about +9.8 and then about -9.8: the device face up, then face down.
        for (float z : new float[]{9.75f, -9.78f}) {
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)).setValues(new float[]{0, 0, z})
                    .setTimestamp(z > 0 ? 1_000_000_000L : 1_000_000_000L + gapNanos).build();
            sensors().sendSensorEventToListeners(event);
        }
        host.settle(300);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showBallDocksAtEdgesAndSurvivesPauseAndResume() {
        show("ball-dock", true);
        assertTrue(fab.isShow());
        int size = ball.getSize();
        // Dropped at x 100 at mid-height, the ball docks to the left edge.
        drag(100, ball.H() / 2);
        assertEquals(0, ball.lx());
        // Four seconds rather than three, so the slide that starts after three idle seconds has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("half of it slides off after three idle seconds", -size / 2, ball.lx());

        drag(ball.W() - 100, ball.H() / 2);
        assertEquals("the nearer side is the right one", ball.W() - size, ball.lx());
        long press = hold(ball.W() + 200, ball.H() / 2);
        assertEquals("dragged past the edge, at most half of it leaves the screen", ball.W() - size / 2, ball.lx());
        release(press, ball.W() + 200, ball.H() / 2);
        assertEquals(ball.W() - size, ball.lx());
        // y 10 lies in the top sixth of the screen, so the top edge wins over the sides.
        drag(ball.W() / 3, 10);
        assertEquals("the top sixth docks up", 0, ball.ly());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(-size / 2, ball.ly());

        // A full pause, stop, restart, start and resume cycle; afterwards the ball must still show
        // and keep its half-hidden place at the top.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(host.top());
        in.callActivityOnStop(host.top());
        in.callActivityOnRestart(host.top());
        in.callActivityOnStart(host.top());
        in.callActivityOnResume(host.top());
        host.settle(300);
        assertTrue(fab.isShow());
        assertEquals(-size / 2, ball.ly());
    }

    @Test
    public void closeAreaOffersToHideAndFlipBringsTheBallBack() {
        show("ball-hide", true);
        dropOnCloseArea();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AssistHideDialog && dialog.isShowing());
        dialog.findViewById(R.id.m4399_id_tv_negative).performClick();
        host.settle(300);
        assertTrue("cancel keeps the ball", fab.isShow());

        // Hidden with the next-start box unchecked, the ball can come back by a flip, as the toast
        // says.
        hideThroughDialog(false);
        assertFalse(fab.isShow());
        assertEquals(Res.getString(R.string.m4399_ope_fab_hide_flip_device_redisplay), toast());
        OperateCenter.getInstance().showBall(host.top());
        host.settle(300);
        assertFalse("a hidden ball stays hidden when the game shows it again", fab.isShow());
        // Three seconds between face up and face down is too slow; half a second brings the ball
        // back.
        flip(3_000_000_000L);
        assertFalse("a flip slower than two seconds is ignored", fab.isShow());
        flip(500_000_000L);
        assertTrue(fab.isShow());

        // With the box checked the ball stays hidden until the next start: showSphere is set, and
        // a flip does nothing.
        hideThroughDialog(true);
        assertEquals(Res.getString(R.string.m4399_ope_fab_hide_display_next_startup), toast());
        assertTrue(fab.getShowSphere());
        flip(500_000_000L);
        assertFalse("hidden until the next start of the game", fab.isShow());
    }

    /**
     * Drops the ball on the close area, sets the next-start box and confirms the hide.
     */
    private void hideThroughDialog(boolean untilNextStart) {
        dropOnCloseArea();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.m4399_fab_hide_start_game)).setChecked(untilNextStart);
        dialog.findViewById(R.id.m4399_id_tv_positive).performClick();
        host.settle(300);
    }

    @Test
    public void hideWithoutDialogAfterNoReminder() {
        show("ball-quiet", true);
        dropOnCloseArea();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.m4399_fab_hide_start_game)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.m4399_fab_hide_no_reminder)).setChecked(true);
        // No-reminder is checked and then cancel is pressed, yet the choice is still stored: the
        // next drop hides the ball at once, no new dialog appears and the flip toast shows.
        dialog.findViewById(R.id.m4399_id_tv_negative).performClick();
        host.settle(300);
        dropOnCloseArea();
        assertFalse(fab.isShow());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Res.getString(R.string.m4399_ope_fab_hide_flip_device_redisplay), toast());
    }

    @Test
    public void hideWithoutDialogWithoutSensor() {
        // Without a gravity sensor the drop hides the ball at once with no dialog, and the toast
        // is the next-start one rather than the flip one.
        show("ball-nosensor", false);
        dropOnCloseArea();
        assertFalse(fab.isShow());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(Res.getString(R.string.m4399_ope_fab_hide_display_next_startup), toast());
    }

    /** The page a dialog's web view was told to load. */
    static String page(Dialog dialog) {
        // getLastLoadedUrl gives the last URL the web view was asked to load, not one it finished
        // loading.
        return shadowOf((WebView) dialog.findViewById(R.id.m4399_native_webview)).getLastLoadedUrl();
    }

    @Test
    public void popsOpenTheirPagesAndRedDotFollowsClicks() {
        // This test skips show: the login alone shows the ball and its pop, so both views are
        // looked up right after start.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        host = UcGame.start("ball-pops");
        fab = OperateProvider.get().getBallController();
        ball = window(AssistScrollerView.class);
        final AssistPopView pop = window(AssistPopView.class);
        // Waits up to five seconds of wall time for three messages to queue behind the first.
        UcGame.until(host, () -> pop.getNextCount() == 3, 5000);
        // The login shows the ball: its first-time prompt, then the delayed coupon (150 s, so
        // "2 minutes"), the game's notice and the new message wait in turn.
        assertEquals(Res.getString(R.string.m4399_ope_fab_close_prompt), pop.mMessage.title);
        assertEquals(3, pop.getNextCount());
        assertTrue((Boolean) ReflectionHelpers.getField(ball, "hasRedDot"));
        // onCloseEvent(true) moves the pop on to the next queued message.
        pop.onCloseEvent(true);
        assertEquals(Res.getString(R.string.m4399_ope_fab_delay_prompt, 2), pop.mMessage.content);
        // onLinkEvent is called by reflection in place of a tap on the link.
        ReflectionHelpers.callInstanceMethod(pop, "onLinkEvent");
        host.settle(300);
        assertTrue(page(ShadowDialog.getLatestDialog()).contains("coupon/v2/my.html"));
        ShadowDialog.getLatestDialog().dismiss();

        pop.onCloseEvent(true);
        assertTrue(pop.mMessage.title.startsWith("Notice of game"));
        assertEquals(1, pop.getNextCount());
        ReflectionHelpers.callInstanceMethod(pop, "onLinkEvent");
        host.settle(300);
        assertTrue(page(ShadowDialog.getLatestDialog()).endsWith("#/gift"));
        // The gift page opens in the user centre; the ball hides while that shows and comes back
        // once it is cancelled.
        assertFalse("the ball steps aside for the user centre", fab.isShow());
        ShadowDialog.getLatestDialog().cancel();
        host.settle(300);
        assertTrue(fab.isShow());

        pop.onCloseEvent(true);
        assertEquals(Res.getString(R.string.m4399_ope_fab_msg_prompt), pop.mMessage.content);
        ReflectionHelpers.callInstanceMethod(pop, "onLinkEvent");
        host.settle(300);
        Dialog messages = ShadowDialog.getLatestDialog();
        assertTrue(messages.toString(), messages instanceof UserCenterHtmlDialog);
        assertTrue(page(messages).contains("complaint/complaintList.html"));
        // Opening the message list clears the red dot.
        assertFalse((Boolean) ReflectionHelpers.getField(ball, "hasRedDot"));

        // The message and the ball were clicked: the next ball neither pops it nor shows the dot.
        messages.dismiss();
        OperateCenter.getInstance().showBall(host.top());
        host.settle(1000);
        // ball is looked up again, as the newest AssistScrollerView on screen.
        ball = window(AssistScrollerView.class);
        assertFalse((Boolean) ReflectionHelpers.getField(ball, "hasRedDot"));
        assertEquals("no pop on the screen", null, window(AssistPopView.class));
    }
}
