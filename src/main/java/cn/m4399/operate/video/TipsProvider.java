/*
 * Fetches the video edit tip, the share tip and a share time from a server and keeps the parsed
 * model in a static field. A call made before any successful response sends a POST. On success the
 * result is passed on and cached; on failure the listener gets a BAD result with no data and the
 * cache stays empty, so the next call tries again. After a success, calls answer synchronously
 * from the cache.
 */
package cn.m4399.operate.video;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class TipsProvider {
    private static TipsModel tipsModel;

    // Request for video tips
    public static void requestTips(final AlListener<TipsModel> listener) {
        if (tipsModel == null) {
            Request.post().api("https://api.example/openapiv2/label-index.html")
                    .body(OperateProvider.get().devBody().chain("key", "sdk_msg_screencap"))
                    .execute(TipsModel.class, new AlListener<TipsModel>() {
                        @Override
                        public void onFinished(AlResult<TipsModel> result) {
                            if (result.success()) {
                                listener.onFinished(result);
                                tipsModel = result.data();
                            } else {
                                listener.onFinished(new AlResult<TipsModel>(AlResult.BAD));
                            }
                        }
                    });
        } else {
            listener.onFinished(new AlResult<TipsModel>(AlResult.OK, tipsModel));
        }
    }

    public static class TipsModel implements ResponseModel {
        public String editTips, shareTips;
        public int shareTime;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // A response counts as successful only if its "code" is 200 and "result" is not empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // The opt getters give an empty string or 0 for missing keys instead of throwing.
            editTips = json.optString("video_edit_tips");
            shareTips = json.optString("video_share_tips");
            shareTime = json.optInt("video_share_time");
        }
    }
}
