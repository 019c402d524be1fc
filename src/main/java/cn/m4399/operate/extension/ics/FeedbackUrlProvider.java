/*
 * Asks the server for the title and URL of a feedback page. It posts the device parameters plus a
 * page type, the user state and "top_bar" set to "1". A progress dialog covers the request.
 * Callers get the parsed entity only on success; on failure a toast shows the server message.
 * `receiver` uses the complaint type to open a report dialog, and `CustomerServiceJs` uses the
 * complaint-add type to open `FeedbackFragment`.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.ReportViolationUrl;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 反馈 url provider.
 */
public class FeedbackUrlProvider {
    /**
     * These values are sent as the "type" form field.
     */
    public static final String TYPE_CMP_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";

    private static final String API_FEEDBACK_URL =
            "https://m.vendor-api.example/openapiv2/game-geturl.html";

    /**
     * Requests the complaint page, then shows a report dialog with the given violation map, the
     * returned title and the URL plus `sdk_version`.
     */
    public static void receiver(final Activity activity, final Map<String, String> violation) {
        request(activity, TYPE_COMPLAINT, new AlListener<FeedbackEntity>() {
            @Override
            public void onFinished(AlResult<FeedbackEntity> result) {
                FeedbackEntity data = result.data();

                // 显示页面
                ReportViolationDialog userCenterDialog = new ReportViolationDialog
                        (activity, violation, data.title,
                                ReportViolationUrl.handle(data.url,
                                        "sdk_version=" + OperateProvider.version()));
                userCenterDialog.show();
            }
        });
    }

    public static void request(final Activity activity, String type,
                               final AlListener<FeedbackEntity> listener) {
        // Shown before the post starts and dismissed in the callback on both success and failure.
        final ProgressDialog loading = new ProgressDialog(activity, R.string.m4399_ope_loading);
        loading.show();

        // Adds the type, state and top_bar keys to the map returned by `devBody`, which becomes
        // the POST body.
        HashMap<String, String> params = OperateProvider.get().devBody();
        params.put("type", type);
        params.put("state", OperateProvider.get().user().state);
        params.put("top_bar", "1");

        Request.post()
                .api(API_FEEDBACK_URL)
                .body(params)
                .execute(FeedbackEntity.class, new AlListener<FeedbackEntity>() {
                    @Override
                    public void onFinished(AlResult<FeedbackEntity> result) {
                        loading.dismiss();
                        // The caller's listener runs only on success, so it can read
                        // `result.data()` without checking for failure.
                        if (result.success()) {
                            listener.onFinished(result);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    /**
     * Success depends only on the JSON "code" field being 200, whatever the HTTP status. A missing
     * code reads as 0, which counts as failure. A missing title or url parses to an empty string,
     * never null.
     */
    public static class FeedbackEntity implements ResponseModel {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title", "");
            url = json.optString("url", "");
        }
    }
}
