/*
 * Validates arguments before any network or Tencent call. Each failure becomes an AlResult with
 * ERROR_SDK_ARGS and a message naming the first problem found. The work-order overload checks the
 * activity first, then runs the client and user-id checks of the two-argument overload, then
 * checks the order number.
 */
package cn.m4399.operate.fv.port.main;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvCode;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;

class FvChecker {

    private AlResult<Void> _error(String message) {
        return new AlResult<>(FvCode.ERROR_SDK_ARGS, false, message);
    }

    public AlResult<Void> doCheck(Activity activity, FvClient client, FvWorkOrder wo) {
        String message;
        if (!AlChecker.isActivityValid(activity)) {
            message = "Activity not valid";
        } else {
            AlResult<Void> result = doCheck(client, wo.uid);
            if (!result.success()) {
                return result;
            }

            if (!TextUtils.isEmpty(wo.orderNo)) {
                return AlResult.OK;
            } else {
                message = "Face Verify order number not provided";
            }
        }
        return _error(message);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. For example, a complete client
     * with an empty openApiUserId yields "Platform user id not provided". TextUtils.isEmpty treats
     * null and "" alike.
     */
    public AlResult<Void> doCheck(FvClient client, String openApiUserId) {
        String message;
        if (AlContext.appContext() == null) {
            message = "Face Verify SDK not initialized";
        } else if (client == null) {
            message = "FvClient not provided";
        } else if (TextUtils.isEmpty(client.id)) {
            message = "FvClient.id not provided";
        } else if (TextUtils.isEmpty(client.group)) {
            message = "FvClient.bsType not provided";
        } else if (!TextUtils.isEmpty(openApiUserId)) {
            return AlResult.OK;
        } else {
            message = "Platform user id not provided";
        }

        return _error(message);
    }
}
