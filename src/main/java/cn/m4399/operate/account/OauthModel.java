/*
 * Parses an OAuth server response in two stages run by the network layer: isSuccess reads code and
 * message and decides whether the response counts as success, then parse fills the user, verify,
 * sync or login-URL fields for that code. Because code is set only in isSuccess and read by parse,
 * needSync, needVerify and userValid, isSuccess must run first. A success does not mean a
 * logged-in user: codes 101, 102, 103, 104, 10219, 607 and 608 also pass, and callers branch on
 * needVerify, needSync and userValid.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseModel, Serializable {
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_NEED_SYNC_BOX = 10219;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;

    /**
     * Stays 0 until isSuccess runs; 0 makes userValid, needVerify and needSync all false and sends
     * parse to its default branch.
     */
    int code;
    UserModel userModel;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;
    String message;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public String toString() {
        return "OauthModel{"
                + ", code=" + code
                + ", user=" + userModel
                + ", verifyModel=" + verifyModel
                + ", syncUiModel=" + syncUiModel
                + ", webMainUrl='" + webMainUrl + '\''
                + ", webBackupUrl='" + webBackupUrl + '\''
                + ", smsMainUrl='" + smsMainUrl + '\''
                + ", smsBackupUrl='" + smsBackupUrl + '\'' + '}';
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
        code = content.optInt("code");
        message = content.optString("message");

        // Phone-binding data is read from every response, whether it succeeds or not.
        LoginBindPhone.parse(content);

        // Any other code fails; for example 500 returns false and parse is not expected to fill
        // the fields.
        return code == 200 ||
               code == 100 ||
               code == CODE_NEED_VERIFY_TWICE ||
               code == CODE_NEED_SYNC_WAP ||
               code == CODE_NEED_SYNC_BOX ||
               code == CODE_HIGH_RISK_ACCOUNT ||
               code == CODE_FORBIDDEN_ACCOUNT ||
               code == 607 ||
               code == 608;
    }

    /**
     * Whether the account needs to be synced.
     *
     * @return Return true if a sync is needed.
     */
    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    /**
     * Whether the account needs to be verified.
     *
     * @return Return true if a verification is needed.
     */
    public boolean needVerify() {
        return code == CODE_NEED_VERIFY_TWICE ||
               code == CODE_HIGH_RISK_ACCOUNT ||
               code == CODE_FORBIDDEN_ACCOUNT;
    }

    @Override
    public void parse(JSONObject content) {
        // The ball switch and cloud data are parsed for every code before the per-code switch.
        OperateProvider.get()
                       .getBallController()
                       .parseSwitch(content);

        OperateActionImpl.parseCloud(content);

        // userModel is always non-null after parse, but filled from the top level only for 100 and
        // 200, and from the "user" object for 101, 102 and 10219 when present; for other codes it
        // stays empty.
        userModel = new UserModel();
        switch (code) {
            case 200:
            case 100:
                userModel.parse(content);
                break;
            case CODE_FORBIDDEN_ACCOUNT:
            case CODE_HIGH_RISK_ACCOUNT:
                verifyModel = new VerifyModel();
                // The verify model also receives the message read in isSuccess.
                verifyModel.parse(content, message);
                break;
            case CODE_NEED_VERIFY_TWICE:
                JSONObject user = content.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }
                verifyModel = new VerifyModel();
                verifyModel.parse(content, message);
                break;
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
                JSONObject userObj = content.optJSONObject("user");
                if (userObj != null) {
                    userModel.parse(userObj);
                }
                syncUiModel = new SyncUiModel();
                JSONObject configObj = content.optJSONObject("config");
                if (configObj != null) {
                    syncUiModel.parse(configObj);
                }
                break;
            case 607:
            case 608:
                // These codes carry login page URLs; optString yields "" for any missing key.
                this.webMainUrl = content.optString("login_url");
                this.webBackupUrl = content.optString("login_url_backup");
                this.smsMainUrl = content.optString("login_url_phone");
                this.smsBackupUrl = content.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    /**
     * Whether the response carries a valid user.
     *
     * @return Return true if the user is valid.
     */
    public boolean userValid() {
        // Only 100 and 200 carry a usable user; the verify and sync codes pass isSuccess but
        // return false here.
        return code == 100 || code == 200;
    }

    /**
     * Dialog text for the sync codes; each missing key becomes an empty string.
     */
    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String btnOk;

        void parse(JSONObject content) {
            title = content.optString("title", "");
            this.content = content.optString("content", "");
            account = content.optString("account", "");
            nickname = content.optString("nickname", "");

            JSONObject btnObj = content.optJSONObject("btn_ok");
            if (btnObj != null) {
                btnOk = btnObj.optString("name", "");
            }
            // Falls back to the localized confirm label when btn_ok is missing or its name is
            // empty.
            if (TextUtils.isEmpty(btnOk)) {
                btnOk = Res.getString(R.string.m4399_action_confirm);
            }
        }
    }
}
