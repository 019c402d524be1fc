/*
 * Wraps the two server calls behind the notice flow, each built from devBody() plus the current
 * user's state. One call posts a request and delivers the parsed NoticeEntity to a callback. The
 * other posts a notice id on a new thread to turn that notice off, without reporting any result.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Map;

import org.json.JSONObject;

class NoticeModel {

    private static final String API_NOTICE_INFO =
            "https://m.api.example/openapiv2/complaint-notice.html";
    private static final String API_CLOSE_NOTICE =
            "https://m.api.example/openapiv2/complaint-closeNotice.html";

    static void noticeDialogInfo(AlListener<NoticeEntity> callback) {
        Map<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        Request.post().api(API_NOTICE_INFO).body(params).execute(NoticeEntity.class, callback);
    }

    static void unShowNoticeDialog(final int nid) {
        // Each call starts its own thread. The no-argument execute() gives the caller no success
        // or failure signal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> body = OperateProvider.get().devBody();
                body.put("state", OperateProvider.get().user().state);
                body.put("nid", String.valueOf(nid));
                Request.post().api(API_CLOSE_NOTICE).body(body).execute();
            }
        }).start();
    }

    static class NoticeEntity implements ResponseModel {
        int id;
        String title;
        String content;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // The HTTP code parameter is ignored. optInt yields 0 when "code" is absent, so a body
            // without it counts as a failure, as does a null or missing "result".
            return data.optInt("code") == 200 && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            // Missing keys give id 0 and empty title and content rather than an exception.
            id = data.optInt("id");
            title = data.optString("title");
            content = data.optString("content");
        }
    }
}
