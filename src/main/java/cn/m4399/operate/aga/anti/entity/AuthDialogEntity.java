/*
 * Holds the real-name verification dialog parsed from a popup JSON object: texts, input labels and
 * limits, links, buttons, switch-account buttons and a law notice. parse creates every nested
 * entity before reading its key. So link, autLink, closeButton, button, both switch buttons and
 * lawContent are non-null after parse, even when their keys are missing.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthDialogEntity implements ResponseModel {
    public int type;
    /**
     * Dialog opacity. It is replaced only when transparency is a non-empty string.
     */
    public float transparency = 0.6f;
    public int sort;
    public String funcName;
    /**
     * 内容
     */
    public String content;

    public String errorTipsText;
    public int errorTipsIcon;
    /**
     * 防沉迷系统接口返回的提示信息
     */
    public String tips;

    /**
     * Input length limits, which are 0 when input_name_limit or input_idcard_limit is absent.
     */
    public int inputNameLimit;
    public int inputIdCardLimit;
    public String inputIdCardPlaceholder;

    public String id;
    public String childFunc;
    public String title;
    public boolean onlyFirst;
    public LinkEntity link;
    public LinkEntity autLink;
    public ButtonEntity closeButton;
    public ButtonEntity button;
    public String inputNamePlaceholder;
    public String nameExample;
    public String idCardExample;
    public String labelName;
    public String labelIdCard;
    public LawContentEntity lawContent;
    public SwitchAccountButtonBean switchAccountButton;
    public SwitchAccountButtonBean paySwitchAccountButton;


    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // The code argument is not used. Success is decided by a JSONLint chain over the response
        // object's "code" and "result" keys.
        return new JSONLint().same(200, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        onlyFirst = result.optInt("only_first") == 1;
        id = result.optString("id");
        childFunc = result.optString("child_func");
        title = result.optString("title");
        funcName = result.optString("funcname");
        content = result.optString("content");
        tips = result.optString("tips", "");
        inputIdCardPlaceholder = result.optString("input_idcard_placeholder", "");
        inputNamePlaceholder = result.optString("input_name_placeholder", "");
        labelName = result.optString("label_name", "");
        labelIdCard = result.optString("label_idcard", "");
        nameExample = result.optString("name_example", "");
        idCardExample = result.optString("idcard_example", "");
        sort = result.optInt("sort", 0);
        type = result.optInt("type", 0);
        errorTipsIcon = result.optInt("err_tips_icon", 0);
        inputNameLimit = result.optInt("input_name_limit", 0);
        inputIdCardLimit = result.optInt("input_idcard_limit", 0);
        errorTipsText = result.optString("err_tips", "");

        // A non-numeric transparency string makes Float.parseFloat throw NumberFormatException out
        // of parse.
        String trans = result.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }
        // Created before the lookup, so link is non-null even without a link key; its fields then
        // stay null or 0.
        link = new LinkEntity();
        JSONObject linkObject = result.optJSONObject("link");
        if (linkObject != null) {
            link.parse(linkObject);
        }
        autLink = new LinkEntity();
        JSONObject autLinkObject = result.optJSONObject("aut_link");
        if (autLinkObject != null) {
            autLink.parse(autLinkObject);
        }
        closeButton = new ButtonEntity();
        JSONObject tmpObj = result.optJSONObject("close_button");
        if (tmpObj != null) {
            closeButton.parse(tmpObj);
        }
        button = new ButtonEntity();
        // Only the first buttons element is used. An empty array makes optJSONObject(0) return
        // null, which ButtonEntity.parse ignores, leaving name and action null.
        JSONArray buttons = result.optJSONArray("buttons");
        if (buttons != null) {
            button.parse(buttons.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButtonBean();
        // switch account
        JSONObject optJSONObject = result.optJSONObject("switch_account_button");
        if (optJSONObject != null) {
            switchAccountButton.parse(optJSONObject);
        }

        // A second switch-account button, read from pay_switch_account_button with the same rules
        // as the first.
        paySwitchAccountButton = new SwitchAccountButtonBean();
        // switch account
        JSONObject paySwitchAccount = result.optJSONObject("pay_switch_account_button");
        if (paySwitchAccount != null) {
            paySwitchAccountButton.parse(paySwitchAccount);
        }

        lawContent = new LawContentEntity();
        JSONObject lawObject = result.optJSONObject("law_content");
        if (lawObject != null) {
            lawContent.parse(lawObject);
        }
    }

    /**
     * Switch-account button that adds a visibility flag. show is false unless the JSON holds a
     * true "show" value.
     */
    public static class SwitchAccountButtonBean extends ButtonEntity {
        public boolean show;

        @Override
        public void parse(JSONObject result) {
            // Returning early on null leaves show false and the inherited button fields null.
            if (result == null) {
                return;
            }
            super.parse(result);

            show = result.optBoolean("show");
        }
    }

    /**
     * Law notice with an optional link. parse is private but the enclosing class can call it. Each
     * field becomes an empty string when its key is missing, but all stay null when there is no
     * law_content object.
     */
    public static class LawContentEntity {
        public String content;
        public String title;
        public String url;
        public String linkTxt;

        private void parse(JSONObject jsonObject) {
            if (jsonObject == null) return;
            content = jsonObject.optString("content", "");
            title = jsonObject.optString("title", "");
            url = jsonObject.optString("url", "");
            linkTxt = jsonObject.optString("link_txt", "");
        }
    }
}
