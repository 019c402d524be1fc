/*
 * Drives the GameChart API against the service started by Game.start(), turning each callback into
 * a Reply that its get() waits on before the test reads code and data. Every test calls start()
 * first, so GameChart is keyed before the game starts. update() and range() wrap the two calls
 * used most. roles() turns items into "rank:roleId" strings, so one assertion checks both order
 * and numbering. The tests cover ranking by score, paging by rank, charts kept apart per server,
 * replaced scores, and the code-3 failures that still carry empty data.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.GameChart;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.service.Game.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameChartTest {
    private static void start() throws Exception {
        // GameChart gets Service.publicKey() before Game.start() runs; every test keeps this order
        // before it touches a chart.
        GameChart.init(Service.publicKey());
        Game.start();
    }

    /** Puts the role (named after its id) with the score into the ranking on the server. */
    private static Reply<Boolean> update(String ranking, int server, String role, float score) {
        Reply<Boolean> reply = new Reply<>();
        GameChart.updateByRole(ranking, server, role, "Hero " + role, "https://img.example/" + role + ".png",
                score, reply);
        // get() hands back the same Reply once it is answered, so callers read code and data
        // straight from it.
        return reply.get();
    }

    private static Reply<List<ChartItem>> range(String ranking, int server, int from, int to) {
        Reply<List<ChartItem>> reply = new Reply<>();
        // from and to are ranks with both ends included: 1 to 2 gives two items.
        GameChart.getChartByRange(ranking, server, from, to, reply);
        return reply.get();
    }

    /** The role ids of the items, in their order. */
    private static List<String> roles(List<ChartItem> items) {
        List<String> roles = new ArrayList<>();
        for (ChartItem item : items) {
            // The rank goes in front so that a wrong order or a wrong numbering both fail the same
            // comparison, e.g. "1:r2".
            roles.add(item.rank + ":" + item.roleId);
        }
        return roles;
    }

    @Test
    public void rolesAreRankedByScore() throws Exception {
        start();
        Reply<List<ChartDescriptor>> charts = new Reply<>();
        GameChart.getGameChart(charts);
        assertEquals(0, charts.get().code);
        // Only index 1 of the chart list is checked, for the "power" id and its display name.
        assertEquals("power", charts.data.get(1).id);
        assertEquals("Power", charts.data.get(1).name);

        // A fractional score, 10.5, is accepted; it leaves r1 last once r2 and r3 are in.
        Reply<Boolean> updated = update("power", 101, "r1", 10.5f);
        assertEquals(0, updated.code);
        assertTrue(updated.data);
        update("power", 101, "r2", 30);
        update("power", 101, "r3", 20);
        // Scores 30, 20 and 10.5 rank r2, r3, r1, so ranks 1 to 2 hold r2 and r3.
        List<ChartItem> top = range("power", 101, 1, 2).data;
        assertEquals(List.of("1:r2", "2:r3"), roles(top));
        User user = OperateCenter.getInstance().getCurrentAccount();
        // updateByRole takes no uid, yet the item carries the logged-in account's uid.
        assertEquals(user.getUid(), top.get(0).uid);
        assertEquals("Hero r2", top.get(0).roleName);
        assertEquals("https://img.example/r2.png", top.get(0).roleAvatar);
        assertEquals(101, top.get(0).serverId);
        assertEquals(30f, top.get(0).score, 0);

        Reply<List<ChartItem>> around = new Reply<>();
        // One above and one below r3, which is at rank 2, gives ranks 1 to 3.
        GameChart.getChartAroundRole("power", 101, "r3", 1, 1, around);
        assertEquals(List.of("1:r2", "2:r3", "3:r1"), roles(around.get().data));

        PtUser me = GameChart.getPtUser();
        assertEquals(user.getUid(), me.uid);
        // The avatar is built from the uid of the current account.
        assertEquals("https://avatar.img.example/" + user.getUid() + "/middle.jpg", me.avatar);
    }

    @Test
    public void rangesPageTheChart() throws Exception {
        start();
        // p1 to p5 score 10 to 50, and p6 then ties p3 at 30.
        for (int i = 1; i <= 5; i++) {
            update("level", 102, "p" + i, i * 10);
        }
        update("level", 102, "p6", 30);
        // from 0 still starts at rank 1 and yields four items; between the tied p3 and p6, p3,
        // updated first, ranks higher.
        assertEquals(List.of("1:p5", "2:p4", "3:p3", "4:p6"), roles(range("level", 102, 0, 4).data));
        // A to past the last rank is clipped: 5 to 10 over six roles gives ranks 5 and 6.
        assertEquals(List.of("5:p2", "6:p1"), roles(range("level", 102, 5, 10).data));
        // from above to gives empty data rather than a failure that has to be checked.
        assertTrue(range("level", 102, 4, 3).data.isEmpty());
        // An update replaces the role's score; each server has a chart of its own.
        update("level", 102, "p1", 99);
        // p1's new score of 99 replaces its 10, moving it to rank 1 and p5 to rank 2.
        assertEquals(List.of("1:p1", "2:p5"), roles(range("level", 102, 1, 2).data));
        // Server 103 never had an update, so its chart is empty.
        assertTrue(range("level", 103, 1, 10).data.isEmpty());
        Reply<List<ChartItem>> edge = new Reply<>();
        // Three above rank 1 is clipped at the top, so only p1 and the one below it come back.
        GameChart.getChartAroundRole("level", 102, "p1", 3, 1, edge);
        assertEquals(List.of("1:p1", "2:p5"), roles(edge.get().data));
    }

    @Test
    public void failuresGiveEmptyResults() throws Exception {
        start();
        Reply<Boolean> unknown = update("speed", 104, "r1", 1);
        // An unknown ranking fails with code 3 and the server's message, and data is false, not
        // null.
        assertEquals(3, unknown.code);
        assertEquals("no such ranking: speed", unknown.message);
        assertFalse(unknown.data);
        Reply<List<ChartItem>> unranked = new Reply<>();
        // A role with no score on that server gives code 3 and an empty list, not null.
        GameChart.getChartAroundRole("power", 104, "nobody", 1, 1, unranked);
        assertEquals(3, unranked.get().code);
        assertTrue(unranked.data.isEmpty());
        assertEquals(3, range("speed", 104, 1, 10).code);
    }
}
