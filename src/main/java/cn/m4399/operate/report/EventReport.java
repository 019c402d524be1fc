/*
 * Posts numbered statistics events to the click url from the loaded config. forward sends on every
 * call. reportOnce first checks a process-wide set of id-and-extra keys, so each pair goes out at
 * most once. Both look up the url through api() on each call and drop the event silently when it
 * is missing.
 */
package cn.m4399.operate.report;

import android.text.TextUtils;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Statistics events (clicks, shows, durations …) by numeric id. They go to the click url of the
 * statistics config, with the device body, the id as "eid" and the optional extra JSON as
 * "extend".
 */
public class EventReport {

    /**
     * "id:extra" of every event sent by reportOnce in this process.
     */
    private static final Set<String> sReported = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Null until the config is loaded, or when it has no click url.
     */
    private static String api() {
        ConfigModel config = OperateProvider.get().config();
        // An empty url counts as missing, so no request is ever built with an empty api.
        return config == null || TextUtils.isEmpty(config.statistics.clickUrl)
                ? null : config.statistics.clickUrl;
    }

    public static void reportOnce(int eventId) {
        // The null extra makes the key, for example, "7:null", which every call of this overload
        // for id 7 shares.
        reportOnce(eventId, null);
    }

    /**
     * Sends the event the first time this id with this extra comes up in the process; repeats are
     * dropped. An event dropped for lack of config is not counted as sent.
     */
    public static void reportOnce(int eventId, String extra) {
        // add returns false for a key already in the set, so a second reportOnce(7, "a") sends
        // nothing. Because the set is synchronized, concurrent callers cannot both win.
        if (api() != null && sReported.add(eventId + ":" + extra)) {
            forward(eventId, extra);
        }
    }

    /**
     * Sends the event every time, e.g. for events passed on by a web page.
     */
    public static void forward(int eventId, String extra) {
        String api = api();
        if (api == null) {
            return;
        }
        // The response is not read; commit only sends the request.
        Request.post()
                .api(api)
                .body(OperateProvider.get().devBody())
                .body("eid", String.valueOf(eventId))
                .body("extend", extra)
                .commit();
    }
}
