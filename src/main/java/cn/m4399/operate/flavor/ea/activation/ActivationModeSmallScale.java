/*
 * Shows a dialog that cannot be cancelled, asking for an activation code, and reports the outcome
 * through the AlListener. Typing enables OK only for text that looks like a code. OK posts the
 * code with the user's state and closes the dialog on code 200. The negative button opens the code
 * source the config names, and the close button kicks the account out and reports failure.
 * cancel() dismisses the dialog and sets mCanceled, after which activate() and finish() do
 * nothing; all texts come from the config's dujia section.
 */
package cn.m4399.operate.flavor.ea.activation;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.flavor.ea.EaUrls;
import cn.m4399.operate.flavor.ea.utils.handler.preset.requester.AlRequestExecutor;
import cn.m4399.operate.flavor.ea.utils.handler.preset.requester.AlRequesterFactory;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Activation by a code (cdk) the player types or pastes into a blocking dialog. The dialog also
 * leads to where a code can be got, as the config says; closing it logs the player out.
 */
public class ActivationModeSmallScale implements ActivationMode {
    private final Activity mActivity;
    private AlListener<Void> mListener;
    /**
     * Once true it stays true for this instance; it silences finish() and blocks activate().
     */
    private boolean mCanceled;
    /**
     * Kept so that checkCode() can dismiss the dialog on success and activate() can avoid a second
     * one.
     */
    private AbsDialog mDialog;

    ActivationModeSmallScale(Activity activity, AlListener<Void> listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Whether the text looks like a code: 4 to 32 letters or digits.
     */
    public static boolean checkCdk(String cdk) {
        // matches() needs the whole string to fit. E.g. "AB12" passes, while "AB1" is too short
        // and "AB-12" has a dash, so both fail.
        return cdk != null && cdk.matches("[0-9A-Za-z]{4,32}");
    }

    private static boolean isNumber(String text) {
        // Guards the parseInt calls in getCdk(), so empty or non-digit ids take the forum
        // fallback.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    private void finish(boolean result) {
        // After cancel() the listener is told nothing more.
        if (mCanceled)
            return;

        // Maps the boolean to the shared OK and BAD results; no data is carried, which fits
        // AlListener<Void>.
        mListener.onFinished(result ? AlResult.OK : AlResult.BAD);
    }

    private void getCdk() {
        ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        // The same from-path string tags every branch below.
        GameBoxAction action = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_activation);
        switch (dujia.activateGetCdkOpenType) {
            case ConfigModel.DuJia.ACTIVATE_OPEN_TYPE_GAME_DETAIL:
                action.gameDetail();
                break;
            case ConfigModel.DuJia.ACTIVATE_OPEN_TYPE_FORUMS:
                // A post needs both its thread and forum ids; otherwise the game's forum opens.
                if (isNumber(dujia.activateGetCdkTid) && isNumber(dujia.activateGetCdkForumsId)) {
                    action.post(Integer.parseInt(dujia.activateGetCdkTid),
                            Integer.parseInt(dujia.activateGetCdkForumsId), "extra_activation");
                } else {
                    action.forum();
                }
                break;
            case ConfigModel.DuJia.ACTIVATE_OPEN_TYPE_EXTRA_URL:
                // The same URL is passed both as extraUrl and as wapUrl.
                action.extraUrl(dujia.activateGetCdkUrl).wapUrl(dujia.activateGetCdkUrl);
                break;
            case ConfigModel.DuJia.ACTIVATE_OPEN_TYPE_ACTIVITY_DETAIL:
                action.activityDetail(dujia.activateGetCdkActivityId, dujia.activateGetCdkActivityUrl)
                        .wapUrl(dujia.activateGetCdkActivityUrl);
                break;
            case ConfigModel.DuJia.ACTIVATE_OPEN_TYPE_GIFT_DETAIL:
                action.giftDetail(dujia.activateGetCdkGiftId).wapUrl(dujia.activateGetCdkGiftUrl);
                break;
            default:
                // Unknown types open the game box itself.
                action.home(mActivity);
                // home() is given the activity directly, so the shared
                // wapOrientation(true).start() below is skipped for it.
                return;
        }
        // Reached by every known type, so each of them gets wapOrientation(true).
        action.wapOrientation(true).start(mActivity);
    }

    /**
     * A refused code only shows the server's message, so the player can try another one.
     */
    private void checkCode(final String cdk) {
        AlRequesterFactory.optional(mActivity, new AlRequestExecutor<JSONModel>() {
            @Override
            public void request(AlListener<JSONModel> listener) {
                // Sends the user's state and the code on top of the shared fields from devBody().
                Map<String, String> body = OperateProvider.get().devBody();
                body.put("state", OperateProvider.get().user().state);
                body.put("cdkey", cdk);
                Request.post().api(EaUrls.URL_ACTIVATE_CODE)
                        .body(body)
                        .execute(JSONModel.class, listener);
            }
        }, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Needs both success() and server code 200 before the code is accepted.
                if (result.success() && result.code() == 200) {
                    // The listener is told first; the dialog is then dismissed if it still exists,
                    // since cancel() may have set mDialog to null.
                    finish(true);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        }).executeRequest();
    }

    private void popCdkDialog() {
        final ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        // cancelable(false) stops back presses and outside taps from closing the dialog, so
        // without a valid code only the close button or cancel() ends it.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(R.layout.m4399_ea_activation_cdk_dialog)
                .width(R.dimen.m4399_dialog_width_304)
                .cancelable(false);

        mDialog = new AbsDialog(mActivity, builder) {
            @Override
            protected void applyParams() {
                setTitle(dujia.activatePopupTitle);
            }

            @Override
            protected void onViewCreated() {
                setText(R.id.m4399_ea_id_cdk_label, dujia.activateCodeLabel);
                setText(R.id.m4399_ope_id_tv_tips, dujia.activateTips);
                setText(R.id.m4399_ope_id_btn_negative, dujia.activateGetCdkBtnText);
                setText(R.id.m4399_ope_id_btn_positive, dujia.activateBtnOkText);

                final TextView input = (TextView) findViewById(R.id.m4399_ea_id_cdk_input);
                final View ok = findViewById(R.id.m4399_ope_id_btn_positive);
                // Disabled until the watcher below sees text that passes checkCdk.
                ok.setEnabled(false);
                // OK is offered only for text that looks like a code.
                input.addTextChangedListener(new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The text is trimmed before the check, so spaces around a pasted code do
                        // not disable OK.
                        ok.setEnabled(checkCdk(s.toString().trim()));
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the trimmed text, the same value the watcher checked.
                        checkCode(input.getText().toString().trim());
                    }
                });
                setAction(R.id.m4399_ope_id_btn_negative, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does not dismiss the dialog, so the player can return to it and type the
                        // code.
                        getCdk();
                    }
                });
                setAction(R.id.m4399_ope_id_ib_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing without a code forces a logout and then reports failure.
                        ApiAccount.kickOut(mActivity, 606, "");
                        dismiss();
                        finish(false);
                    }
                });
            }
        };
        mDialog.show();
    }

    /**
     * A dialog that is already showing is kept, and no second one is stacked.
     */
    @Override
    public void activate() {
        // After cancel() nothing is shown again, even if activate() is called later.
        if (mCanceled || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        popCdkDialog();
    }

    @Override
    public void cancel() {
        // Dismisses without telling the listener; mCanceled then silences any result that arrives
        // later.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mCanceled = true;
    }

    @Override
    public void setListener(AlListener<Void> listener) {
        // Replaces the listener for results that arrive later, such as a code check still running.
        mListener = listener;
    }
}
