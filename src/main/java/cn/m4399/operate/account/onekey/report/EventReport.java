/*
 * Sends flow event parameters as a GET request to a fixed reporting endpoint, with each map entry
 * passed as a request parameter.
 */
package cn.m4399.operate.account.onekey.report;

import cn.m4399.operate.support.network.Request;

import java.util.Map;

public class EventReport {
    private static final String API_E_REPORT = "https://tj.report.example/8010/o.jpg";

    public static void commit(Map<String, String> params) {
        Request.get().api(API_E_REPORT).params(params).commit();
    }
}
