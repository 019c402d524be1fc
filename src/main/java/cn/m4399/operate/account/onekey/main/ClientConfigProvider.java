/*
 * Fetches, caches and refreshes the one-key client configuration. init and provide both hand back
 * the cached config when it is valid and otherwise issue a request. requestConfig stores only
 * configs that pass valid() and reports every failure. reset drops the cache and forces a fresh
 * request with reset=true.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;

class ClientConfigProvider {

    private static final String SUBJECT_GET_CONFIG = "get_config";
    private static final String API_CONFIG = "onekey/sdk/android/v2.0/passport-config.html";

    private String url;
    private ClientConfig config;

    private void onError(AlResult<?> result) {
        // Report errors.
        ExpReport.commit(new Exp().subject(SUBJECT_GET_CONFIG).result(result).build());
    }

    /**
     * The listener is called once per response, with either the server result or, for a success
     * carrying an invalid config, a replacement failure with code 180. Only the valid case updates
     * the cached config.
     */
    private void requestConfig(final AlListener<ClientConfig> listener, boolean reset) {
        Request.get()
                .api(url())
                .params("reset", String.valueOf(reset))
                .execute(ClientConfig.class, new AlListener<ClientConfig>() {

                    @Override
                    public void onFinished(AlResult<ClientConfig> result) {
                        AlLog.v("****** 1.1.1 Init config callback: %s", result);

                        AlLog.d("====== 1.1.1 Init config callback: %s", result.success());

                        if (result.success()) {
                            ClientConfig config = result.data();
                            if (config.valid()) {
                                ClientConfigProvider.this.config = config;
                            } else {
                                result = new AlResult<ClientConfig>(180, false,
                                        R.string.m4399_login_error_config_miss);
                                onError(result);
                            }
                        } else {
                            onError(result);
                        }

                        listener.onFinished(result);
                    }
                });
    }

    /**
     * Built once and cached, so later changes to the client id, domain or customer path are not
     * picked up. The sign covers only clientId and package name, in that order.
     */
    private String url() {
        if (null == url) {
            String appKey = LoginContext.get().clientId();
            String packageName = App.packageName();

            url = Api.domain() + "/" + API_CONFIG + "?clientId=" + appKey +
                    "&packageName=" + packageName +
                    "&customer=" + LoginContext.get().clientPth() +
                    "&sign=" + Api.sign(appKey, packageName);
        }
        return url;
    }

    /**
     * Behaves the same as provide; only the log messages differ.
     */
    void init(AlListener<ClientConfig> listener) {
        if (null != config && config.valid()) {
            AlLog.v("1.1.2 ****** Use cached client config: %s", config);

            AlLog.d("1.1.2 ====== Use cached client config");

            listener.onFinished(new AlResult<>(0, true, "", config));
        } else {
            requestConfig(listener, false);
        }
    }

    void provide(final AlListener<ClientConfig> listener) {
        if (null != config && config.valid()) {
            AlLog.v("****** 1.1.3 Use current client config: %s", config);

            AlLog.d("====== 1.1.3 Use current client config");

            listener.onFinished(new AlResult<>(0, true, "", config));
        } else {
            requestConfig(listener, false);
        }
    }

    /**
     * Clears the cache first, so any provide call made before the response arrives starts its own
     * request; this callback only logs.
     */
    void reset() {
        config = null;
        requestConfig(new AlListener<ClientConfig>() {

            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.v("****** 6 reset client config: %s", config);
            }
        }, true);
    }
}
