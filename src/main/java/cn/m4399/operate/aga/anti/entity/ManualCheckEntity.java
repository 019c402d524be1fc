/*
 * Holds the manual real-name verification dialog parsed from a popup JSON object. It follows
 * AuthDialogEntity but has no input fields and no payment switch button. Its main button is a
 * ManualCheckButtonEntity that also carries a url. parse creates each nested object before
 * reading, so link, autLink, closeButton, button, switchAccountButton and lawContent are non-null
 * after parse, even when their keys are missing.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManualCheckEntity implements ResponseModel {
    public int type;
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
    public String id;
    public String childFunc;
    public String title;
    public boolean onlyFirst;
    public LinkEntity link;
    public LinkEntity autLink;
    public ButtonEntity closeButton;
    public ManualCheckButtonEntity button;
    public LawContentEntity lawContent;
    public SwitchAccountButtonBean switchAccountButton;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // The code argument is unused; success comes from a JSONLint check on the response's
        // "code" and "result" keys.
        return new JSONLint().same(200, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        // True only when only_first is exactly 1.
        onlyFirst = result.optInt("only_first") == 1;
        id = result.optString("id");
        childFunc = result.optString("child_func");
        title = result.optString("title");
        funcName = result.optString("funcname");
        content = result.optString("content");
        tips = result.optString("tips", "");
        sort = result.optInt("sort", 0);
        type = result.optInt("type", 0);
        errorTipsIcon = result.optInt("err_tips_icon", 0);
        errorTipsText = result.optString("err_tips", "");
        // Created before the lookup, so callers get an empty LinkEntity rather than null when link
        // is absent.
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
        // Opacity stays 0.6 for a missing or empty value; non-numeric text throws
        // NumberFormatException from Float.parseFloat.
        String trans = result.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }
        closeButton = new ButtonEntity();
        JSONObject tmpObj = result.optJSONObject("close_button");
        if (tmpObj != null) {
            closeButton.parse(tmpObj);
        }
        button = new ManualCheckButtonEntity();
        // Only the first element of buttons is used; an empty array leaves the button's fields
        // null.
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

        lawContent = new LawContentEntity();
        JSONObject lawObject = result.optJSONObject("law_content");
        if (lawObject != null) {
            lawContent.parse(lawObject);
        }
    }

    /**
     * Main button of this dialog. It is like ButtonEntity but adds url; popupId and url default to
     * empty strings, and a null input leaves all fields null.
     */
    public static class ManualCheckButtonEntity {
        public String name;
        public String action;
        public String popupId;
        public String url;

        void parse(JSONObject button) {
            if (button == null) return;
            name = button.optString("name");
            action = button.optString("func");
            popupId = button.optString("popup_id", "");
            url = button.optString("url", "");
        }
    }

    /**
     * Switch-account button whose show flag stays false when the key is missing or the input is
     * null.
     */
    public static class SwitchAccountButtonBean extends ButtonEntity {
        public boolean show;

        @Override
        public void parse(JSONObject result) {
            if (result == null) {
                return;
            }
            super.parse(result);

            show = result.optBoolean("show");
        }
    }

    /**
     * Law notice fields. They are empty strings for missing keys, but null when law_content is
     * absent, since parse is then never called.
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
