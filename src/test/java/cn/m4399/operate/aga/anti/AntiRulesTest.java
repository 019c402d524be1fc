/*
 * Checks three rules the heartbeat rests on: how AntiEntity.parse spreads one JSON answer over its
 * fields, which result codes AgaHandle lets the login go on with, and how AlTimer runs, repeats
 * and stops runnables on the main looper. Each test builds its own objects. The timer test moves
 * Robolectric's main looper clock by hand, so the run counts follow only the seconds it idles.
 */
package cn.m4399.operate.aga.anti;

import android.os.Looper;

import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.aga.anti.entity.AgaDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the heartbeat rests on: reading its answer, the codes that let the login on, the timer. */
@RunWith(RobolectricTestRunner.class)
public class AntiRulesTest {
    @Test
    public void heartbeatAnswerGivesEachPopupItsPlace() throws Exception {
        AntiEntity answer = new AntiEntity();
        // The answer holds two type 1 popups, a type 2 bubble, an unknown type 9, three countdown
        // entries (two of type 2 at the same moment), an offline popup and an other_popups map
        // with a type of 42 that the map does not keep.
        answer.parse(new JSONObject("{'token':'t','interval':60,'time_remaining':900,"
                + "'verify_status':1,'idcard_status':0,"
                + "'pop_config':[{'type':1,'id':'a','content':'first'},{'type':2,'id':'b','content':'bubble'},"
                + "{'type':1,'id':'c','content':'second','must':1},{'type':9}],"
                + "'countdown':[{'type':2,'moment':300,'content':'5'},{'type':1,'moment':60},"
                + "{'type':2,'moment':300,'content':'again'}],"
                + "'offline':{'type':1,'content':'bye'},"
                + "'other_popups':{'g':{'type':1,'title':'guest'},'c':{'type':5,'content':'kept'},'x':{'type':42}}}"));
        assertEquals(60, answer.interval);
        assertEquals(900, answer.timeRemain);
        // verify_status is 1 but idcard_status is 0, so the player does not count as adult.
        assertFalse("adult needs both statuses", answer.adults);
        assertEquals("a later popup of a type replaces the earlier", "second", answer.agaDialogEntity.content);
        assertTrue(answer.agaDialogEntity.must);
        assertEquals("bubble", answer.bubble.content);
        assertEquals("bye", answer.finalAgaDialogEntity.content);
        // Only the two type 2 countdown entries give moments, and the duplicate 300 stays in the
        // list twice.
        assertEquals(Arrays.asList(300, 300), answer.countDown.moments);
        // The map is keyed by moment, so the later entry at 300, "again", replaces "5".
        assertEquals("again", answer.countDown.map.get(300).content);
        // other_popups numbers its own types; pop_config ids join without replacing its entries.
        assertTrue(answer.otherPopups.get("g") instanceof AntiDialogEntity);
        assertEquals("kept", ((AgaDialogEntity) answer.otherPopups.get("c")).content);
        // The bubble from pop_config is stored under its id "b" as the very same object.
        assertSame(answer.bubble, answer.otherPopups.get("b"));
        assertFalse(answer.otherPopups.containsKey("x"));
        // "a" was replaced by the later type 1 popup, so it leaves no entry.
        assertFalse(answer.otherPopups.containsKey("a"));

        AntiEntity offlineOfOtherType = new AntiEntity();
        // An offline popup of type 2 gives no final dialog, and an empty countdown array leaves
        // countDown null, not empty.
        offlineOfOtherType.parse(new JSONObject("{'offline':{'type':2},'countdown':[]}"));
        assertNull(offlineOfOtherType.finalAgaDialogEntity);
        assertNull(offlineOfOtherType.countDown);
        // A bubble not yet parsed holds -1 as its countdown time.
        assertEquals(-1, new BubbleEntity().countDownTime);
    }

    @Test
    public void codesDecideWhetherTheLoginGoesOn() {
        // Codes 100, 200, 201 and 202 all let the login go on and none intercepts it, but only 100
        // and 200 count as a pass.
        for (int code : new int[]{100, 200, 201, 202}) {
            AlResult<AntiEntity> result = new AlResult<>(code, true, "", new AntiEntity());
            assertTrue(AgaHandle.agaUnInterceptLogin(result));
            assertFalse(AgaHandle.agaInterceptLogin(result));
            assertEquals(code == 100 || code == 200, AgaHandle.agaPass(result));
        }
        // 203 intercepts the login. A 402 code, or a result that failed whatever its code, counts
        // as a request exception.
        assertTrue(AgaHandle.agaInterceptLogin(new AlResult<AntiEntity>(203, true, "")));
        assertTrue(AgaHandle.agaRequestException(new AlResult<AntiEntity>(402, true, "")));
        assertTrue(AgaHandle.agaRequestException(new AlResult<AntiEntity>(200, false, "")));
    }

    @Test
    public void timerRepeatsEveryIntervalUntilRemoved() {
        AlTimer timer = new AlTimer();
        final int[] runs = new int[2];
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        // Three runs, 5000 ms apart. After 4 s the first run has not come yet, and 60 s more cover
        // all three.
        timer.timeDown(tick, 5000, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("count runs, the first one interval later", 3, runs[0]);

        // With an interval of 0 the count of 5 is not used: the runnable runs once, straight away.
        timer.timeDown(new Runnable() {
            @Override
            public void run() {
                runs[1]++;
            }
        }, 0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no interval: once, at once", 1, runs[1]);

        // schedule repeats with no count: 50 s at one run per 5 s adds 10 runs, taking 3 to 13.
        timer.schedule(tick, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(13, runs[0]);
        timer.remove(tick);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("removed, it repeats no more", 13, runs[0]);
        timer.schedule(tick, 5000);
        // clear also drops a schedule made just before, so nothing more runs.
        timer.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(13, runs[0]);
    }
}
