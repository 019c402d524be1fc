/*
 * Runs the upgrade check against the server. The static provide sends the device body with the
 * installed version and md5, waits for the answer, and always returns a model stamped with the
 * code and message. That model is placed on disk through locate only on success. The instance
 * provide runs TaskCheck on the thread pool and turns its finish callback into an AlListener
 * result.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Asks the server whether the installed game has an upgrade. The result always carries a model
 * holding the answer's code and message, also when no upgrade is needed or the request failed.
 */
class UpgradeProvider {
    private static final String API_UPGRADE = "https://m.api.example/openapiv2/upgrade-check.html";

    /**
     * Blocks on the network, so call it off the main thread.
     *
     * @param sourceDir The path of the installed apk
     * @param md5       The md5 of the installed apk, from which the server can build a patch
     * @param storage   The folder to download the new apk or patch into
     */
    static AlResult<UpgradeModel> provide(String sourceDir, String md5, String storage) {
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("md5", md5);
        body.put("version_code", String.valueOf(App.versionCode()));
        body.put("version_name", App.versionName());

        AlResult<UpgradeModel> result = Request.post()
                .api(API_UPGRADE)
                .body(body)
                .execute(UpgradeModel.class);

        // A failed request yields an empty model, so callers can still read the code and message
        // from the result's data.
        UpgradeModel model = result.success() ? result.data() : new UpgradeModel();
        model.code(result.code()).message(result.message());
        if (result.success()) {
            // Local paths and the have-local flags are resolved only for a real upgrade answer; a
            // failed model leaves them unset.
            model.locate(sourceDir, md5, storage);
        }
        return new AlResult<>(result, model);
    }

    /**
     * Runs the same check as ApiUpgrade.doCheck in the background and reports on the main thread.
     */
    void provide(final AlListener<UpgradeModel> listener) {
        // onStart and onProgress are left empty, because only the final answer is passed on.
        new TaskCheck(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long... values) {
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo data) {
                // Only an answer asking for an upgrade carries upgrade data.
                listener.onFinished(new AlResult<>(code, code == UpgradeInfo.STATUS_NEED_UPGRADE,
                        message, (UpgradeModel) data));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
