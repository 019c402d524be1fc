/*
 * Stops network-error results by showing a retry dialog, and passes every other result down the
 * chain. The handler is the dialog itself, so its showing state carries over between results. A
 * second network error while the dialog is open shows a toast instead of reopening it. The retry
 * button calls the given listener.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChain;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog implements AlResultHandler<T> {

    public AlResultHandlerNetworkErrorRetry(Activity activity, final AlResultHandlerOnRetryListener retryListener) {
        super(activity, new AbsDialog.Builder().positiveButton(R.string.m4399_action_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryListener.onRetry();
            }
        }));
    }

    @Override
    public void doHandle(AlResult<T> result, AlResultHandlerChain<T> chain) {
        // Network errors are not forwarded, so later handlers see a result only once it is not a
        // network error.
        if (result.isNetworkError()) {
            if (isShowing()) {
                ActivityExt.toast(R.string.m4399_ope_network_error);
            } else {
                show();
            }
        } else {
            // Any other result, success or another kind of failure, first closes a lingering
            // dialog and then continues along the chain.
            if (isShowing()) {
                dismiss();
            }
            chain.doHandle(result);
        }
    }
}
