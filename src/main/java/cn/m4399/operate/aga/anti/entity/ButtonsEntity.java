/*
 * Base for dialogs with a buttons array. parse builds one ButtonEntity per element. The accessors
 * treat index 0 as the negative button and index 1 as the positive one, and render the names as
 * HTML.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ButtonsEntity {
    /**
     * Null until parse finds a buttons array; after that its length equals the array's length,
     * including 0.
     */
    private ButtonEntity[] buttons;

    public ButtonEntity positiveButtonEntity() {
        // Needs at least two buttons; with a single button only the negative side exists.
        if (buttons != null && buttons.length > 1) {
            return buttons[1];
        }
        return null;
    }

    public ButtonEntity negativeButtonEntity() {
        if (buttons != null && buttons.length > 0) {
            return buttons[0];
        }
        return null;
    }

    public CharSequence positiveButtonText() {
        if (buttons != null && buttons.length > 1) {
            // An empty or null name gives null rather than empty styled text.
            if (!TextUtils.isEmpty(buttons[1].name)) {
                return Html.fromHtml(buttons[1].name);
            }
        }
        return null;
    }

    public CharSequence negativeButtonText() {
        if (buttons != null && buttons.length > 0) {
            if (!TextUtils.isEmpty(buttons[0].name)) {
                return Html.fromHtml(buttons[0].name);
            }
        }
        return null;
    }

    void parse(JSONObject object) {
        JSONArray array = object.optJSONArray("buttons");
        if (array != null) {
            int length = array.length();
            buttons = new ButtonEntity[length];
            for (int i = 0; i < length; i++) {
                // Non-object elements still get a ButtonEntity, but with null fields.
                buttons[i] = new ButtonEntity();
                buttons[i].parse(array.optJSONObject(i));
            }
        }
    }
}
