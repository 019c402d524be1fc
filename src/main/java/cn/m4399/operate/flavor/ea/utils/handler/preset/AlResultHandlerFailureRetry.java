/*
 * Shows a retry dialog when a request failed, and passes successful results on. The handler is the
 * dialog itself, so showing and dismissing act on one instance across every result it handles.
 * Pressing retry calls the supplied listener, and the next result reaches doHandle again.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChain;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements AlResultHandler<T> {

    public AlResultHandlerFailureRetry(Activity activity, final AlResultHandlerOnRetryListener onRetryListener) {
        // The dialog is built non-cancelable, and retry is the only button configured here.
        super(activity, new AbsDialog.Builder()
            .width(R.dimen.m4399_dialog_width_304)
            .title(R.string.m4399_ea_al_result_handler_failure_dialog_title)
            .cancelable(false)
            .positiveButton(R.string.m4399_action_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRetryListener.onRetry();
                }
            }), R.string.m4399_ea_al_result_handler_failure_dialog_message);
    }

    @Override
    public void doHandle(AlResult<T> result, AlResultHandlerChain<T> chain) {
        // A failed result stops here because chain.doHandle is not called, so later handlers do
        // not see it until a retry succeeds.
        if (!result.success()) {
            show();
        } else {
            // On success, a dialog left open by an earlier failure is closed before the result
            // moves on.
            if (isShowing()) {
                dismiss();
            }
            chain.doHandle(result);
        }
    }
}
