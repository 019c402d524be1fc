/*
 * Parses the authentication response into a status code, dialog texts, up to four buttons and a
 * logic value that classifies the button setup. parse maps the server status, builds basic or
 * complex buttons from config, then derives logic from which buttons exist and what they do.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthModel implements ResponseModel {
    static final int LOGIC_CONST = 1;
    static final int LOGIC_UNARY = 2;
    static final int LOGIC_AND = 3;
    static final int LOGIC_OR = 4;
    /**
     * LOGIC_NONE and LOGIC_OR share the value 4, so comparing logic cannot tell them apart.
     */
    static final int LOGIC_NONE = LOGIC_OR;

    BtnComplex btnMain;
    BtnBasic btnSkip;
    BtnComplex btnOther;
    BtnBasic btnX;
    int logic;
    int status;
    String title;
    String content;
    String tip;

    /**
     * Server status 1 maps to 50 and 2 maps to 54. Any other value, including a missing one read
     * as 0, maps to 51.
     */
    private int toStatus(int code) {
        return code == 1 ?
                50 :
                code == 2 ? 54 : 51;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // Requires HTTP 200, plus a code field of 200 and a non-empty result.
        return statusCode == 200 && new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        status = toStatus(json.optInt("status"));
        // Without a config object, logic stays NONE and every button and text field stays null.
        logic = LOGIC_NONE;

        final JSONObject config = json.optJSONObject("config");
        if (config != null) {
            title = config.optString("title");
            content = config.optString("content");
            tip = config.optString("tips");

            btnSkip = toBasicBtn(config.optJSONObject("btn_skip"));
            btnOther = toComplexBtn(config.optJSONObject("other_link"));
            btnX = toBasicBtn(config.optJSONObject("btn_x"));
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null) {
                btnMain = toComplexBtn(buttons.optJSONObject(0));
            }

            // Later checks override earlier ones: a second link forces AND, and an other_link
            // button forces NONE over everything. Example: status 2 with a main button whose func
            // is close and no other_link gives status 54 and logic CONST.
            logic = LOGIC_UNARY;
            if (btnMain != null) {
                if (status == 54) {
                    if (btnMain.justClose()) {
                        logic = LOGIC_CONST;
                    } else {
                        logic = LOGIC_NONE;
                    }
                }
                if (btnMain.hasSecond()) {
                    logic = LOGIC_AND;
                }
            }
            if (btnOther != null) {
                logic = LOGIC_NONE;
            }
        }
    }

    boolean canSkip() {
        return this.btnSkip != null;
    }

    BtnComplex toComplexBtn(JSONObject btnJson) {
        if (btnJson == null) {
            return null;
        }

        BtnComplex complex = new BtnComplex();
        complex.name = btnJson.optString("name");
        complex.func = btnJson.optString("func");
        // A close button never keeps links, so justClose and hasSecond are never both true, and
        // CONST and AND cannot compete.
        if ("close".equals(complex.func)) {
            return complex;
        }

        final JSONArray links = btnJson.optJSONArray("url");
        if (links == null) {
            return complex;
        }
        // Only the first two url entries are kept; any further entries are ignored.
        int actions = links.length();
        if (actions > 0) {
            JSONObject act = links.optJSONObject(0);
            complex.firstLink = new Link(act.optString("type"), act.optString("value"));
        }
        if (actions > 1) {
            JSONObject act = links.optJSONObject(1);
            complex.secondLink = new Link(act.optString("type"), act.optString("value"));
        }

        return complex;
    }

    BtnBasic toBasicBtn(JSONObject btnJson) {
        if (btnJson == null) {
            return null;
        }
        BtnBasic basic = new BtnBasic();
        basic.name = btnJson.optString("name");
        basic.func = btnJson.optString("func");

        return basic;
    }

    static class BtnBasic {
        String name;
        String func;
    }

    static class BtnComplex extends BtnBasic {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecond() {
            return secondLink != null;
        }

        boolean justClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
