/*
 * Builds and shows the game activity's popups (several dialog kinds, banner bubbles and a loading
 * dialog) from entity objects, and turns each button's action string into behaviour. Every show
 * method first checks the game activity. Most then call showBefore, which closes the dialog and
 * banner held in the shared dialog and notification fields before replacing them. Clicks go
 * through the setOnClick overloads to one switch on the action. A "new_popups" action looks up
 * popupId in the data map and shows the matching entity, passing the current dialog on as before
 * so that "pop_back" can show it again. The loading dialog is a single guarded instance; when it
 * finishes, a follow-up popup from the map is sent through bridge.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.aga.anti.entity.AgaDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.AuthDialogEntity;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.aga.anti.entity.ButtonEntity;
import cn.m4399.operate.aga.anti.entity.LinkEntity;
import cn.m4399.operate.aga.anti.entity.LoadingEntity;
import cn.m4399.operate.aga.anti.entity.ManualCheckEntity;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.BannerNotification;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVBubble;
import cn.m4399.operate.fv.FVBubbleEntity;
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
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * UI Render
 */
class AntiUIRenderImpl {
    /**
     * Set once in the constructor. Told when a popup is dismissed, and asked to show the popups
     * that follow a loading dialog's finish.
     */
    private final AntiBridge bridge;

    /**
     * Current banner from either bubble method. Each of them dismisses the old banner before
     * storing a new one, and dismissAll clears it.
     */
    private BannerNotification notification;
    /**
     * Latest dialog from the show methods. showBefore dismisses it before a new one is assigned.
     * GuestDialog instances from guestPopups are never stored here, so showBefore and dismissAll
     * do not reach them.
     */
    private Dialog dialog;

    /**
     * 进入游戏的遮罩提示框
     */
    private ProgressDialog enterGameProgressDialog;
    /**
     * Created on the first face verification that has an order key and reused afterwards. Shown
     * before FaceVerifier runs and dismissed first thing in its callback.
     */
    private ProgressDialog fvProgressDialog;

    /**
     * Non-null only while a loading dialog is tracked. onLoadingDialogShow uses it as a guard, so
     * a second request is ignored until antiLoadingDialogGC clears it.
     */
    private AntiLoadingDialog antiLoadingDialog;

    /**
     * Pixel value of 100dp, computed on the first showBefore call. Zero means it has not been
     * computed yet.
     */
    private int ballSize;

    /**
     * Set from outside through the method below. Picks FVStatusProvider.Type.login instead of play
     * whenever face-verification status dialogs are fetched.
     */
    private boolean onLoginHeartbeat;

    AntiUIRenderImpl(AntiBridge impl) {
        this.bridge = impl;
    }

    void onLoginHeartbeat(boolean onLoginHeartbeat) {
        this.onLoginHeartbeat = onLoginHeartbeat;
    }

    /**
     * Shows an AgaDialog for the entity. Its link click opens the entity's link page, and both
     * buttons go through setOnClick with a null before, so "pop_back" from this dialog only
     * dismisses it.
     */
    public void showDialogInUI(final AgaDialogEntity entity, final Map<String, Object> data) {
        AlLog.d("showDialogInUI->%s", entity);
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            AlLog.d("activity is null or isFinishing");
            return;
        }
        // The previous dialog and banner are closed first. The broadcast then asks any receiver
        // registered for CloseDialog.ACTION to close, which covers dialogs not held in fields
        // here.
        showBefore();
        clearSecondaryDialog(activity);
        dialog = new AgaDialog(activity, entity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGameBoxPage(activity, entity.link);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked DialogInterface is the AgaDialog itself, passed on so that
                        // actions such as exit_popup or switch_account can dismiss it.
                        setOnClick(activity, (AgaDialog) dialog, null, entity.negativeButtonEntity(), data);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (AgaDialog) dialog, null, entity.positiveButtonEntity(), data);
                    }
                }
        );
        dialog.show();
    }

    private void clearSecondaryDialog(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.ACTION));
    }

    /**
     * before is the dialog that opened this one through "new_popups". Close and switch-account
     * clicks hand it on, so "pop_back" can show it again and other actions can dismiss it along
     * with this one.
     */
    public void showManualCheckDialogInUI(final ManualCheckEntity entity,
                                          final Map<String, Object> data, final Dialog before) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        showBefore();
        dialog = new ManualCheckDialog(activity, entity)
                .setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog field is read when the click happens, not when the listener
                        // is created.
                        setOnClick(activity, dialog, before, entity.closeButton, data);
                    }
                })
                .setOnSwitchAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, dialog, before, entity.switchAccountButton, data);
                    }
                });
        dialog.show();
    }

    /**
     * Same flow as showManualCheckDialogInUI, with an AuthDialog built from AuthDialogEntity.
     */
    public void showAntiAuthDialogInUI(final AuthDialogEntity entity,
                                       final Map<String, Object> data, final Dialog before) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        showBefore();

        dialog = new AuthDialog(activity, entity)
                .setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, dialog, before, entity.closeButton, data);
                    }
                })
                .setOnSwitchAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, dialog, before, entity.switchAccountButton, data);
                    }
                });
        dialog.show();
    }

    /**
     * Overload for the anti ButtonEntity type. It has no order number, so a "face_detect" from
     * here always takes the status-only path. Page id 23 is only used by switch_account.
     */
    private void setOnClick(Activity activity, Dialog dialog, Dialog before,
                            ButtonEntity buttonEntity, Map<String, Object> data) {
        setOnClick(activity, dialog, before, buttonEntity.action, buttonEntity.popupId,
                null, data, 23);
    }

    /**
     * Overload for the fv ButtonEntity. Its orderNo becomes the face-verification key, and page id
     * 25 goes to switch_account.
     */
    private void setOnClick(Activity activity, Dialog dialog, Dialog before,
                            cn.m4399.operate.fv.ButtonEntity buttonEntity, Map<String, Object> params) {
        setOnClick(activity, dialog, before, buttonEntity.action, buttonEntity.popupId, buttonEntity.orderNo, params, 25);
    }

    /**
     * The action string picks the behaviour, and an unrecognised action does nothing. Example:
     * action "new_popups" with popupId "p2" shows data.get("p2"), then dismisses dialog and
     * before. dialog and before may be null when the click comes from a banner.
     */
    private void setOnClick(final Activity activity, final Dialog dialog, final Dialog before,
                            String action, String popupId, String orderNo,
                            final Map<String, Object> params, int pageId) {

        switch (action) {
            case "face_detect":
                faceVerifyHandle(dialog, orderNo, params);
                break;
            case "new_popups":
                // The new popup receives the current dialog as its before. Both are then
                // dismissed, but a later "pop_back" in the new popup calls show on that before
                // again.
                startPopups(activity, dialog, params, popupId);
                dismissMultiple(dialog, before);
                break;
            case "go_to_gamebox":
                new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_aga).forum()
                        .start(OperateProvider.get().gameActivity());
                break;
            case "pop_back":
                // Going back: close the current dialog and show the one that opened it. From a
                // banner both are null, so nothing happens.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (before != null) {
                    before.show();
                }
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog, before, params);
                break;
            case "fv_exit_popup":
                // Notifies bridge first, then closes both dialogs, calls AgaHandle.postAga and
                // shows the ball controller for the FV source. Unlike exit_popup, no heartbeat is
                // sent.
                bridge.onDialogDismiss(params);
                dismissMultiple(dialog, before);

                AgaHandle.postAga();
                OperateProvider.get().getBallController().show(FabController.ShowSource.FV);
                break;
            case "exit_game":
                exitGameHandle(activity, dialog, before);
                break;
            case "switch_account":
                switchAccount(activity, dialog, before, pageId);
                break;
            case "wssfxx":
                AuthDialogProvider.showAuthDialog(activity);
                break;
            case "kill_process":
                // The anti controller is destroyed before the process is force-quit through the
                // game activity.
                OperateProvider.get().getAntiController().destroy();
                App.forceQuit(OperateProvider.get().gameActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Resets initialization with a fresh User and logs out through OperateCenter. It then closes
     * both dialogs, destroys the anti controller and dismisses all user-centre UI on the activity.
     */
    private void exitGameHandle(Activity activity, Dialog dialog, Dialog before) {
        ApiInitialize.initialized(false, new User());
        OperateCenter.getInstance().logout();

        dismissMultiple(dialog, before);

        OperateProvider.get().getAntiController().destroy();

        UserCenterUiHandler.dismissAll(activity);
    }

    /**
     * Blocks the screen with a progress dialog and sends the heartbeat again for the current user
     * with the flags true and false. The popups close only if the heartbeat result is not a
     * request exception.
     */
    private void exitPopupHandle(Activity activity, final Dialog current, final Dialog before,
                                 final Map<String, Object> params) {
        if (enterGameProgressDialog == null) {
            // Created lazily on the first call and kept, so later calls reuse the dialog tied to
            // that first activity.
            enterGameProgressDialog =
                    new ProgressDialog(activity, R.string.m4399_ope_loading);
        }
        enterGameProgressDialog.show();

        OperateProvider.get().getAntiController().heartbeatAgain(OperateProvider.get().user(),
                true, false, new AlListener<AntiEntity>() {
                    @Override
                    public void onFinished(AlResult<AntiEntity> result) {
                        enterGameProgressDialog.dismiss();

                        if (AgaHandle.agaRequestException(result)) {
                            // On a request exception only a toast is shown and both dialogs stay
                            // open, so the user can press the button again.
                            ActivityExt.toast(result.message());
                        } else {
                            // The bridge is notified before the dialogs are closed.
                            bridge.onDialogDismiss(params);
                            dismissMultiple(current, before);

                            // postAga runs only when the result passes agaUnInterceptLogin.
                            // destroyUI and showing the ball controller happen for every
                            // non-exception result.
                            if (AgaHandle.agaUnInterceptLogin(result)) {
                                AgaHandle.postAga();
                            }
                            OperateProvider.get().getAntiController().destroyUI();

                            OperateProvider.get().getBallController()
                                    .show(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    private void faceVerifyHandle(final DialogInterface dialog, String key,
                                  final Map<String, Object> params) {
        // An empty or null key means there is no order to verify. Instead, the "maintain" status
        // dialog for the current scene is fetched and shown.
        if (TextUtils.isEmpty(key)) {
            FVStatusProvider.Type type = onLoginHeartbeat ? FVStatusProvider.Type.login : FVStatusProvider.Type.play;

            FVStatusProvider.obtain(dialog, FVStatusProvider.Key.maintain.name(), type.type,
                    new AlListener<FVStatusEntity>() {
                        @Override
                        public void onFinished(AlResult<FVStatusEntity> result) {
                            showFVStatusDialogInUI(result.data(), params);
                        }
                    });
            return;
        }

        final Activity activity = OperateProvider.get().gameActivity();
        if (fvProgressDialog == null) {
            fvProgressDialog =
                    new ProgressDialog(activity, R.string.m4399_ope_loading);
        }
        fvProgressDialog.show();

        // Runs verification with the game key, the current user's uid and the order key. The
        // result arrives through FvCallback.
        FaceVerifier.doVerify(activity, OperateProvider.get().config().gameKey,
                OperateProvider.get().user().uid, key, new FvCallback() {
                    @Override
                    public void onResult(int status, String statusMsg, String orderNo) {
                        fvProgressDialog.dismiss();

                        // Status 184 only shows its message as a toast. No status dialog follows.
                        if (status == 184) {
                            ActivityExt.toast(statusMsg);
                            return;
                        }

                        // Maps the status to a status key: 200 gives success, 201 gives limit, and
                        // any other value, for example 500, gives fail.
                        FVStatusProvider.Key fvKey = FVStatusProvider.Key.fail;
                        if (status == 200) {
                            fvKey = FVStatusProvider.Key.success;
                        } else if (status == 201) {
                            fvKey = FVStatusProvider.Key.limit;
                        }

                        FVStatusProvider.Type onScene = onLoginHeartbeat ? FVStatusProvider.Type.login :
                                FVStatusProvider.Type.play;
                        // The fetched status entity is shown with showFVStatusDialogInUI, which
                        // replaces whatever the dialog field holds.
                        FVStatusProvider.obtain(dialog, fvKey.name(), onScene.type,
                                new AlListener<FVStatusEntity>() {
                                    @Override
                                    public void onFinished(AlResult<FVStatusEntity> result) {
                                        showFVStatusDialogInUI(result.data(), params);
                                    }
                                });
                    }
                });
    }

    /**
     * The first listener handles the switch result. On success it closes both dialogs and shows
     * the ball controller; on failure it shows a toast and leaves the dialogs open. The second
     * listener only shows the ball controller when its result succeeds.
     */
    private void switchAccount(final Activity activity, final Dialog dialog, final Dialog before,
                               int pageId) {
        ApiAccount.doSwitchFv(activity, pageId,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissMultiple(dialog, before);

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

    /**
     * A null map or an id with no entry does nothing. Otherwise the entity's runtime type picks
     * the show method. Only the auth, guest, manual-check and narrative paths receive the current
     * dialog as before, so pop_back works only from those.
     */
    private void startPopups(Activity activity, Dialog dialog, Map<String, Object> data, String popupId) {
        if (data == null) {
            return;
        }
        Object entity = data.get(popupId);
        if (entity == null) {
            return;
        }
        if (entity instanceof AuthDialogEntity) {
            showAntiAuthDialogInUI((AuthDialogEntity) entity, data, dialog);
        } else if (entity instanceof BubbleEntity) {
            showBubbleInUI((BubbleEntity) entity, data);
        } else if (entity instanceof AntiDialogEntity) {
            AntiDialogEntity dialogEntity = (AntiDialogEntity) entity;
            guestPopups(activity, dialog, data, dialogEntity);
        } else if (entity instanceof AgaDialogEntity) {
            AgaDialogEntity dialogEntity = (AgaDialogEntity) entity;
            showDialogInUI(dialogEntity, data);
        } else if (entity instanceof ManualCheckEntity) {
            showManualCheckDialogInUI((ManualCheckEntity) entity, data, dialog);
        } else if (entity instanceof FVStatusEntity) {
            showFVStatusDialogInUI((FVStatusEntity) entity, data);
        } else if (entity instanceof FVNarrativeEntity) {
            showNarrativeDialogInUI((FVNarrativeEntity) entity, data, dialog);
        }
    }

    /**
     * Builds a GuestDialog with the visitor layout and the big dialog width. It is kept only in a
     * local variable, and its two buttons route through setOnClick with the given before.
     */
    private void guestPopups(final Activity activity, final Dialog before,
                             final Map<String, Object> data, final AntiDialogEntity dialogEntity) {
        GuestDialog gd = new GuestDialog(activity, dialogEntity, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_aga_visitor_dialog)
                .width(R.dimen.m4399_ope_dialog_width_big)
                .negativeButton(
                        dialogEntity.negativeButtonText(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnClick(activity, (GuestDialog) dialog, before,
                                        dialogEntity.negativeButtonEntity(), data);
                            }
                        })
                .positiveButton(
                        dialogEntity.positiveButtonText(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnClick(activity, (GuestDialog) dialog, before,
                                        dialogEntity.positiveButtonEntity(), data);
                            }
                        }));
        gd.show();
    }

    /**
     * Replaces the current banner with a Bubble for the entity. Clicking a label inside it goes
     * through ALabelSupport, whose callback opens the entity's link page.
     */
    public void showBubbleInUI(final BubbleEntity entity, final Map<String, Object> data) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        AlLog.d("showBubbleInUI->%s", entity);

        if (notification != null) {
            notification.dismiss();
        }

        notification = Bubble.show(activity, entity, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                // result.data() carries the clicked label's value. The notification field is read
                // when the label is clicked.
                ALabelSupport.onALabelClick(activity, notification, result.data(), new
                        AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                startGameBoxPage(activity, entity.link);
                            }
                        });
            }
        });

        final ButtonEntity button = entity.button;
        // An action button is added only when the button's action is non-empty. Otherwise the
        // banner has no action button.
        if (!TextUtils.isEmpty(button.action)) {
            notification.positiveAction(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No dialogs are passed, so pop_back does nothing here. The banner is
                    // dismissed after the action runs.
                    setOnClick(activity, null, null, button, data);
                    notification.dismiss();
                }
            });
        }
    }

    /**
     * Same banner flow as showBubbleInUI but without label handling. Its fv button carries an
     * orderNo, so "face_detect" from this banner runs a real verification.
     */
    public void showFVBubbleInUI(FVBubbleEntity entity, final Map<String, Object> data) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (notification != null) {
            notification.dismiss();
        }

        notification = new FVBubble().show(activity, entity);
        final cn.m4399.operate.fv.ButtonEntity button = entity.positiveButtonEntity;
        if (!TextUtils.isEmpty(button.action)) {
            notification.positiveAction(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnClick(activity, null, null, button, data);
                    notification.dismiss();
                }
            });
        }
    }

    /**
     * Marks the anti controller as showing a dialog before building it. Negative, positive,
     * switch-account and close all route through setOnClick with no before. The link opens the
     * entity's link URL in a customer-service page hosted by OperateActivity.
     */
    public void showFVStatusDialogInUI(final FVStatusEntity entity,
                                       final Map<String, Object> data) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        showBefore();
        OperateProvider.get().getAntiController().setDialogShowingState(true);
        dialog = new FVBaseDialog(activity, entity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (FVBaseDialog) dialog, null,
                                entity.negativeButtonEntity, data);
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOnClick(activity, (FVBaseDialog) dialog, null,
                        entity.positiveButtonEntity, data);
            }
        }).setOnSwitchAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnClick(activity, dialog, null,
                        entity.accountButtonEntity, data);
            }
        }).setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnClick(activity, dialog, null, entity.closeButtonEntity, data);
            }
        }).setOnLinkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFullScreenFragment54.Creator()
                        .clazz(CustomerServiceFragment.class)
                        .title(Integer.valueOf(R.string.m4399_ope_index_customer_service_web_title))
                        .url(entity.linkEntity.url)
                        .start(activity, OperateActivity.class);
            }
        });

        // The ball controller is hidden for the FV source only once the dialog is actually shown,
        // not when it is built.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                OperateProvider.get().getBallController()
                        .hide(FabController.ShowSource.FV);
            }
        });
        dialog.show();
    }

    /**
     * Shows the narrative dialog. Its two buttons carry before, so "pop_back" can show the dialog
     * that opened it again.
     */
    private void showNarrativeDialogInUI(final FVNarrativeEntity entity,
                                         final Map<String, Object> data, final Dialog before) {
        final Activity activity = OperateProvider.get().gameActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        showBefore();
        dialog = new FVNarrativeDialog(activity, entity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (FVNarrativeDialog) dialog, before,
                                entity.negativeButtonEntity, data);
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOnClick(activity, (FVNarrativeDialog) dialog, before,
                        entity.positiveButtonEntity, data);
            }
        });
        dialog.show();
    }

    /**
     * Dismisses the top dialog, then the back one; either may be null.
     */
    private void dismissMultiple(Dialog top, Dialog back) {
        if (top != null) {
            top.dismiss();
        }
        if (back != null) {
            back.dismiss();
        }
    }

    /**
     * Logs and stops if the activity is invalid or the link is null. If the router action is
     * supported and tid is non-zero, it opens the post via GameBoxAction. Otherwise, for example
     * when tid is 0, it opens entity.url in a full-screen web page.
     */
    private void startGameBoxPage(Activity activity, LinkEntity entity) {
        if (!AlChecker.isActivityValid(activity)) {
            AlLog.e("WARNING:  error for activity is null");
        } else if (entity == null) {
            AlLog.e("WARNING:  error for entity is null");
        } else {
            if (AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER",
                    "com.m4399.gamecenter") && entity.tid != 0) {
                new GameBoxAction()
                        .fromPath(R.string.m4399_ope_game_box_from_aga)
                        .post(entity.tid, entity.forumsId, "extra_main_anti")
                        .start(activity);
            } else {
                HtmlFullScreenFragment54.Creator()
                        .clazz(BBSFragment.class)
                        .title(entity.name)
                        .navigation(1)
                        .url(entity.url)
                        .start(activity, OperateActivity.class);
            }
        }
    }

    /**
     * Ignored while a loading dialog is already tracked. When the dialog reports it has finished,
     * the field is cleared first, so a later call can show a new one, and then the popup named by
     * the entity's popupId is shown.
     */
    public void onLoadingDialogShow(final LoadingEntity dialog,
                                    final Map<String, Object> data) {
        if (antiLoadingDialog != null) {
            return;
        }

        antiLoadingDialog = new AntiLoadingDialog(OperateProvider.get().gameActivity(),
                dialog, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                antiLoadingDialogGC();

                loadingTimeOutPopups(data, dialog.popupId);
            }
        });
        antiLoadingDialog.show();
    }

    public void onLoadingDialogDismiss() {
        antiLoadingDialogGC();
    }

    /**
     * Exceptions from dismiss are caught and printed. If dismiss throws, the field is not set to
     * null, so later onLoadingDialogShow calls stay ignored.
     */
    private void antiLoadingDialogGC() {
        try {
            if (antiLoadingDialog != null) {
                antiLoadingDialog.dismiss();
                antiLoadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the follow-up popup after loading finishes. Most types go through bridge rather than
     * being shown directly. Every type except bubbles first sets the dialog-showing state. The
     * guest dialog has no before, and FV entity types are not handled here.
     */
    private void loadingTimeOutPopups(Map<String, Object> popups, String popupId) {
        Activity activity = OperateProvider.get().gameActivity();
        if (popups == null || !popups.containsKey(popupId)) {
            return;
        }

        Object entity = popups.get(popupId);
        if (entity instanceof AuthDialogEntity) {
            OperateProvider.get().getAntiController().setDialogShowingState(true);
            bridge.onAntiAuthDialogShow((AuthDialogEntity) entity, popups);
        } else if (entity instanceof BubbleEntity) {
            bridge.onBubbleShow((BubbleEntity) entity, popups);
        } else if (entity instanceof AntiDialogEntity) {
            OperateProvider.get().getAntiController().setDialogShowingState(true);
            AntiDialogEntity dialogEntity = (AntiDialogEntity) entity;
            guestPopups(activity, null, popups, dialogEntity);
        } else if (entity instanceof AgaDialogEntity) {
            OperateProvider.get().getAntiController().setDialogShowingState(true);
            AgaDialogEntity dialogEntity = (AgaDialogEntity) entity;
            bridge.onDialogShow(dialogEntity, popups);
        } else if (entity instanceof ManualCheckEntity) {
            OperateProvider.get().getAntiController().setDialogShowingState(true);
            ManualCheckEntity checkEntity = (ManualCheckEntity) entity;
            bridge.onManualCheckDialogShow(checkEntity, popups);
        }
    }

    /**
     * Dismisses the tracked dialog, clears the banner and drops the loading dialog. One try block
     * covers all three, so an exception in an earlier step skips the later ones.
     */
    public void dismissAll() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (notification != null) {
                notification.clearBanner();
            }
            antiLoadingDialogGC();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes ballSize once, then dismisses the tracked dialog and banner so the next popup
     * replaces them.
     */
    private void showBefore() {
        if (ballSize <= 0) {
            ballSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    Res.getDisplayMetrics());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (notification != null) {
            notification.dismiss();
        }
    }
}
