/*
 * Shows a confirm dialog with server-provided text and a countdown on its positive button that
 * logs out when it reaches zero. show takes the provider's current game activity and uses the
 * static alreadyPrompt flag, set after showing and cleared on dismiss, to keep a second dialog
 * from opening. Pressing the button or letting the countdown end both dismiss all user-center UI
 * and call ApiAccount.logout(false).
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    private static boolean alreadyPrompt = false;

    private final int mDuration;
    private final String mTextConfirm;
    private Counter mCounter;

    public KickoffDialog(Activity activity, String text, String positiveText, int sec) {
        super(activity, new AbsDialog.Builder()

                .title(text)
                .positiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss all, then do logout.
                        UserCenterUiHandler.dismissAll(activity);
                        ApiAccount.logout(false);

                        dialog.dismiss();
                    }
                }));

        mTextConfirm = positiveText;
        mDuration = sec;
        setOwnerActivity(activity);
    }

    /**
     * Synchronized together with the static flag, so two concurrent callers cannot both pass the
     * check. An invalid activity or an already open dialog drops the request.
     */
    static synchronized void show(String text, String positiveText, int sec) {
        Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity) || alreadyPrompt) {
            return;
        }

        KickoffDialog dialog = new KickoffDialog(activity, text, positiveText, sec);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alreadyPrompt = false;
            }
        });
        dialog.show();

        alreadyPrompt = true;
    }

    @Override
    public void dismiss() {
        // Stops the countdown first, so a pending tick cannot dismiss and log out again after the
        // dialog has closed.
        mCounter.stop();

        super.dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        // Initialize count down.
        TextView positiveTv = (TextView) findViewById(R.id.m4399_id_tv_positive);
        // The counter writes into the positive button's own text view.
        mCounter = new Counter(positiveTv);
        mCounter.start();
    }

    private class Counter {
        private final TextView indicator;
        private int leftSecs;

        Counter(TextView indicator) {
            this.indicator = indicator;
            leftSecs = mDuration;
        }

        void start() {
            final int formatter = R.string.m4399_ope_init_kickoff_fmt;
            indicator.setText(Res.getString(formatter, mTextConfirm, leftSecs));

            // Ticks once per second. With 3 seconds the button shows 3, then 2, then 1, and the
            // third tick reaches 0, dismisses the dialog and logs out. A starting value of 0 or
            // less goes negative on the first tick and never triggers logout.
            indicator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftSecs--;
                    if (leftSecs > 0) {
                        indicator.setText(Res.getString(formatter, mTextConfirm, leftSecs));
                        indicator.postDelayed(this, 1000);
                    } else if (leftSecs == 0) {
                        // Dismiss all, then do logout.
                        KickoffDialog.this.dismiss();
                        UserCenterUiHandler.dismissAll(OperateProvider.get().gameActivity());
                        ApiAccount.logout(false);
                    }
                }
            }, 1000);
        }

        void stop() {
            // Clears every pending runnable on the view's handler, the countdown tick included.
            // When the view has no handler, nothing is removed.
            Handler handler = indicator.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
