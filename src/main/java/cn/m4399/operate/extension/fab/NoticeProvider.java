/*
 * Fetches the floating ball's custom notice by posting device data, the game key and the user
 * state to a fixed endpoint, then hands the parsed JSON to the caller's listener.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

class NoticeProvider {

    /**
     * 悬浮球自定义公告接口地址。
     */
    private static final String CUSTOM_NOTICE_URL =
            "https://api.example/openapiv2/recommend-cunstomrecommend.html";

    /**
     * The request body starts from the devBody map and adds gamekey and state. The caller's
     * listener is called only from the inner callback.
     */
    void provide(final AlListener<JSONModel> listener) {
        Map<String, String> params = OperateProvider.get().devBody();
        params.put("gamekey",
                OperateCenter.getInstance().getConfig().getGameKey());
        params.put("state", OperateProvider.get().user().state);
        Request.post()
                .api(CUSTOM_NOTICE_URL)
                .body(params)
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                // Any failure, or any code other than 200, becomes a new
                                // AlResult.BAD. The listener therefore sees either the successful
                                // result unchanged or BAD without the server's payload.
                                if (result.success() && result.code() == 200) {
                                    listener.onFinished(result);
                                } else {
                                    listener.onFinished(new AlResult<JSONModel>(AlResult.BAD));
                                }
                            }
                        });
    }
}
