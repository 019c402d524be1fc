/*
 * Parses the intercept dialog JSON into content, tips, a link and two buttons. The nested entities
 * start non-null so readers can dereference them; their fields stay null when the matching JSON is
 * absent.
 */
package cn.m4399.operate.recharge.fv;

import org.json.JSONArray;
import org.json.JSONObject;

class InterceptEntity {
    String content;
    String tips;
    LinkEntity linkEntity = new LinkEntity();
    ButtonEntity negativeButtonEntity = new ButtonEntity();
    ButtonEntity positiveButtonEntity = new ButtonEntity();

    /**
     * A null object leaves every field at its default. Buttons are positional: index 0 fills the
     * negative button and index 1 the positive; later entries are ignored, and with one entry only
     * the negative button is filled.
     */
    void parse(JSONObject jsonObj) {
        if (null == jsonObj) {
            return;
        }

        content = jsonObj.optString("content");
        tips = jsonObj.optString("tips");

        JSONObject linkObj = jsonObj.optJSONObject("link");
        linkEntity.parse(linkObj);

        JSONArray buttonArray = jsonObj.optJSONArray("buttons");
        if (null != buttonArray) {
            if (buttonArray.length() > 0) {
                negativeButtonEntity.parse(buttonArray.optJSONObject(0));
            }
            if (buttonArray.length() > 1) {
                positiveButtonEntity.parse(buttonArray.optJSONObject(1));
            }
        }
    }

    /**
     * name defaults to "" and tid to 0 when absent; InterceptDialog hides the detail row on an
     * empty name and opens the web page when tid is 0.
     */
    static class LinkEntity {
        String url;
        String name;
        int forumsId;
        int tid;

        void parse(JSONObject jsonObj) {
            if (null == jsonObj) {
                return;
            }

            url = jsonObj.optString("url");
            name = jsonObj.optString("name", "");
            forumsId = jsonObj.optInt("forums_id");
            tid = jsonObj.optInt("tid", 0);
        }
    }

    /**
     * action is read from the "func" key and is the string the click handlers switch on.
     */
    static class ButtonEntity {
        String name;
        String action;
        String popupId;

        void parse(JSONObject jsonObj) {
            if (null == jsonObj) {
                return;
            }

            name = jsonObj.optString("name");
            action = jsonObj.optString("func");
            popupId = jsonObj.optString("popup_id", "");
        }
    }

}
