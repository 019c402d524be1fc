/*
 * Shows a game service agreement dialog fetched from the server and records the player's
 * acceptance. showDialog posts the last agreed version, and on success opens ProtocolDialog.
 * Agreeing calls agree, which posts the version with the user id and saves it. Refusing goes
 * through showConfirm, which either reopens the agreement or force-quits. A network failure on the
 * first fetch opens showRetry, whose retry button calls showDialog again and passes itself in so
 * it can be dismissed. The static sListener, sIsRetry and sRetryCount are shared across these
 * calls, so showDialog has to run before any dialog button reports through sListener.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

public class GameProtocol {
    /**
     * Preference key holding the last agreed version; agree writes it, and showDialog and retry
     * read it with 0 as the default when nothing was saved.
     */
    private static final String KEY_GAME_PROTOCOL_VERSION = "key_game_protocol_version";

    private static final String GAME_PROTOCOL = "https://sdk-api.example/openapiv2/gameProtocol-index.html";
    private static final String GAME_PROTOCOL_AGREE = "https://sdk-api.example/openapiv2/gameProtocol-agree.html";

    /**
     * Listener from the most recent showDialog call; dialog buttons and failure handling report
     * through it, so a later showDialog replaces it for any dialog still open.
     */
    private static OpeResultListener sListener;
    /**
     * Set when the last agreement post failed with a network error and cleared when one succeeds;
     * retry does nothing unless it is set.
     */
    private static boolean sIsRetry = false;
    /**
     * Counts retry calls; it only grows in this class, so once it reaches 3 retry stops resending.
     */
    private static int sRetryCount = 0;

    /**
     * Posts the agreed version together with the device body and the current user id. The version
     * is saved without waiting for the response, so after a failed post it is still stored for
     * retry to resend.
     */
    private static void agree(int version) {
        HashMap<String, String> body = OperateProvider.get().devBody();
        body.put("version", String.valueOf(version));
        body.put("uid", OperateProvider.get().user().uid);
        Request.post().api(GAME_PROTOCOL_AGREE).body(body).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> response) {
                if (response.success()) {
                    sIsRetry = false;
                } else if (response.isNetworkError()) {
                    sIsRetry = true;
                    // 如果重试次数大于0，则重试
                    if (sRetryCount > 0) {
                        retry();
                    }
                }
            }
        });
        SdkPreference.set(KEY_GAME_PROTOCOL_VERSION, version);
    }

    /**
     * 断网后重试
     */
    public static void retry() {
        // Resends the stored version rather than taking one as a parameter, so it repeats whatever
        // agree last saved.
        if (sIsRetry && sRetryCount < 3) {
            int version = SdkPreference.get(KEY_GAME_PROTOCOL_VERSION, 0);
            agree(version);
            sRetryCount++;
        }
    }

    /**
     * Confirmation shown after refusing: its positive button reopens the agreement with the same
     * fetched result, and its negative button force-quits the app.
     */
    private static void showConfirm(final Activity activity, final AlResult<ProtocolModel> result) {
        new ConfirmDialog(
                activity,
                new AbsDialog.Builder()
                        .title(result.data().rejTitle)
                        .positiveButton(result.data().rejPosName,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        new ProtocolDialog(activity, result).show();
                                    }
                                })
                        .negativeButton(result.data().rejNegName,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        App.forceQuit(activity);
                                    }
                                })
        ).show();
    }

    public static void showDialog(final Activity activity,
                                  final OperateConfig config,
                                  final OpeResultListener listener) {
        showDialog(activity, config, listener, null);
    }

    /**
     * dialog is null on the first call and is the retry dialog when called from showRetry; it
     * decides whether a network failure opens a retry dialog and whether a dialog is dismissed at
     * the end.
     */
    private static void showDialog(final Activity activity,
                                   final OperateConfig config,
                                   OpeResultListener listener,
                                   final DialogInterface dialog) {

        // Context setup runs only when a non-null config is given.
        if (config != null) {// 初始化context
            ApiInitialize.initSdkContext(activity, config);
        }

        sListener = listener;
        final HashMap<String, String> body = OperateProvider.get().devBody();
        // Sends the last agreed version, or 0 if none was saved.
        body.put("version", String.valueOf(SdkPreference.get(KEY_GAME_PROTOCOL_VERSION, 0)));
        Request.post().api(GAME_PROTOCOL).body(body).execute(ProtocolModel.class,
                new AlListener<ProtocolModel>() {
                    @Override
                    public void onFinished(AlResult<ProtocolModel> result) {

                        if (result.success()) {
                            new ProtocolDialog(activity, result).show();
                            if (dialog == null) {
                                return;
                            }
                        } else {
                            // Code 160001 and every other non-network failure go to the listener
                            // with the server's code and message, and no agreement dialog is
                            // shown.
                            if (result.code() == 160001) {
                                sListener.onResult(result.code(), result.message());

                                if (dialog == null) {
                                    return;
                                }
                            } else if (result.isNetworkError() && dialog == null) {
                                showRetry(activity, config);
                                return;
                            } else if (!result.isNetworkError()) {
                                // Any other server failure goes to the listener, as 160001 does.
                                sListener.onResult(result.code(), result.message());

                                if (dialog == null) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }

                        // Reached only on a retry whose response was a success or a non-network
                        // failure, and closes the retry dialog that started it.
                        dialog.dismiss();
                    }
                });
    }

    private static void showRetry(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(
                activity,
                new AbsDialog.Builder()
                        .positiveButton(R.string.m4399_ope_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // Retry.execute has to succeed before the fetch is
                                        // repeated; the clicked dialog is handed to showDialog so
                                        // that call can close it.
                                        Retry.execute(new AlListener<Void>() {
                                            @Override
                                            public void onFinished(AlResult<Void> response) {
                                                if (response.success()) {
                                                    showDialog(activity, config, sListener, dialog);
                                                }
                                            }
                                        });
                                    }
                                })
                        .negativeButton(R.string.m4399_ope_quit_game,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        App.forceQuit(activity);
                                    }
                                })
        ).show();
    }

    /**
     * Agreement dialog built from the fetched model; the content text is kept for onViewCreated,
     * where the layout's text view is filled.
     */
    private static class ProtocolDialog extends ActionDialog {
        private final String mContent;

        private ProtocolDialog(final Activity activity, final AlResult<ProtocolModel> result) {
            super(activity, new AbsDialog.Builder()
                    .layout(R.layout.m4399_ope_game_procotol_dialog)
                    .title(result.data().title)
                    .positiveButton(
                            result.data().posName,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Agreeing reports code 0 with the button text, then records
                                    // the version.
                                    sListener.onResult(0, result.data().posName);
                                    agree(result.data().version);
                                    dialog.dismiss();
                                }
                            })
                    .negativeButton(
                            result.data().negName,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refusing opens the confirmation dialog instead of reporting
                                    // to the listener.
                                    dialog.dismiss();
                                    showConfirm(activity, result);
                                }
                            }));
            mContent = result.data().content;
            setOwnerActivity(activity);
        }

        @Override
        protected void onViewCreated() {
            AlignTextView atvContent = (AlignTextView) findViewById(
                    R.id.m4399_ope_protocol_id_atv_content);
            atvContent.drawText(mContent, R.color.m4399_ope_color_666666, 2.0F, 14);
            atvContent.setOnALabelClick(new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> response) {
                    // Taps on links inside the text are handled against the owner activity set in
                    // the constructor.
                    ALabelSupport.onALabelClick(getOwnerActivity(), this, response.data());
                }
            });
        }
    }
}
