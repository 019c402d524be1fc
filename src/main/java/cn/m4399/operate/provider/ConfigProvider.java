/*
 * Loads the SDK configuration from the server in three stages (an init call, then a feature-switch
 * call, then the config call) on a background executor, and hands the merged result back on the
 * main thread. init creates the Worker and must run before any request is made, because doRequest
 * uses that Worker. On success the result is kept in model. A network failure opens a retry
 * dialog, and any other failure opens a quit dialog. Retries reuse the same Worker, whose cached
 * stage results let a new run skip the stages that already succeeded.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.main.Retry;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hold sdk config loaded from server.
 */
public class ConfigProvider {
    /**
     * Assigned only when a full load succeeds, so it keeps the last good configuration and stays
     * null until then.
     */
    ConfigModel model;
    /**
     * Created by init and shared by every retry, so stage results cached inside it survive across
     * retries.
     */
    Worker worker;

    /**
     * The Worker posts its result through a main-looper Handler, so this callback runs on the main
     * thread where the dialogs can be shown. Only the success branch reaches the caller directly;
     * the other two branches defer to a dialog.
     */
    private void doRequest(final Activity activity, final AlListener<ConfigModel> listener) {
        worker.work(new AlListener<ConfigModel>() {
            @Override
            public void onFinished(final AlResult<ConfigModel> result) {
                if (result.success()) {
                    model = result.data();
                    listener.onFinished(result);
                } else if (result.isNetworkError()) {
                    promptRetry(activity, listener, result);
                } else {
                    promptExit(activity, listener, result);
                }
            }
        });
    }

    private void promptExit(final Activity activity, final AlListener<ConfigModel> listener,
            final AlResult<?> result) {
        // Has only one button, which passes a copy of the failed result to the listener. The
        // caller therefore always gets a failure from this path.
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(result.message())
                .positiveButton(R.string.m4399_ope_quit_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onFinished(new AlResult<>(result));
                    }
                })).show();
    }

    /**
     * Retry first runs Retry.execute and calls doRequest again only if that reports success. If
     * Retry.execute fails, nothing happens and this dialog stays open. If the repeated request
     * hits another network error, the nested doRequest opens a second dialog while this one stays
     * open. This dialog is dismissed only when a config finally arrives, although the listener
     * receives every outcome.
     */
    private void promptRetry(final Activity activity, final AlListener<ConfigModel> listener,
            final AlResult<?> result) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .positiveButton(R.string.m4399_ope_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        Retry.execute(new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> res) {
                                if (res.success()) {
                                    doRequest(activity, new AlListener<ConfigModel>() {
                                        @Override
                                        public void onFinished(AlResult<ConfigModel> res) {
                                            if (res.success()) {
                                                dialog.dismiss();
                                            }
                                            listener.onFinished(res);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
        // In cloud mode the negative button cancels the dialog and reports a generic BAD result.
        // Otherwise it reports the original failure and leaves the dialog open.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            builder.negativeButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    listener.onFinished(new AlResult<ConfigModel>(AlResult.BAD));
                }
            });
        } else {
            builder.negativeButton(R.string.m4399_ope_quit_game, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onFinished(new AlResult<>(result));
                }
            });
        }

        new NetworkErrorDialog(activity, builder).show();
    }

    /**
     * Each call builds a new Worker, dropping any cached stages. Building the Worker reads devData
     * from the device provider, so that provider must already exist.
     */
    public void init(final Activity activity, final AlListener<ConfigModel> callback) {
        worker = new Worker();
        doRequest(activity, callback);
    }

    /**
     * Counts as success only when "code" equals 200 and "result" is not empty. parse keeps the
     * whole object it is given, with null replaced by an empty object, and deliveryModel later
     * passes it to ConfigModel.withSwitchModel.
     */
    static class SwitchModel implements ResponseModel {
        JSONObject result;

        @Override
        public boolean isSuccess(int status, JSONObject root) {
            return new JSONLint().same(200, "code").notEmpty("result").on(root);
        }

        @Override
        public void parse(JSONObject root) {
            result = root == null ? new JSONObject() : root;
        }
    }

    /**
     * Needs only "code" equal to 200 to count as success, so a missing "sdk_check" is allowed;
     * lintPrompt() then returns an empty object in place of null.
     */
    private static class InitModel implements ResponseModel {
        // Whether device info is sent encrypted.
        boolean useCrypt;
        JSONObject lintPrompt;

        @Override
        public boolean isSuccess(int status, JSONObject root) {
            return new JSONLint().same(200, "code").on(root);
        }

        JSONObject lintPrompt() {
            return lintPrompt == null ? new JSONObject() : lintPrompt;
        }

        @Override
        public void parse(JSONObject root) {
            // With a null root the defaults stay: useCrypt false and lintPrompt null.
            if (null == root) {
                return;
            }

            useCrypt = false;
            lintPrompt = root.optJSONObject("sdk_check");
        }
    }

    /**
     * Runs on the AlContext executor and performs the stages in order. A non-null cached model
     * marks a stage as done, so a later run continues from the first stage that has not succeeded
     * yet.
     */
    private static class Worker implements Runnable {
        private static final String API_CONF_INIT
                = "https://api.example/openapiv2/conf-init.html";
        private static final String API_FUN_SWITCH
                = "https://api.example/openapiv2/func-switch.html";
        private static final String API_CONFIG = "https://api.example/openapiv2/conf.html";

        /**
         * Posts every callback to the main looper, whichever thread run executed on.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * The body is computed once, when the Worker is constructed, so later changes to the
         * device data do not reach this request.
         */
        private final Request initRequest = Request.post()
                .api(API_CONF_INIT)
                .body("data", OperateProvider.get().mDeviceProvider.devData());
        private final Request switchRequest = Request.post().api(API_FUN_SWITCH);
        private final Request configRequest = Request.post().api(API_CONFIG);

        /**
         * Replaced on each work call, so only the most recent caller is notified.
         */
        private AlListener<ConfigModel> callback;
        InitModel cryptoModel;
        SwitchModel switchModel;
        ConfigModel configModel;

        /**
         * Rewraps any failure as a ConfigModel result so that it fits the callback type.
         */
        private void deliveryError(final AlResult<?> result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(new AlResult<ConfigModel>(result));
                }
            });
        }

        /**
         * The switch data is merged only here, at delivery time, so a configModel cached from an
         * earlier run still gets the current switchModel.
         */
        private void deliveryModel() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    configModel.withSwitchModel(switchModel.result);
                    callback.onFinished(new AlResult<>(AlResult.OK, configModel));
                }
            });
        }

        /**
         * Null results and network errors are not reported. Only server or parse failures are
         * sent, together with the request parameters and status code.
         */
        private void reportError(Map<String, String> encrypted, AlResult<?> result) {
            if (result == null || result.isNetworkError()) {
                return;
            }
            new OpeExpReport().action("init.config")
                    .params(encrypted)
                    .statusCode(result.code())
                    .errorResponse(result.message())
                    .report();
        }

        @Override
        public void run() {
            DeviceProvider deviceProvider = OperateProvider.get().mDeviceProvider;

            AlResult<?> r;
            if (cryptoModel == null) {
                r = initRequest.execute(InitModel.class);
                if (!r.success()) {
                    deliveryError(r);
                    return;
                }

                cryptoModel = (InitModel) r.data();
                // Must happen before devBody below, because useCrypt decides whether the body is
                // sent as "env" or as "device".
                deviceProvider.useCrypt = cryptoModel.useCrypt;
            }

            // One body map serves both the switch request and the config request, and it is also
            // used in the error reports.
            ChainedMap<String, String> encrypted = deviceProvider.devBody();

            if (switchModel == null) {
                switchRequest.body(encrypted);
                r = switchRequest.execute(SwitchModel.class);
                if (!r.success()) {
                    reportError(encrypted, r);
                    deliveryError(r);
                    return;
                }

                switchModel = (SwitchModel) r.data();
            }

            // When a previous run already fetched the config, it is delivered again without
            // another network call.
            if (configModel != null) {
                deliveryModel();
                return;
            }

            configRequest.body(encrypted);
            r = configRequest.execute(ConfigModel.class);
            if (!r.success()) {
                reportError(encrypted, r);
                deliveryError(r);
                return;
            }

            configModel = (ConfigModel) r.data();
            // Attaches the "sdk_check" data from the init stage, or an empty object when the
            // server sent none.
            configModel.withLintPrompt(cryptoModel.lintPrompt());
            deliveryModel();
        }

        void work(AlListener<ConfigModel> callback) {
            this.callback = callback;
            // run executes on the executor thread, and work returns immediately.
            AlContext.executor().submit(this);
        }
    }
}
