/*
 * Posts one named event to the new-statistics API as a fire-and-forget request, building on the
 * shared device body so every event carries the same device fields.
 */
package cn.m4399.operate.flavor.ea.statistics;

import cn.m4399.operate.flavor.ea.EaUrls;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Sends app events of the exclusive-agent flavour; the answers are ignored.
 */
public class StatisticsNew {

    public static void commit(String event) {
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("event", event);
        Request.post().api(EaUrls.URL_NEW_STATISTICS).body(body).commit();
    }
}
