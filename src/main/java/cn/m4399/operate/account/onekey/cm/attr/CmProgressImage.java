/*
 * Reads the loading image resource from the src attribute of the tag whose id is
 * ct_account_login_loading.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.R;

class CmProgressImage extends CmAttr {
    int drawable;

    @Override
    boolean acceptable(int id) {
        return R.id.ct_account_login_loading == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("src".equals(name)) {
            this.drawable = resId;
        }
        // Checked after every attribute, so a matching tag without src falls back to the default
        // loading icon.
        if (this.drawable == 0) {
            this.drawable = R.drawable.ct_account_login_loading_icon;
        }
    }
}
