/*
 * Runs the real-name certification step for an entered name and ID number. bindRequest first
 * validates the number; an 18-character ID whose holder is under 18 is routed through a
 * confirmation dialog whose content is fetched from AuthDialogProvider, and confirming it calls
 * bindRequest again. Otherwise the encoded name and number are posted, the user model is updated
 * from the CertifyModel reply, and a fresh anti-addiction heartbeat decides whether the auth
 * dialog and anti UI are closed. A shared config flag in nameAuthConfig makes sure the under-age
 * branch is taken at most once until something sets the flag again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.UnderAgaDialogEntity;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class IdCardProvider {
    /**
     * Endpoint for the certification form; its reply is checked and parsed by CertifyModel.
     */
    private static final String CERTIFY_URL = "https://m.api-host.example/openapiv2/oauth-realname.html";

    /**
     * Called from the auth dialog and re-entered from the under-age flow; dialog is the under-age
     * dialog to close when the reply arrives, or null when there is none. The caller's callback
     * always receives the raw result, success or failure.
     */
    static void bindRequest(final Activity activity,
                            final String userName,
                            final String idCard,
                            final AuthDialog certifyDialog,
                            final DialogInterface dialog,
                            final AlListener<CertifyModel> callback) {
        // 未成年弹窗
        if (isIdCard(idCard) && showUnderAgeDialog(idCard)) {
            // 置为false，避免再次进入该弹窗
            OperateProvider.get().nameAuthConfig.setShowUnderAgeDialogEnable(false);
            // Because && short-circuits, the age check only runs on a number isIdCard accepted, so
            // its substrings are always digits in fixed positions. The flag cleared above is what
            // lets the re-entry from this flow, including the fetch-failure path, fall through to
            // the request instead of landing here again.
            showUnderAgeDialog(activity, userName, idCard, certifyDialog, callback);
            return;
        }
        // Reached when the number is invalid, the holder is already adult, or the flag is off; the
        // progress dialog stays up until the reply arrives.
        final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        progress.show();

        final UserModel user = OperateProvider.get().user();
        Map<String, String> args = OperateProvider.get().devBody();
        args.put("state", user.state);
        // Name and ID number are never posted as typed; each goes through
        // ApiProvider.specialBase64Encode first.
        args.put("real_name", ApiProvider.specialBase64Encode("zExv8", userName));
        args.put("id_serial", ApiProvider.specialBase64Encode("UPaGq", idCard));
        Request.post().api(CERTIFY_URL).body(args)
                .execute(CertifyModel.class, new AlListener<CertifyModel>() {
                    @Override
                    public void onFinished(AlResult<CertifyModel> result) {
                        progress.dismiss();
                        if (result.success()) {
                            CertifyModel certify = result.data();
                            // The user model takes the four id_info values before the heartbeat,
                            // so the recheck runs against the new certification state.
                            user.change(certify.idCardState,
                                    certify.idCheckedReal,
                                    certify.idCardEditable,
                                    certify.validateState);

                            // 再次协商接口
                            heartbeatAgain(certifyDialog);
                        } else {
                            // 失败时重新显示实名框
                            certifyDialog.show();
                        }

                        // 通知实名结果
                        callback.onFinished(result);

                        // Non-null only when the under-age dialog's confirm button started this
                        // call; it is closed after the callback has run.
                        if (dialog != null) {
                            // 关闭当前弹窗
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Re-runs the anti-addiction heartbeat for the current user after a successful certification.
     * A request error only shows a toast and leaves everything open; any other outcome closes the
     * auth dialog and tears down the anti UI, with postAga running only when the check passed.
     */
    private static void heartbeatAgain(final AuthDialog certifyDialog) {
        OperateProvider.get().getAntiController()
                .heartbeatAgain(OperateProvider.get().user(),
                        false,
                        false,
                        new AlListener<AntiEntity>() {
                            @Override
                            public void onFinished(AlResult<AntiEntity> result) {
                                // 请求异常时提示；否则通过则回调，并关闭实名框
                                if (AgaHandle.agaRequestException(result)) {
                                    ActivityExt.toast(result.message());
                                } else {
                                    if (AgaHandle.agaPass(result)) {
                                        AgaHandle.postAga();
                                    }
                                    certifyDialog.dismiss();

                                    OperateProvider.get().getAntiController().destroyUI();
                                }
                            }
                        });
    }

    /**
     * 是否符合身份证规则
     */
    private static boolean isIdCard(String idcard) {
        // Anything under 18 characters is rejected here, so the pattern's 15-digit alternative can
        // never match and only 18-character numbers get through.
        if (TextUtils.isEmpty(idcard) || idcard.length() < 18) {
            return false;
        }
        // First alternative: a 6-digit code not starting with 0, a birth year from 1800 to 2099,
        // month 01 to 12, a two-digit day from the listed forms, three digits and a final digit or
        // X/x.
        String pattern = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean result = idcard.matches(pattern);
        // 大陆身份证校验位校验
        if (result && idcard.length() == 18) {
            try {
                char[] arr = idcard.toCharArray();
                // Each of the first 17 digits is multiplied by its weight and the sum taken mod 11
                // picks the expected check character; e.g. a sum of 145 gives 145 % 11 = 2, so the
                // last character must be X or x, compared case-insensitively.
                int[] numVerify = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8,
                        4, 2};
                String[] verifyBitStr = {"1", "0", "X", "9", "8", "7", "6",
                        "5", "4", "3", "2"};
                int sum = 0;
                for (int i = 0; i < 17; i++) {
                    sum += Integer.parseInt(String.valueOf(arr[i])) * numVerify[i];
                }
                return verifyBitStr[sum % 11].equalsIgnoreCase(String.valueOf(arr[17]));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return result;
    }

    /**
     * Fetches the under-age dialog text; on success it shows that dialog and hides the auth
     * dialog, on failure it falls straight back to bindRequest with no dialog, which posts because
     * the flag is already off.
     */
    private static void showUnderAgeDialog(final Activity activity,
                                           final String userName,
                                           final String idCard,
                                           final AuthDialog certifyDialog,
                                           final AlListener<CertifyModel> callback) {
        AuthDialogProvider.underAgeProvider(new AlListener<UnderAgaDialogEntity>() {
            @Override
            public void onFinished(AlResult<UnderAgaDialogEntity> result) {
                // 弹窗内容拉取成功
                if (result.success()) {
                    UnderAgaDialogEntity entity = result.data();
                    // The negative button, labelled with the btnOk name, re-enters bindRequest
                    // passing the under-age dialog so the reply can dismiss it; the positive
                    // button, labelled with the btnCancel name, cancels, and the cancel listener
                    // below brings the auth dialog back.
                    AbsDialog.Builder builder = new AbsDialog.Builder()
                            .negativeButton(entity.getBtnOk().getName(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            bindRequest(activity,
                                                    userName,
                                                    idCard,
                                                    certifyDialog,
                                                    dialog,
                                                    callback);
                                        }
                                    })
                            .positiveButton(entity.getBtnCancel().getName(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.cancel();
                                        }
                                    });
                    UnderAgeDialog underAgaDialog = new UnderAgeDialog(activity,
                            builder,
                            entity.getTitle(),
                            entity.getContent());
                    // cancel：1、点击dialog框外区域 2、点击返回键
                    underAgaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            certifyDialog.show();
                        }
                    });
                    underAgaDialog.show();
                    // hide rather than dismiss keeps the same auth dialog instance so the cancel
                    // path and a failed request can show it again.
                    certifyDialog.hide();
                } else {
                    // 拉取不成功，则直接走实名流程
                    bindRequest(activity, userName, idCard, certifyDialog, null, callback);
                }
            }
        });

    }

    /**
     * 是否显示弹窗逻辑判断，true 代表显示，false 代表不显示
     */
    private static boolean showUnderAgeDialog(String idCard) {
        // Builds the date the holder turns 18 from the birth digits; e.g. birth digits 20080315
        // give year 2008 and the string "20260315". The holder counts as adult once the current
        // time is after that date parsed as yyyyMMdd.
        try {
            int birthYear = Integer.parseInt(idCard.substring(6, 10));
            String maybeAdult = birthYear + 18 + idCard.substring(10, 14);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Date mybeAdultDate = df.parse(maybeAdult);
            boolean isAdult = new Date().after(mybeAdultDate);
            // The dialog is wanted only for a minor and only while the config flag is still
            // enabled.
            return !isAdult && OperateProvider.get().nameAuthConfig.showUnderAgeDialogEnable();
        } catch (Exception e) {
            e.printStackTrace();
            // A number whose date part cannot be parsed is treated as not needing the dialog, so
            // the request goes ahead.
            return false;
        }
    }

    /**
     * Reply model for the certification request; its four id_info values are read by bindRequest
     * and passed to UserModel.change.
     */
    public static class CertifyModel implements ResponseModel {

        private int idCardState;
        private boolean idCheckedReal;
        private boolean idCardEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int status, JSONObject result) {
            JSONObject data = result.optJSONObject("result");
            return result.optInt("code") == 200
                    && data != null
                    && data.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject result) {
            // Reads id_info directly from the object it is given; when that object or id_info is
            // absent, the fields keep their defaults of 0 and false.
            if (result == null) {
                return;
            }
            JSONObject data = result.optJSONObject("id_info");
            if (data != null) {
                idCardState = data.optInt("idcard_state");
                idCheckedReal = data.optBoolean("id_checked_real");
                idCardEditable = data.optBoolean("idcard_editable");
                validateState = data.optInt("validateState");
            }
        }
    }
}
