/*
 * Fetches the real-name dialog configuration from the label-index endpoint and turns it into a
 * dialog. The general entry shows a plain AuthDialog with only a close action. The pay entry shows
 * either a ManualCheckDialog (response type 4) or an AuthDialog tied to the caller's AgaDialog,
 * and registers a pay-auth result listener on OperateProvider that closes them; the listener is
 * cleared again when that dialog is dismissed. Account switching from either dialog goes through
 * ApiAccount.doSwitch. underAgeProvider asks the same endpoint, using a different key, for the
 * under-age dialog content.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.aga.anti.entity.AuthDialogEntity;
import cn.m4399.operate.aga.anti.entity.ManualCheckEntity;
import cn.m4399.operate.aga.anti.entity.UnderAgaDialogEntity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * Entrance of real name auth dialog.
 */
public class AuthDialogProvider {

    /**
     * Posts the device body plus the user's state and the window key. Only a result code of 200
     * reaches callBack; any other code is toasted and callBack is never called, and callers still
     * check success() on top of that.
     */
    private static void authDialogProvider(final AlListener<JSONModel> callBack) {
        final HashMap map = OperateProvider.get().devBody();
        map.put("state", OperateProvider.get().user().state);
        map.put("key", "sdk_smrz_window_v2");

        Request.post()
                .api("https://api.portal.example/openapiv2/label-index.html")
                .body(map).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.code() == 200) {
                    callBack.onFinished(result);
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    /**
     * In the pay flow, a successful submit or the provider-level pay-auth listener closes both the
     * auth dialog and the pay dialog. Switching account closes only the auth dialog and then
     * notifies switchAccountListener.
     */
    private static void showAuthDialog(final Activity activity,
                                       final AgaDialog pay,
                                       AlResult<JSONModel> result,
                                       final AlListener<Void> switchAccountListener) {
        final AuthDialogEntity entity = new AuthDialogEntity();
        entity.parse(result.data().json());
        final AuthDialog authDialog = new AuthDialog(activity, entity);
        authDialog.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authDialog.dismiss();
            }
        }).setOnSwitchAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount(activity, authDialog, switchAccountListener);
            }
        }).setOnAuthResultListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                authDialog.dismiss();
                pay.dismiss();
            }
        });
        // Registered on OperateProvider so that a result reported there can close both dialogs.
        // The dismiss listener below resets it to null once this dialog goes away.
        OperateProvider.get().setPayAgaAuthResultListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                authDialog.dismiss();
                pay.dismiss();
            }
        });
        authDialog.show();
        // Any dismissal path, including the close broadcast handled in CloseDialog, runs this
        // listener and clears the provider's pay-auth listener.
        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OperateProvider.get().setPayAgaAuthResultListener(null);
            }
        });
    }

    /**
     * The caller has already dismissed the pay dialog. Cancelling this one (the close button calls
     * cancel) shows the pay dialog again. A plain dismiss, such as from the pay-auth listener or a
     * successful account switch, does not bring it back.
     */
    private static void showManualCheckDialog(final Activity activity,
                                              final AgaDialog pay,
                                              AlResult<JSONModel> result,
                                              final AlListener<Void> switchAccountListener) {
        final ManualCheckEntity entity = new ManualCheckEntity();
        entity.parse(result.data().json());
        final ManualCheckDialog manualCheckDialog = new ManualCheckDialog(activity, entity);
        manualCheckDialog.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualCheckDialog.cancel();
            }
        }).setOnSwitchAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount(activity, manualCheckDialog, switchAccountListener);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // Any exception from re-showing the pay dialog is printed and swallowed, so
                    // the cancel still completes.
                    pay.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        OperateProvider.get().setPayAgaAuthResultListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                manualCheckDialog.dismiss();
            }
        });
        manualCheckDialog.show();
        manualCheckDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OperateProvider.get().setPayAgaAuthResultListener(null);
            }
        });
    }

    /**
     * Show real name auth dialog.
     *
     * @param activity Activity context
     */
    public static void showAuthDialog(final Activity activity) {
        // No pay listener is set, so the dialog uses the non-pay switch-account button with no
        // click action, and a successful submit leaves it open.
        authDialogProvider(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    final AuthDialogEntity entity = new AuthDialogEntity();
                    entity.parse(result.data().json());
                    final AuthDialog dialog = new AuthDialog(activity, entity);
                    dialog.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Show real name auth dialog for paying
     *
     * @param activity              Activity context
     * @param switchAccountListener callback to close the dialog after success of switching account
     */
    public static void showPayAuthDialog(final Activity activity, final AgaDialog pay,
                                         final AlListener<Void> switchAccountListener) {
        authDialogProvider(new AlListener<JSONModel>() {
            @Override
            public void onFinished(final AlResult<JSONModel> result) {
                if (result.success()) {
                    // A missing type reads as 0 through optInt, so it takes the auth-dialog
                    // branch. Type 4 replaces the pay dialog with the manual-check dialog; any
                    // other type shows the auth dialog while the pay dialog stays open.
                    if (result.data().json().optInt("type") == 4) {
                        pay.dismiss();
                        showManualCheckDialog(activity, pay, result, switchAccountListener);
                    } else {
                        showAuthDialog(activity, pay, result, switchAccountListener);
                    }
                }
            }
        });
    }

    /**
     * On success the given dialog is dismissed first, and then the optional switchAccountListener
     * is told. On failure the message is toasted and the dialog stays open.
     */
    private static void switchAccount(Activity activity,
                                      final DialogInterface dialogInterface,
                                      final AlListener<Void> switchAccountListener) {
        ApiAccount.doSwitch(activity, 21, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    dialogInterface.dismiss();

                    if (switchAccountListener != null) {
                        switchAccountListener.onFinished(AlResult.OK);
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    /**
     * Uses the same endpoint and user state as authDialogProvider but a different key, and parses
     * the response straight into UnderAgaDialogEntity. Every result, failed or not, is forwarded
     * to callBack, which has to check it.
     */
    static void underAgeProvider(final AlListener<UnderAgaDialogEntity> callBack) {
        HashMap map = OperateProvider.get().devBody();
        map.put("state", OperateProvider.get().user().state);
        map.put("key", "sdk_smrz_window_ok");

        Request.post()
                .api("https://api.portal.example/openapiv2/label-index.html")
                .body(map).execute(UnderAgaDialogEntity.class, new AlListener<UnderAgaDialogEntity>() {
            @Override
            public void onFinished(AlResult<UnderAgaDialogEntity> result) {
                callBack.onFinished(result);
            }
        });
    }
}
