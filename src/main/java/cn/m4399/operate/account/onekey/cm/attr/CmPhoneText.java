/*
 * Holds the masked phone number's text size and color, read from the tag whose id is
 * ct_account_insensitive_phone.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.graphics.Color;

import cn.m4399.operate.R;

final class CmPhoneText extends CmAttr {
    int textSize;
    int textColor;
    final int marginTop;

    public CmPhoneText() {
        // The top margin is not read from the layout: it is fixed at a quarter of the screen
        // height, 160 for a 640 dp screen.
        this.marginTop = screenHeight >> 0x02;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }

    @Override
    public boolean acceptable(int id) {
        return R.id.ct_account_insensitive_phone == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            this.textSize = parseTextSize(value, 20);
        } else if ("textColor".equals(name)) {
            this.textColor = parseColor(value, Color.BLACK);
        }
    }
}
