/*
 * Stand-in for the Tencent cloud face verification SDK (not served by any registry): the outcome
 * of startWbFaceVerifySdk, on the main looper.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public interface WbCloudFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
