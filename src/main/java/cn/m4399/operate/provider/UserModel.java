/*
 * Holds the signed-in account's profile, filled from a login JSON response by parse and saved
 * through SdkSerialize by persist. UserProvider keeps one current instance. isValid decides
 * whether it counts as a signed-in user. toUser turns it into the public User, hiding idCardState
 * unless the login config enables showing age. clear blanks the fields and saves the blank state
 * at once.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkSerialize;

import java.io.Serializable;

import org.json.JSONObject;

public class UserModel implements Serializable, ResponseModel {
    /**
     * Public preference keys; UserProvider reads KEY_LOGIN_TYPE as the request's "source".
     */
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_CLOUD_EXT = "key_cloud_ext";
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable by SdkSerialize
     * after the class changes.
     */
    public static final long serialVersionUID = 8627285752132208436L;

    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    /**
     * Defaults to "0"; parse and clear reset it to "0", and only setServer or UserProvider's
     * preference load sets another value.
     */
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    /**
     * Set to -1 by parse when "phone_bound" is missing.
     */
    public int phoneBound;
    public boolean idCardEditable;
    public int idCardState;
    public int validateState;
    // idCheckedReal:判断是否经过真实验证
    public boolean idCheckedReal;

    public String vipQq = "";
    public String vipQqName = "";
    /**
     * Null on a fresh instance because it has no initializer; parse and clear set it to a string.
     */
    public String level;

    public String vipInfo = "";
    /**
     * Package-private; set by parse, clear and UserProvider's preference load.
     */
    boolean idChecked;

    /**
     * Updates only the identity fields and does not persist; call persist afterwards to keep the
     * change.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    /**
     * Leaves phoneBound, idCardState and idCheckedReal as they are, saves the blanked model, and
     * returns this for chaining.
     */
    public UserModel clear() {
        state = "";
        code = "";
        name = "";
        nick = "";
        uid = "";
        phone = "";
        server = "0";
        avatar = "";
        greeting = "";
        accessToken = "";
        accountType = "";
        idCardEditable = false;
        validateState = 0;
        vipQq = "";
        vipQqName = "";
        level = "";
        vipInfo = "";
        idChecked = false;

        persist();

        return this;
    }

    @Override
    public boolean isSuccess(int code, JSONObject content) {
        // Codes 200 and 100 both count as success; the content is not checked.
        return code == 200 || code == 100;
    }

    /**
     * Both uid and state must be non-empty; for example, uid "123" with state "" is invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    @Override
    public void parse(JSONObject content) {
        // Only state and code keep their previous values when the key is missing; every other
        // field is overwritten, usually with "" or 0.
        state = content.optString("state", state);
        code = content.optString("code", code);
        // isNull is also true for a missing key, so {"username":"a"} gives nick "a".
        nick = content.isNull("nick") ? content.optString("username", "") : content.optString("nick", "");
        // optString without a default yields "" for a missing key.
        uid = content.optString("uid");
        phone = content.optString("bindedphone", "");
        name = content.optString("username", "");
        avatar = content.optString("avatar_middle", "");
        greeting = content.optString("hello", "");
        accessToken = content.optString("access_token", "");
        accountType = content.optString("account_type");
        phoneBound = content.optInt("phone_bound", -1);
        idChecked = content.optBoolean("id_checked", false);
        idCheckedReal = content.optBoolean("id_checked_real", false);
        idCardState = content.optInt("idcard_state");
        idCardEditable = content.optBoolean("idcard_editable");
        validateState = content.optInt("validateState");
        vipQq = content.optString("vip_qq", "");
        vipQqName = content.optString("vip_qq_name", "");

        // Reset on every parse, so setServer has to be called after parsing.
        server = "0";
        JSONObject info = content.optJSONObject("vip_info");
        level = info == null ? "" : info.optString("level");
        // Keeps the raw "vip_info" text; for a nested object optString returns its JSON string,
        // while level is read from the object itself.
        vipInfo = content.optString("vip_info", "");
    }

    public void persist() {
        SdkSerialize.serialize(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public String toString() {
        // Leaves out idChecked and vipInfo.
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    /**
     * With isShowAge false, an idCardState of 2 reaches User as -1.
     */
    public User toUser() {
        return new User(
                uid,
                name,
                nick,
                state,
                phone,
                idCheckedReal,
                OperateProvider.get().config().login.isShowAge ? idCardState : -1,
                idCardEditable
        );
    }
}
