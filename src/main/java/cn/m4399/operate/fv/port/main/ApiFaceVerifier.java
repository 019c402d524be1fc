/*
 * Drives face verification from argument checks to the final callback. doVerify validates the
 * client and work order, then fetches Tencent session arguments from FvProvider. It logs into the
 * Tencent SDK, runs its verification screen, reports the outcome to the server and then calls
 * back. createOrder only validates and asks the provider for an order number. Each stage of
 * doVerify notifies the shared static FvLifecycle, whose inProcessing flag makes doVerify drop a
 * second request while one is running.
 */
package cn.m4399.operate.fv.port.main;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.R;
import cn.m4399.operate.fv.port.api.FvCallback;
import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvCode;
import cn.m4399.operate.fv.port.api.FvOptions;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.fv.port.provider.FvArgs;
import cn.m4399.operate.fv.port.provider.FvOrder;
import cn.m4399.operate.fv.port.provider.FvProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class ApiFaceVerifier {
    /**
     * Static, so the checker and the lifecycle busy flag are shared by every call in the process.
     */
    private static final FvChecker fvChecker = new FvChecker();
    private static final FvLifecycle fvLifecycle = new FvLifecycle();

    /**
     * Always installs default FvOptions together with the given client.
     */
    public static void init(Context context, final FvClient fvClient) {
        FvProvider provider = FvProvider.get();
        provider.initialize(context, fvClient, new FvOptions());
    }

    public static String getVersion() {
        return FvProvider.get().getVersion();
    }

    /**
     * Validates the provider's client and the user id, then asks the provider for an order. The
     * callback gets the order number only for SUCCESS or SUCCESS_HISTORY, and null otherwise.
     */
    public static void createOrder(
            final String openApiUserId, int allianceId, final FvCallback callback
    ) {
        FvProvider provider = FvProvider.get();

        // Check if provided parameters were passed valid or not.
        final AlResult<Void> fvCheckResult = fvChecker
                .doCheck(provider.client(), openApiUserId);
        // A validation failure calls back at once with ERROR_SDK_ARGS, and no request is sent.
        if (!fvCheckResult.success()) {
            callback.onResult(fvCheckResult.code(), fvCheckResult.message(), null);
            return;
        }

        provider.fvOrder(openApiUserId, allianceId, new AlListener<FvOrder>() {
            @Override
            public void onFinished(AlResult<FvOrder> result) {
                int code = result.code();
                FvOrder order = result.data();
                if (code == FvCode.SUCCESS || code == FvCode.SUCCESS_HISTORY) {
                    callback.onResult(code, result.message(), order.orderNo());
                } else {
                    callback.onResult(code, result.message(), null);
                }
            }
        });
    }

    public static void doVerify(
            final Activity activity, final FvWorkOrder wo, final FvCallback callback
    ) {
        // A second call while a verification is under way is logged and dropped without invoking
        // its callback.
        if (fvLifecycle.inProcessing) {
            AlLog.e("Face Verify already in processing, ignore this time");
            return;
        }
        // Marks the lifecycle busy and attaches this work order to every event reported until the
        // next accepted call.
        fvLifecycle.withWo(wo);

        // Check if provided parameters were passed valid or not.
        fvLifecycle.onFvCheckStart();
        final FvProvider provider = FvProvider.get();
        final FvClient fvClient = provider.client();
        final AlResult<Void> fvCheckResult = fvChecker.doCheck(activity, fvClient, wo);
        // A failed check clears the busy flag, so the early return below leaves doVerify callable
        // again.
        fvLifecycle.onFvCheckEnd(fvCheckResult);
        if (!fvCheckResult.success()) {
            callback.onResult(fvCheckResult.code(), fvCheckResult.message(), wo.orderNo);
            return;
        }

        // Fetch initialized parameters of Tencent face verifying.
        fvLifecycle.onFvFetchStart();
        // The fetch is asynchronous; all remaining steps run inside this listener.
        provider.fvArgs(wo, new AlListener<FvArgs>() {
            @Override
            public void onFinished(AlResult<FvArgs> result) {
                // The busy flag becomes whether the fetch result succeeded.
                fvLifecycle.onFvFetchEnd(result);
                int code = result.code();

                // The order was already verified, so the Tencent SDK is skipped and a localized
                // message is returned with a null agreement number.
                if (code == FvCode.SUCCESS_HISTORY) {
                    callback.onResult(
                            code, activity.getString(R.string.fv_success_history), null
                    );
                    return;
                }

                if (code == FvCode.SUCCESS) {
                    // Do Tencent face verifying if all is ok.
                    FvArgs fvArgs = result.data();
                    // Null or invalid arguments are reported as ERROR_TX_ARGS instead of starting
                    // the SDK.
                    if (fvArgs != null && fvArgs.checkValidity()) {
                        doVerifyImpl(activity, fvClient, fvArgs, callback);
                    } else {
                        callback.onResult(
                                FvCode.ERROR_TX_ARGS, activity.getString(R.string.fv_error_3rd_args),
                                null
                        );
                    }

                    return;
                }

                // Any other code is passed through with the provider's message and the work
                // order's number.
                callback.onResult(code, result.message(), wo.orderNo);
            }
        });
    }

    /**
     * Logs into the Tencent SDK with a bundle built from args and the provider options; on success
     * it starts the verification screen. The login-failure path and the verification-finish path
     * both go through the private onResult helper. That helper reports to the server before the
     * caller's callback runs.
     */
    private static void doVerifyImpl(
            final Activity activity, final FvClient client, final FvArgs args,
            final FvCallback callback
    ) {
        AlLog.v("1.0 FaceVerify: init WbCloudFaceVerifySdk: %s", args);
        fvLifecycle.onTxInit();
        final WbCloudFaceVerifySdk wbFvSdk = WbCloudFaceVerifySdk.getInstance();
        wbFvSdk.initSdk(activity, args.toBundle(FvProvider.get().options()),
                new WbCloudFaceVerifyLoginListener() {
                    @Override
                    public void onLoginFailed(WbFaceError wbFaceError) {
                        // 登录失败，打印WbFaceError错误，通过该回调说明初始化失败
                        AlLog.v("2.1 FaceVerify: onLoginFailed: %s", wbFaceError);
                        // A login failure is converted and reported like a verification failure.
                        // The lifecycle event is logged right after the report is sent, before the
                        // server answers.
                        FvResult result = FvResult.from3rdError(wbFaceError);
                        this.onResult(result);
                        fvLifecycle.onTxLoginEnd(args, result);
                    }

                    @Override
                    public void onLoginSuccess() {
                        // 登录成功之后调用人脸识别
                        // 在活体检测完成后释放sdk的资源和销毁页面，在onFinish前保持sdk的see状态
                        fvLifecycle.onTxLoginEnd(args, FvResult.OK);
                        AlLog.v("2.0 FaceVerify: start wbFaceVerifySdk");
                        // Registers the camera-screen watcher before starting the SDK, so the
                        // creation of that screen is not missed.
                        fvLifecycle.onTxVerifyStart(activity);
                        wbFvSdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(final WbFaceVerifyResult result) {
                                // Releases the SDK as soon as the result arrives, before it is
                                // converted and reported.
                                wbFvSdk.release();
                                FvResult fvr = FvResult.from3rdResult(result);
                                onResult(fvr);
                                // Clears the busy flag, so a new doVerify can start while this
                                // report and callback are still pending.
                                fvLifecycle.onTxVerifyEnd(args, fvr);
                            }
                        });
                    }

                    private void onResult(final FvResult fvr) {
                        AlLog.v("3.0 FaceVerify result: %s", fvr);
                        // Report the result whatever face verifying by Tencent is success or not,
                        //   but return error directly which happened by this SDK to the developer.
                        FvReporter.report(fvr, client, args, new AlListener<FvReportEcho>() {
                            @Override
                            public void onFinished(AlResult<FvReportEcho> result) {
                                // A 201 echo upgrades the result to success with code 200. Any
                                // other echo, including a failed report, still calls back with the
                                // local result and args.agreementNo.
                                if (FvReportEcho.isRemoteSuccess(result.code())) {
                                    fvr.onRemoteSuccess();
                                }
                                callback.onResult(fvr.code, fvr.message(), args.agreementNo);
                            }
                        });
                    }
                });
    }
}
