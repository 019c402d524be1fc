/*
 * Holds the login button's label settings, read from the layout tag whose id is
 * ct_account_login_text; each attribute present on that tag replaces one field.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.graphics.Color;

import cn.m4399.operate.R;

final class CmLoginBtn extends CmAttr {
    String text;
    int textSize;
    int textColor;
    int marginLeft;
    int marginRight;

    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }

    @Override
    public boolean acceptable(int id) {
        return R.id.ct_account_login_text == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        // The numeric defaults apply only when an attribute is present but unreadable; an
        // attribute missing from the tag leaves its field at 0 or null.
        if ("layout_marginLeft".equals(name)) {
            this.marginLeft = parseDimen(value, 10);
        } else if ("layout_marginRight".equals(name)) {
            this.marginRight = parseDimen(value, 10);
        } else if ("text".equals(name)) {
            this.text = parseText(value, R.string.ct_account_label_login_one_tap);
        } else if ("textSize".equals(name)) {
            this.textSize = parseTextSize(value, 16);
        } else if ("textColor".equals(name)) {
            this.textColor = parseColor(value, Color.WHITE);
        }
    }
}
