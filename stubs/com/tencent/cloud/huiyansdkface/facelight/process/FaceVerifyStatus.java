/*
 * Stand-in for the Tencent cloud face verification SDK (not served by any registry): holds the
 * verification modes the server may name.
 */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        ACT,
        REFLECTION,
        GRADE
    }
}
