/*
 * Public entry point for face verification, where each static method forwards to ApiFaceVerifier
 * or FvProvider. The five-argument doVerify initializes the provider with a new operate-group
 * client and then verifies. The three-argument overload expects init to have been called already.
 */
package cn.m4399.operate.fv.port.api;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.fv.port.main.ApiFaceVerifier;
import cn.m4399.operate.fv.port.provider.FvProvider;

public class FaceVerifier {

    public static void doVerify(
            Activity activity, String openId, String uid, String agreementNo,
            FvCallback callback
    ) {
        // The openId becomes the client id, so every call through this overload replaces the
        // client before verifying.
        init(activity.getApplicationContext(), new FvClient(openId, FvClient.GROUP_OPERATE));
        doVerify(activity, new FvWorkOrder(uid, agreementNo), callback);
    }

    public static void doVerify(Activity activity, FvWorkOrder fvWo, FvCallback callback) {
        ApiFaceVerifier.doVerify(activity, fvWo, callback);
    }

    public static void createOrder(String openApiUserId, int allianceId, FvCallback callback) {
        ApiFaceVerifier.createOrder(openApiUserId, allianceId, callback);
    }

    public static String getVersion() {
        return FvProvider.get().getVersion();
    }

    public static void init(Context context, FvClient fvClient) {
        ApiFaceVerifier.init(context, fvClient);
    }
}
