/*
 * Runs a chain of dialogs around face verification, each built from server JSON. A public entry
 * parses the JSON into entities and shows either a two-button intercept dialog or a status dialog.
 * Every button carries an action string that a dispatcher turns into closing dialogs, opening a
 * narrative dialog, starting verification, re-running the anti controller heartbeat, switching or
 * logging out the account, or quitting the process. Verification results come back as new status
 * dialogs that reuse the same listener, which receives the outcome of the flow. While a status
 * dialog is visible the floating ball is hidden and a user observer waits for an account change.
 */
package cn.m4399.operate.recharge.fv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.aga.anti.AuthDialogProvider;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.fv.ButtonEntity;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVNarrativeEntity;
import cn.m4399.operate.fv.FVStatusEntity;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.port.api.FaceVerifier;
import cn.m4399.operate.fv.port.api.FvCallback;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FaceVerifyHandle {

    /**
     * Both buttons go through interceptDialogClick, so only an "exit_popup" or "kill_process"
     * action has any effect; any other action leaves the dialog open and the listener unreported.
     */
    public void showInterceptDialog(final Activity activity, JSONObject jsonObj, final AlListener<Void> listener) {
        final InterceptEntity entity = new InterceptEntity();
        entity.parse(jsonObj);

        new InterceptDialog(activity, entity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                interceptDialogClick(entity.negativeButtonEntity.action, dialog, listener);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                interceptDialogClick(entity.positiveButtonEntity.action, dialog, listener);
            }
        }).show();
    }

    public void showFVStatusDialog(final Activity activity, JSONObject jsonObj, final AlListener<Void> listener) {
        FVStatusEntity statusEntity = new FVStatusEntity();
        statusEntity.parse(jsonObj);

        FVNarrativeEntity narrativeEntity = new FVNarrativeEntity();
        // The narrative dialog data sits in the same JSON under the key named by the close
        // button's popupId, so that key decides what any later "new_popups" action shows.
        narrativeEntity.parse(jsonObj.optJSONObject(statusEntity.closeButtonEntity.popupId));

        // The flow reports once; a user change after it ended is not heard as its result.
        final boolean[] done = {false};
        // The first dialog starts with giveRebateNotice false, so an "exit_popup" from it never
        // reports OK even when the heartbeat passes; only a status dialog shown after verification
        // code 200 carries true.
        showFVStatusDialog(activity, statusEntity, narrativeEntity, false, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (!done[0]) {
                    done[0] = true;
                    listener.onFinished(result);
                }
            }
        });
    }

    /**
     * "exit_popup" reports BAD and closes the dialog, "kill_process" destroys the anti controller
     * and force-quits the game activity, and any other action does nothing.
     */
    private void interceptDialogClick(String action, DialogInterface di, AlListener<Void> listener) {
        switch (action) {
            case "exit_popup":
                listener.onFinished(AlResult.BAD);
                di.dismiss();
                break;
            case "kill_process":
                OperateProvider.get().getAntiController().destroy();
                App.forceQuit(OperateProvider.get().gameActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Builds one status dialog. Its two buttons, switch-account view and close view all dispatch
     * through setOnClick with no previous dialog, so a "pop_back" from here only dismisses it.
     */
    private void showFVStatusDialog(final Activity activity, final FVStatusEntity fvStatusEntity, final FVNarrativeEntity narrativeEntity, final boolean giveRebateNotice, final AlListener<Void> listener) {
        final FVBaseDialog baseDialog = new FVBaseDialog(activity, fvStatusEntity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                FVBaseDialog dialog = (FVBaseDialog) di;
                setOnClick(activity, dialog, null, fvStatusEntity.negativeButtonEntity, narrativeEntity, giveRebateNotice, listener);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                FVBaseDialog dialog = (FVBaseDialog) di;
                setOnClick(activity, dialog, null, fvStatusEntity.positiveButtonEntity, narrativeEntity, giveRebateNotice, listener);
            }
        });

        baseDialog.setOnSwitchAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnClick(activity, baseDialog, null, fvStatusEntity.accountButtonEntity, narrativeEntity, giveRebateNotice, listener);
            }
        }).setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnClick(activity, baseDialog, null, fvStatusEntity.closeButtonEntity, narrativeEntity, giveRebateNotice, listener);
            }
        }).setOnLinkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link URL as a customer service page in OperateActivity without closing
                // the dialog.
                HtmlFullScreenFragment54.Creator()
                        .clazz(CustomerServiceFragment.class)
                        .title(R.string.m4399_ope_index_customer_service_web_title)
                        .url(fvStatusEntity.linkEntity.url)
                        .start(activity, OperateActivity.class);
            }
        });
        // Kept in an array so the anonymous listeners can change it. It stops a dialog that is
        // shown again, as after "pop_back" from a narrative dialog, from registering a second user
        // observer.
        final boolean[] observing = {false};
        baseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (!observing[0]) {
                    observing[0] = true;
                    OperateProvider.get().addUserObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object o) {
                            // Only a UserModel payload counts as an account change. The observer
                            // removes itself and clears the flag before reporting failure code 3
                            // and dismissing, so a later show can register again.
                            if (o instanceof UserModel) {
                                observable.deleteObserver(this);
                                observing[0] = false;
                                listener.onFinished(new AlResult<Void>(3, false, R.string.m4399_ope_user_invalid));
                                dialog.dismiss();
                            }
                        }
                    });
                }
                // Runs on every show, re-shows included, so the floating ball stays hidden while a
                // status dialog is up; the exit paths show it again.
                OperateProvider.get().getBallController().hide(FabController.ShowSource.FV);
            }
        });
        baseDialog.show();
    }

    /**
     * Dispatches a button action. dialog is the one clicked; beforeDialog is the status dialog a
     * narrative dialog was opened from, or null. dismissMultiple accepts null, so each case can
     * close both. Unknown actions do nothing and the dialog stays.
     */
    private void setOnClick(final Activity activity, final Dialog dialog, final Dialog beforeDialog, ButtonEntity buttonEntity, final FVNarrativeEntity fvNarrativeEntity, boolean giveRebateNotice, final AlListener<Void> listener) {
        switch (buttonEntity.action) {
            // The dialogs stay open until the switch result arrives; see switchAccount.
            case "switch_account":
                switchAccount(activity, dialog, beforeDialog);
                break;
            case "fv_exit_popup":
                listener.onFinished(AlResult.OK);
                dismissMultiple(dialog, beforeDialog);
                OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                break;
            // Reports failure code 3 with the user-invalid message before the logout steps in
            // exitGameHandle run.
            case "exit_game":
                listener.onFinished(new AlResult<Void>(3, false, R.string.m4399_ope_user_invalid));
                exitGameHandle(activity, dialog, beforeDialog);
                break;
            case "face_detect":
                faceVerifyHandle(activity, dialog, buttonEntity, fvNarrativeEntity, listener);
                break;
            // Opens the auth dialog and closes the dialogs without reporting to the listener.
            case "wssfxx":
                AuthDialogProvider.showAuthDialog(activity);
                dismissMultiple(dialog, beforeDialog);
                break;
            // Closing waits on a fresh heartbeat; see exitPopupHandle.
            case "exit_popup":
                exitPopupHandle(activity, dialog, beforeDialog, giveRebateNotice, listener);
                break;
            case "kill_process":
                OperateProvider.get().getAntiController().destroy();
                App.forceQuit(OperateProvider.get().gameActivity());
                break;
            // From a narrative dialog this closes it and re-shows the status dialog it came from;
            // from a status dialog beforeDialog is null, so it only closes.
            case "pop_back":
                if (null != dialog) {
                    dialog.dismiss();
                }
                if (null != beforeDialog) {
                    beforeDialog.show();
                }
                break;
            // The clicked dialog becomes the narrative dialog's beforeDialog, so "pop_back" there
            // can bring it back. It is dismissed, not discarded, right after the narrative dialog
            // opens.
            case "new_popups":
                startPopups(activity, dialog, fvNarrativeEntity, giveRebateNotice, listener);
                dismissMultiple(dialog, beforeDialog);
                break;
            // Opens the game box forum from the game activity and leaves the dialog open.
            case "go_to_gamebox":
                new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_fv).forum().start(OperateProvider.get().gameActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Re-runs the heartbeat for the current user before closing. A request exception only shows a
     * toast and leaves the dialogs open, so the user can press again.
     */
    private void exitPopupHandle(final Activity activity, final DialogInterface currentDialog, final Dialog beforeDialog, final boolean giveRebateNotice, final AlListener<Void> listener) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        OperateProvider.get().getAntiController().heartbeatAgain(OperateProvider.get().user(), true, false, new AlListener<AntiEntity>() {
            @Override
            public void onFinished(AlResult<AntiEntity> result) {
                progressDialog.dismiss();
                if (AgaHandle.agaRequestException(result)) {
                    ActivityExt.toast(result.message());
                } else {
                    dismissMultiple(currentDialog, beforeDialog);
                    // The listener hears OK only when the heartbeat passes and giveRebateNotice is
                    // true. A pass without the flag gives failure code 3 with the preconditions
                    // message. A non-pass gives failure with the server message, unless the result
                    // is a face verification intercept, which reports nothing here.
                    if (AgaHandle.agaPass(result)) {
                        AgaHandle.postAga();
                        listener.onFinished(giveRebateNotice ? AlResult.OK : new AlResult<Void>(3, false, R.string.m4399_ope_fv_preconditions));
                    } else if (!AgaHandle.faceVerifyIntercept(result)) {
                        listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    }
                    // Runs on every non-exception path, including the intercept case that reports
                    // nothing.
                    OperateProvider.get().getAntiController().destroyUI();
                    OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * With an empty orderNo no verification runs; the "maintain" status for the pay type is
     * fetched and shown as a new status dialog.
     */
    private void faceVerifyHandle(final Activity activity, final DialogInterface dialog, final ButtonEntity buttonEntity, final FVNarrativeEntity fvNarrativeEntity, final AlListener<Void> listener) {
        if (TextUtils.isEmpty(buttonEntity.orderNo)) {
            FVStatusProvider.obtain(dialog, FVStatusProvider.Key.maintain.name(), FVStatusProvider.Type.pay.type, new AlListener<FVStatusEntity>() {
                @Override
                public void onFinished(AlResult<FVStatusEntity> result) {
                    showFVStatusDialog(activity, result.data(), fvNarrativeEntity, false, listener);
                }
            });

            return;
        }

        // The progress dialog covers the screen until FaceVerifier calls back; the clicked dialog
        // is not closed here.
        final Dialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        FaceVerifier.doVerify(activity,
                OperateProvider.get().config().gameKey,
                OperateProvider.get().user().uid,
                buttonEntity.orderNo,
                new FvCallback() {
                    @Override
                    public void onResult(final int code, String msg, String videoUrl) {
                        progress.dismiss();

                        // Code 184 only shows the message as a toast; no status dialog follows.
                        if (code == 184) {
                            ActivityExt.toast(msg);
                            return;
                        }

                        // 200: verified, 201: attempt limit reached, anything else: failed
                        String statusKey;
                        if (code == 200) {
                            statusKey = FVStatusProvider.Key.success.name();
                        } else if (code == 201) {
                            statusKey = FVStatusProvider.Key.limit.name();
                        } else {
                            statusKey = FVStatusProvider.Key.fail.name();
                        }

                        FVStatusProvider.obtain(dialog, statusKey, FVStatusProvider.Type.pay.type, new AlListener<FVStatusEntity>() {
                            @Override
                            public void onFinished(AlResult<FVStatusEntity> result) {
                                // Only code 200 passes true, so only an "exit_popup" on the
                                // success dialog can report OK. For example, code 201 fetches the
                                // "limit" status, and its "exit_popup" reports failure code 3 at
                                // best.
                                showFVStatusDialog(activity, result.data(), fvNarrativeEntity, (code == 200), listener);
                            }
                        });
                    }
                });
    }

    /**
     * Both narrative buttons dispatch with the narrative dialog as dialog and its opener as
     * beforeDialog, and pass the same narrative entity and rebate flag on.
     */
    private void startPopups(final Activity activity, final Dialog dialog, final FVNarrativeEntity fvNarrativeEntity, final boolean giveRebateNotice, final AlListener<Void> listener) {
        new FVNarrativeDialog(activity, fvNarrativeEntity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                FVNarrativeDialog narrativeDialog = (FVNarrativeDialog) di;
                setOnClick(activity, narrativeDialog, dialog, fvNarrativeEntity.negativeButtonEntity, fvNarrativeEntity, giveRebateNotice, listener);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                FVNarrativeDialog narrativeDialog = (FVNarrativeDialog) di;
                setOnClick(activity, narrativeDialog, dialog, fvNarrativeEntity.positiveButtonEntity, fvNarrativeEntity, giveRebateNotice, listener);
            }
        }).show();
    }

    /**
     * On a successful user result both dialogs close and the ball shows; on failure a toast shows
     * and the dialogs stay. The second listener only shows the ball on success. Any UserModel
     * update published while a status dialog is visible also fires that dialog's observer, which
     * reports failure code 3.
     */
    private void switchAccount(final Activity activity, final DialogInterface currentDialog, final DialogInterface beforeDialog) {
        ApiAccount.doSwitchFv(activity, 25, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    dismissMultiple(currentDialog, beforeDialog);
                    OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        }, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                }
            }
        });
    }

    private void exitGameHandle(Activity activity, Dialog dialog, Dialog beforeDialog) {
        // Marks initialization false with a new User, logs out, closes the dialogs, destroys the
        // anti controller and dismisses the user center UI, in that order.
        ApiInitialize.initialized(false, new User());
        OperateCenter.getInstance().logout();
        dismissMultiple(dialog, beforeDialog);
        OperateProvider.get().getAntiController().destroy();
        UserCenterUiHandler.dismissAll(activity);
    }

    /**
     * Either argument may be null, since a status dialog has no beforeDialog.
     */
    private void dismissMultiple(DialogInterface currentDialog, DialogInterface beforeDialog) {
        if (null != currentDialog) {
            currentDialog.dismiss();
        }
        if (null != beforeDialog) {
            beforeDialog.dismiss();
        }
    }
}
