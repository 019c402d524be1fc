/*
 * Loads payment configuration through two chained POST requests. The first fetches the pay
 * settings as a PayConfig; on success, the second fetches the channel list for that config's
 * game_union as a PayCon. The channel list is merged into the config and stored in model only when
 * both requests succeed, and the listener receives one result either way.
 */
package cn.m4399.operate.recharge.config;

import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

public class PayConfigProvider {
    private static final String API_CONFIG = "https://m.api.example/openapiv2/conf.html";
    private static final String API_CHANNELS = ApiProvider.API_PAY + "?ac=payconfig";

    public PayConfig model;

    public void init(AlListener<PayConfig> listener) {
        initConfig(listener);
    }

    void initConfig(final AlListener<PayConfig> listener) {
        Map<String, String> params = OperateProvider.get().devBody();
        params.put("func", "pay");
        System.currentTimeMillis();
        Request.post().api(API_CONFIG)
                .body(params)
                .execute(PayConfig.class, new AlListener<PayConfig>() {
                    @Override
                    public void onFinished(AlResult<PayConfig> result) {
                        if (result.success()) {
                            initConf(result.data(), listener);
                        } else {
                            // A failure in the first stage goes straight to the caller, and no
                            // channel request is sent.
                            listener.onFinished(result);
                        }
                    }
                });
    }

    private void initConf(final PayConfig config, final AlListener<PayConfig> listener) {
        Request.post().api(API_CHANNELS)
                .body("game_union", config.gameUnion)
                .body("sdk_version", OperateProvider.version())
                .execute(PayCon.class, new AlListener<PayCon>() {
                    @Override
                    public void onFinished(AlResult<PayCon> result) {
                        if (result.success()) {
                            // 将通道列表添加到 PayConf 中
                            config.feedConf(result.data());
                            // Set before notifying so the listener can read model; on failure,
                            // model keeps its earlier value.
                            PayConfigProvider.this.model = config;
                            listener.onFinished(new AlResult<>(AlResult.OK, config));
                        } else {
                            // Wraps the PayCon failure as a PayConfig result for the caller.
                            listener.onFinished(new AlResult<PayConfig>(result));
                        }
                    }
                });
    }
}
