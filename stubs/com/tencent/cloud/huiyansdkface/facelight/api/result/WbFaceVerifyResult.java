/*
 * Stand-in for the Tencent cloud face verification SDK (not served by any registry): the outcome
 * of a verification, with its scores on success and its error otherwise.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final boolean success;
    private final String liveRate;
    private final String similarity;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, String liveRate, String similarity, WbFaceError error) {
        this.success = success;
        this.liveRate = liveRate;
        this.similarity = similarity;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }

    public String getLiveRate() {
        return liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }

    @Override
    public String toString() {
        return "WbFaceVerifyResult{success=" + success + ", liveRate='" + liveRate
                + "', similarity='" + similarity + "', error=" + error + '}';
    }
}
