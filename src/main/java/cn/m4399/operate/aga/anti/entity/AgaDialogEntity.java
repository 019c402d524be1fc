/*
 * Reads one dialog popup from its JSON object. The ButtonsEntity base reads the buttons first.
 * Then parse copies the text, flags, an optional link, the pre-start countdown texts and an
 * optional close button into the public fields.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public class AgaDialogEntity extends ButtonsEntity {
    public String content;
    public ButtonEntity closeButton;
    public String tips;

    public String id;
    public LinkEntity link;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;
    public long beforeStart;
    public String beforeStartText;
    public boolean onlyFirst;
    public boolean logout;
    public boolean must;
    /**
     * Dialog opacity. It is replaced only when the JSON carries a non-empty transparency string.
     */
    public float transparency = 0.6f;

    @Override
    void parse(JSONObject result) {
        // Fills the inherited buttons array first, so the negative and positive button accessors
        // work for this dialog.
        super.parse(result);
        // Each flag is true only when its field is exactly 1; a missing field or any other number
        // gives false.
        onlyFirst = result.optInt("only_first") == 1;
        logout = result.optInt("do_logout") == 1;
        must = result.optInt("must") == 1;
        content = result.optString("content");
        tips = result.optString("tips");
        id = result.optString("id");
        JSONObject linkObject = result.optJSONObject("link");
        // link stays null when the key is absent or is not an object, so callers must check it
        // before use.
        if (linkObject != null) {
            link = new LinkEntity();
            link.parse(linkObject);
        }
        beforeStart = result.optLong("before_start");
        beforeStartFormat = result.optString("before_start_format");
        beforeStartTitle = result.optString("before_start_title");
        beforeStartCountdownTitle = result.optString("before_start_countdown_title");
        beforeStartCountdownFormat = result.optString("before_start_countdown_format");
        beforeStartCountdown = result.optLong("before_start_countdown");
        beforeStartText = result.optString("before_start_text");
        String trans = result.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            // A non-numeric string makes Float.parseFloat throw NumberFormatException, which parse
            // does not catch.
            transparency = Float.parseFloat(trans);
        }
        JSONObject tmpObj = result.optJSONObject("close_button");
        if (tmpObj != null) {
            boolean isShow = tmpObj.optBoolean("show");
            // closeButton is built only when show is true. For example, {"show":false} or a
            // missing show leaves closeButton null.
            if (isShow) {
                closeButton = new ButtonEntity();
                closeButton.parse(tmpObj);
            }
        }
    }
}
