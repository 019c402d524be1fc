/*
 * Static facade over the chart service: init hands the game key to ServiceContext.initIfNeed, and
 * the chart query and update methods pass every argument and the result listener unchanged to the
 * ApiChart singleton, which reports results through that listener. getPtUser reads the current
 * user from PtUserProvider.
 */
package cn.m4399.operate.api;

import cn.m4399.operate.service.ApiChart;
import cn.m4399.operate.service.PtUserProvider;
import cn.m4399.operate.service.ServiceContext;

import java.util.List;

public class GameChart {
    /**
     * 初始化
     *
     * @param gameKey 游戏唯一标识。
     */
    public static void init(String gameKey) {
        // Goes through initIfNeed on the shared ServiceContext singleton instead of building a
        // context here.
        ServiceContext.singleton.initIfNeed(gameKey);
    }

    /**
     * 获取游戏下拥有的排行榜
     *
     * @param listener 返回一个游戏的排行榜列表。
     */
    public static void getGameChart(OpeDataListener<List<ChartDescriptor>> listener) {
        // The listener receives the game's list of ChartDescriptor entries.
        ApiChart.singleton().getGameChart(listener);
    }

    /**
     * 获取角色所在排行榜中某个区间的数据。
     */
    public static void getChartAroundRole(String gameId, int chartId, String aroundRole,
                                   int role, int borderCount, OpeDataListener<List<ChartItem>> handler) {
        // Arguments are forwarded in the same order; handler receives the ChartItem list for the
        // span around the role.
        ApiChart.singleton().getChartAroundRole(gameId,
                chartId, aroundRole, role, borderCount, handler);
    }

    /**
     * 获取排行榜数据
     */
    public static void getChartByRange(String gameId, int chartId,
                                int from, int size, OpeDataListener<List<ChartItem>> handler) {
        // from and size are passed through without range checks.
        ApiChart.singleton().getChartByRange(gameId,
                chartId, from, size, handler);
    }

    /**
     * 更新角色在某一排行榜的数据信息
     */
    public static void updateByRole(String gameId, int chartId, String role,
                                    String roleId, String server, float score, OpeDataListener<Boolean> handler) {
        // The score goes through as a float, and handler receives a Boolean result.
        ApiChart.singleton().updateByRole(gameId,
                chartId, role, roleId, server, score, handler);
    }

    public static PtUser getPtUser() {
        // Uses the same provider as Friendship.getPtUser, so both facades return the same current
        // user.
        return PtUserProvider.provide();
    }
}
