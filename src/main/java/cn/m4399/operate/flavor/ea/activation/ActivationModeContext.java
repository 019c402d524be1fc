/*
 * Keeps at most one activation mode alive. The first request builds a large- or small-scale mode
 * from config; a request made while one is pending reuses it with the new listener and starts it
 * again.
 */
package cn.m4399.operate.flavor.ea.activation;

import android.app.Activity;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class ActivationModeContext {
    /**
     * Non-null while a flow is pending; each wrapper clears it before forwarding, so the next
     * request builds a fresh mode.
     */
    private static ActivationMode sActivationMode;

    public static void activate(final Activity activity, final AlListener<Void> listener) {
        if (sActivationMode == null) {
            sActivationMode = selectActivationMode(activity, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    sActivationMode = null;
                    listener.onFinished(result);
                }
            });
        } else {
            // The earlier caller's listener is replaced, so only the latest caller receives the
            // result.
            sActivationMode.setListener(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    sActivationMode = null;
                    listener.onFinished(result);
                }
            });
        }
        sActivationMode.activate();
    }

    private static ActivationMode selectActivationMode(Activity activity, AlListener<Void> listener) {
        return OperateProvider.get().config().dujia.isLargeScaleMode()
                ? new ActivationModeLargeScale(activity, listener)
                : new ActivationModeSmallScale(activity, listener);
    }
}
