/*
 * Reads the privacy checkbox size and its checked and unchecked image names from the tag whose id
 * is ct_auth_privacy_checkbox.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.R;

final class CmPrivacyCheckBox extends CmAttr {
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }

    @Override
    boolean acceptable(int id) {
        return R.id.ct_auth_privacy_checkbox == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("layout_width".equals(name)) {
            this.width = parseDimen(value, 14);
        } else if ("layout_height".equals(name)) {
            this.height = parseDimen(value, 14);
        } else if ("button".equals(name)) {
            CmUiCheckable cck = new CmUiCheckable();
            cck.parse(resId, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            this.imgUnchecked = cck.unchecked;
            this.imgChecked = cck.checked;
        }
    }
}
