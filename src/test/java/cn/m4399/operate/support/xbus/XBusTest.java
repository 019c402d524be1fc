/*
 * Checks XBus delivery. subscribe() registers a Subscription under a tag made from the test class
 * and an offset, recording each delivery's name and thread. Tests use distinct offsets, since
 * every post goes through the shared singleton.
 */
package cn.m4399.operate.support.xbus;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XBusTest {
    private static class Ping extends XEvent {
        Ping(XEventTag tag) {
            super(tag);
        }
    }

    /**
     * Copy-on-write lists, because BACKGROUND deliveries write from another thread.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    private XEventTag subscribe(int offset, ThreadMode mode, final String name) {
        XEventTag tag = new XEventTag(XBusTest.class, offset);
        Subscription s = new Subscription(event -> {
            got.add(name);
            threads.add(Thread.currentThread());
        });
        s.threadMode = mode;
        XBus.singleton().register(tag, s);
        return tag;
    }

    @Test
    public void deliversOnTheThreadItsModeAsksFor() throws Exception {
        XEventTag posting = subscribe(1, ThreadMode.POSTING, "posting");
        XBus.singleton().post(new Ping(posting));
        // POSTING runs inline, on the posting thread, before post returns.
        assertEquals("[posting]", got.toString());
        assertSame(Thread.currentThread(), threads.get(0));

        XEventTag ordered = subscribe(2, ThreadMode.MAIN_ORDERED, "ordered");
        XBus.singleton().post(new Ping(ordered));
        // MAIN_ORDERED is queued on the main looper, so only idle() delivers it.
        assertEquals("queued, not inline", 1, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[posting, ordered]", got.toString());

        XEventTag background = subscribe(3, ThreadMode.BACKGROUND, "background");
        XBus.singleton().post(new Ping(background));
        // Polls every 20 ms, up to 100 times, for the background delivery.
        for (int i = 0; i < 100 && got.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertTrue(got.contains("background"));
        // The background delivery ran on a thread other than the test's.
        assertNotSame(Thread.currentThread(), threads.get(2));
    }

    @Test
    public void aSnapSubscriberHearsOnlyTheFirstEvent() {
        XEventTag tag = new XEventTag(XBusTest.class, 4);
        XBus.singleton().registerSnap(tag, event -> got.add("snap"));
        XBus.singleton().post(new Ping(tag));
        XBus.singleton().post(new Ping(tag));
        // After the first event the snap subscriber is gone, so the second post is not heard.
        assertEquals("[snap]", got.toString());
    }
}
