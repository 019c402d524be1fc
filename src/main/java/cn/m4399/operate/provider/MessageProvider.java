/*
 * Fetches the logged-in user's newest message and the url of message-list pages. Both requests
 * post the device body plus the user's state value, and the parsed JSON goes straight to the
 * caller's listener.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Personal messages of the logged-in user: the newest message, and the pages that list them.
 */
public class MessageProvider {
    private static final String API_NEW_MSG = "https://m.api.example/openapiv2/complaint-newMsg.html";
    private static final String API_GET_URL = "https://m.vendor-api.example/openapiv2/game-geturl.html";

    /**
     * Reads state from the current user at call time, so a request made before login sends
     * whatever the empty user model holds.
     */
    private Map<String, String> userBody() {
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        return body;
    }

    /**
     * The JSON handed over carries the message "id".
     */
    public void provideNewMsg(AlListener<JSONModel> listener) {
        Request.post()
                .api(API_NEW_MSG)
                .body(userBody())
                .execute(JSONModel.class, listener);
    }

    /**
     * Asks for the page of the given type, e.g. "complaintList"; the JSON carries its "url".
     */
    public void provideComplaintUrl(String key, AlListener<JSONModel> listener) {
        Map<String, String> body = userBody();
        // The page type is added beside state, e.g. type=complaintList.
        body.put("type", key);

        Request.post()
                .api(API_GET_URL)
                .body(body)
                .execute(JSONModel.class, listener);
    }
}
