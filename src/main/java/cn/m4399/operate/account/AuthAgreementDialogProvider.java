/*
 * Decides whether the user must accept a login protocol before continuing and, if so, shows an
 * agreement dialog whose content comes from the server. provider compares the protocol stored in
 * preferences with the one in the login config. Only when they differ does it ask the notice API
 * for dialog content, which AuthAgreementEntity parses and AuthAgreementDialog renders. The
 * dialog's buttons map server-given function names to results reported through the caller's
 * listener, and accepting stores the protocol and calls agree to report acceptance. agree and
 * retry share static state so that a report failing on the network can be resent a limited number
 * of times.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthAgreementDialogProvider {
    private static final String API_PROTOCOL_AGREE = "https://api.operate-sdk.example/openapiv2/protocol-agree.html";
    private static final String API_PROTOCOL_NOTICE =
            "https://api.operate-sdk.example/openapiv2/protocol-notice.html";
    /**
     * Preference key holding the protocol string last accepted or declined; provider skips the
     * dialog when it equals the config's current protocol.
     */
    static final String KEY_AUTH_AGREEMENT_PROTOCOL = "key_auth_agreement_protocol";
    /**
     * Set true when a dialog is built and set false only on acceptance.
     */
    public static final String KEY_NEED_AGREE = "key_need_agree";
    /**
     * Set when the last agree request failed with a network error and cleared on success; retry
     * only resends while it is set.
     */
    private static boolean sIsRetry;
    /**
     * Counts resends made through retry; it is only ever incremented in this class, so retry sends
     * at most three times in total.
     */
    private static int sRetryCount;

    /**
     * Finishes the listener with OK, a disagreement failure (code 1) or BAD, or hands it to the
     * dialog, which finishes it when a button is pressed.
     */
    static void provider(final Activity activity, final AlListener<Void> listener) {
        final String protocol = SdkPreference.get(KEY_AUTH_AGREEMENT_PROTOCOL, "");
        ConfigModel config = OperateProvider.get().config();
        // A missing config or login section gives the same result as pressing cancel, so login
        // does not proceed.
        if (null == config) {
            listener.onFinished(new AlResult<>(
                    1, false, R.string.m4399_ope_account_login_disagreement));
            return;
        }

        ConfigModel.Login login = config.login;
        if (null == login) {
            listener.onFinished(new AlResult<>(
                    1, false, R.string.m4399_ope_account_login_disagreement));
            return;
        }

        final String targetProtocol = login.protocol;

        // Example: stored "v2" and config "v2" returns OK at once; an empty stored value always
        // goes to the server, even when the config protocol is also empty.
        if (!TextUtils.isEmpty(protocol) && protocol.equals(targetProtocol)) {
            listener.onFinished(AlResult.OK);
            return;
        }


        // Type 1 plus the previously stored protocol are sent so the server can decide which
        // notice, if any, to return.
        HashMap<String, String> devBody = OperateProvider.get().devBody();
        devBody.put("type", "1");
        devBody.put("protocol", protocol);
        Request.post().api(API_PROTOCOL_NOTICE).body(devBody).execute(
                AuthAgreementEntity.class, new AlListener<AuthAgreementEntity>() {
                    @Override
                    public void onFinished(AlResult<AuthAgreementEntity> response) {
                        if (response.success()) {
                            new AuthAgreementDialog(activity, response.data(), listener).show();
                        } else {
                            // A code of 200 that failed the entity's success check, such as an
                            // empty result, means there is nothing to agree to, so login
                            // continues.
                            if (response.code() == 200) {
                                listener.onFinished(AlResult.OK);
                            } else {
                                listener.onFinished(AlResult.BAD);
                            }
                        }
                    }
                });

    }

    /**
     * Reports acceptance for the current user without waiting; the outcome only updates the static
     * retry state.
     */
    static void agree(String protocol) {
        HashMap<String, String> devBody = OperateProvider.get().devBody();
        devBody.put("protocol", protocol);
        devBody.put("uid", OperateProvider.get().user().uid);
        Request.post().api(API_PROTOCOL_AGREE).body(devBody).execute(
                new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> response) {
                        if (response.success()) {
                            sIsRetry = false;
                        } else {
                            // Only network errors arm a retry; other failures leave sIsRetry as it
                            // was. An automatic resend from here happens only after retry has run
                            // at least once, since sRetryCount starts at zero.
                            if (response.isNetworkError()) {
                                sIsRetry = true;
                                if (sRetryCount > 0) {
                                    retry();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Resends the stored protocol when the last report failed on the network. Example: the first
     * call sends and raises the count to 1; later network failures then resend from agree's
     * callback until the count reaches 3.
     */
    static void retry() {
        if (sIsRetry && sRetryCount < 3) {
            agree(SdkPreference.get(KEY_AUTH_AGREEMENT_PROTOCOL, ""));
            sRetryCount++;
        }
    }

    /**
     * Dialog whose text and buttons come from the server; it also receives link taps from its text
     * views.
     */
    private static class AuthAgreementDialog extends ActionDialog implements AlListener<String> {
        private final AuthAgreementEntity authAgreementEntity;

        private AuthAgreementDialog(final Activity activity,
                                    final AuthAgreementEntity authAgreementEntity,
                                    final AlListener<Void> listener) {
            super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_account_agreement_dialog)
                    .width(R.dimen.m4399_dialog_width_medium)
                    .negativeButton(TextUtils.isEmpty(authAgreementEntity.cancel) ?
                                    null : Html.fromHtml(authAgreementEntity.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onClickListener(
                                            authAgreementEntity.cancelFunc, dialog, listener);
                                }
                            })
                    .positiveButton(TextUtils.isEmpty(authAgreementEntity.ok) ?
                                    null : Html.fromHtml(authAgreementEntity.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onClickListener(
                                            authAgreementEntity.okFunc, dialog, listener);
                                }
                            }));
            setOwnerActivity(activity);
            this.authAgreementEntity = authAgreementEntity;
            // The need-agree flag is raised as soon as the dialog is built, before the user
            // answers.
            SdkPreference.set(KEY_NEED_AGREE, true);
        }

        /**
         * Maps a button's server-given function name to a listener result. Any name other than the
         * three handled leaves result null, so the dialog stays open and the listener is not
         * called.
         */
        private static void onClickListener(String func, DialogInterface dialog,
                                            AlListener<Void> listener) {
            AlResult<Void> result = null;
            switch (func) {
                case "cancel":
                    dialog.dismiss();
                    // Declining still stores the current protocol, so a later provider call with
                    // the same config protocol returns OK without asking again.
                    SdkPreference.set(KEY_AUTH_AGREEMENT_PROTOCOL,
                            OperateProvider.get().config().login.protocol);
                    result = new AlResult<>(1,
                            false, R.string.m4399_ope_account_login_disagreement);
                    break;
                case "ok":
                    // Without network the press only shows a toast; the dialog stays open and the
                    // listener is not called.
                    if (!AlChecker.isNetworkValid()) {
                        ActivityExt.toast(R.string.m4399_ope_share_pic_down_error);
                        return;
                    }
                    dialog.dismiss();
                    SdkPreference.set(KEY_AUTH_AGREEMENT_PROTOCOL,
                            OperateProvider.get().config().login.protocol);
                    SdkPreference.set(KEY_NEED_AGREE, false);
                    // The protocol is saved and the flag cleared before the privacy callback and
                    // the server report, and only then does the listener get OK.
                    OperateProvider.get().onPrivacyAgreement();
                    agree(OperateProvider.get().config().login.protocol);
                    result = AlResult.OK;
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 with a quit-game message; unlike cancel, nothing is stored, so the
                    // dialog is offered again on the next provider call.
                    result = new AlResult<>(5,
                            false, R.string.m4399_ope_quit_game);
                    break;
            }
            if (null != result) {
                listener.onFinished(result);
            }
        }

        @Override
        public void onFinished(AlResult<String> result) {
            // Link taps from any of the three text views arrive here with the label's data and are
            // handled against the owner activity set in the constructor.
            ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
        }

        /**
         * Caps the read section's scroll view at 70 dp, converted to pixels for the current
         * display. It then draws the entity's title, content and read text and routes link taps
         * from all three back to this dialog.
         */
        @Override
        protected void onViewCreated() {
            ((MaxHeightScrollView) findViewById(R.id.m4399_ope_id_msv_read))
                    .setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (float) 70.0, Res.resource().getDisplayMetrics()));
            AlignTextView title = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
            AlignTextView content = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_content);
            AlignTextView read = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_read);
            title.drawText(authAgreementEntity.title,
                    R.color.m4399_ope_color_333333, (float) 4.5, 16);
            content.drawText(authAgreementEntity.content,
                    R.color.m4399_ope_color_333333, (float) 4.0, 14);
            read.drawText(authAgreementEntity.read,
                    R.color.m4399_ope_color_666666, (float) 4.0, 10);
            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        /**
         * Each focus change hides the placeholder view and shows it again 500 ms later.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            final View point = findViewById(R.id.m4399_ope_id_agreement_placeholder);
            point.setVisibility(View.GONE);
            point.postDelayed(new Runnable() {
                @Override
                public void run() {
                    point.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Response model for the notice API; ok and cancel default to empty, so the constructor passes
     * null labels when the server sends fewer buttons.
     */
    private static class AuthAgreementEntity implements ResponseModel {
        private String title;
        private String content;
        private String ok = "";
        private String cancelFunc;
        private String cancel = "";
        private String okFunc;
        private String read;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // Success needs a code field equal to 200 and a non-empty result field; anything else
            // reaches provider's failure branch.
            return new JSONLint().same(200, "code").notEmpty("result").on(result);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            content = result.optString("content");
            read = result.optString("read");
            JSONArray buttons = result.optJSONArray("buttons");
            if (null != buttons) {
                JSONObject cancelFuncObj = null;
                JSONObject okFuncObj = null;

                // With two or more buttons the first is cancel and the second is ok, and any extra
                // buttons are ignored. With one button it is ok and cancel keeps its empty
                // default. With none, parsing stops and both labels keep their defaults.
                if (buttons.length() > 1) {
                    cancelFuncObj = buttons.optJSONObject(0);
                    okFuncObj = buttons.optJSONObject(1);
                    cancel = cancelFuncObj.optString("name");
                    cancelFunc = cancelFuncObj.optString("func");
                } else if (buttons.length() > 0) {
                    okFuncObj = buttons.optJSONObject(0);
                } else {
                    return;
                }

                ok = okFuncObj.optString("name");
                okFunc = okFuncObj.optString("func");
            }
        }
    }
}
