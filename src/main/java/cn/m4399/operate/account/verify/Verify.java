/*
 * Picks and shows the verification dialog that matches the server's VerifyModel. Types 2, 3 and 4
 * open BlockVerifyDialog, ClickVerifyDialog and SmVerifyDialog with the model's api. Type 5
 * reports failure code 104 to the listener at once and shows a blocking notice. Any other type
 * falls back to the SMS phone-number dialog with the third-party uid.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class Verify {

    /**
     * Built on the game activity from OperateProvider, not the activity passed to doVerify.
     * buttonFunc picks the action: kill_process destroys the anti controller and force-quits the
     * game, exit_popup only closes the notice, and any other value leaves it open.
     */
    private Dialog newForbiddenDialog(final VerifyModel model) {
        final Activity activity = OperateProvider.get().gameActivity();
        return new ConfirmDialog(activity,
                new AbsDialog.Builder()
                        .title(model.content)
                        .positiveButton(model.buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (model.buttonFunc.equals("kill_process")) {
                                    d.dismiss();
                                    OperateProvider.get().getAntiController().destroy();
                                    App.forceQuit(OperateProvider.get().gameActivity());
                                } else if (model.buttonFunc.equals("exit_popup")) {
                                    d.dismiss();
                                }
                            }
                        }));
    }

    public void doVerify(Activity activity, VerifyModel model,
                         String thirdUid, AlListener<RetValue> listener) {
        Dialog dialog;

        switch (model.type) {
            case 2:
                dialog = new BlockVerifyDialog(activity, model.api, listener);
                break;
            case 3:
                dialog = new ClickVerifyDialog(activity, model.api, listener);
                break;
            case 4:
                dialog = new SmVerifyDialog(activity, model.api, model.abId, listener);
                break;
            case 5:
                // For type 5 the listener gets the failure before the notice appears, whatever the
                // user later taps.
                listener.onFinished(new AlResult<RetValue>(
                        104, false, model.message));
                dialog = newForbiddenDialog(model);
                break;
            default:
                dialog = new SMSVerifyDialog(activity, thirdUid, listener);
                break;
        }

        // If show throws, the error is only printed, so for types other than 5 no result reaches
        // the listener from here.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
