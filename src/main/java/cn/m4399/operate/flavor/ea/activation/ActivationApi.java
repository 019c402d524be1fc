/*
 * Entry point for activation. When the config's activation switch is on, it hands a valid activity
 * to the mode context, which reports later, and reports BAD for an invalid one; when the switch is
 * off it reports OK at once.
 */
package cn.m4399.operate.flavor.ea.activation;

import android.app.Activity;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

public class ActivationApi {
    public static void activate(Activity activity, AlListener<Void> listener) {
        AlResult<Void> result = AlResult.OK;
        if (isEnabled()) {
            if (AlChecker.isActivityValid(activity)) {
                ActivationModeContext.activate(activity, listener);
                return;
            } else {
                AlLog.e("activity not valid");
                result = AlResult.BAD;
            }
        }
        // Reached only when the switch is off (OK) or the activity failed the check (BAD).
        listener.onFinished(result);
    }

    public static boolean isEnabled() {
        return OperateProvider.get().config().dujia.activateSwitched;
    }
}
