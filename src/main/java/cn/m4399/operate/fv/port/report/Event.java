/*
 * Builds one monitoring event for a face-verification work order and posts it to the monitor
 * endpoint. create copies the action and the order's uid and orderNo. param and result then add
 * extra key/value pairs to a shared JSON object. The request body is built only inside toRequest,
 * so every param or result call must come before report or reportLocal for its values to be sent.
 */
package cn.m4399.operate.fv.port.report;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.fv.port.provider.FvProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements EventId {
    private static final String API_MONITOR = "/monitor.html";

    /**
     * Holds the extra fields gathered by param and result; they are sent as one JSON string under
     * the params key of the body.
     */
    JSONObject params = new JSONObject();

    private String action;
    private String uid;
    private String orderNo;

    public static Event create(String action, FvWorkOrder order) {
        Event event = new Event();
        event.action = action;
        event.uid = order.uid;
        event.orderNo = order.orderNo;
        return event;
    }

    /**
     * Starts from the provider's fv body map and adds the client's platform, appid and group, then
     * this event's action, uid and orderNo, and the current time in milliseconds.
     */
    private Request toRequest() {
        FvClient client = FvProvider.get().client();
        ChainedMap<String, String> fv = FvProvider.get().fvBody();
        fv.chain("platform", String.valueOf(client.platform))
                .chain("action", action)
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", uid)
                .chain("orderNo", orderNo)
                .chain("time", String.valueOf(System.currentTimeMillis()))
                .chain("params", params.toString());
        return Request.post()
                .api("https://service.api.example/facedetector/monitor.html")
                .body(fv);
    }

    public Event param(ChainedMap<String, String> element) {
        try {
            for (Map.Entry<String, String> entry : element.entrySet()) {
                // putOpt skips a pair whose key or value is null, and a repeated key overwrites
                // the earlier value.
                params.putOpt(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void report() {
        // The listener logs the action whatever the outcome; the response is not inspected.
        toRequest().execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                AlLog.v("x. report fv action: %s", action);
            }
        });
    }

    public void reportLocal() {
        toRequest().print();
        AlLog.v("x. report fv action: %s", action);
    }

    public Event result(AlResult<?> result) {
        try {
            // Records the outcome's code, success flag and message.
            params.putOpt("code", result.code())
                    .putOpt("success", result.success())
                    .putOpt("message", result.message());
            Object data = result.data();
            // data is stored as its String.valueOf text and is left out when null.
            if (data != null) {
                params.putOpt("data", String.valueOf(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
}
