/*
 * Reads the login button container's height, margins and background resource name from the tag
 * whose id is ct_account_login_btn, and offsets its top margin by a quarter of the screen height.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

class CmLoginBtnContainer extends CmAttr {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String bgResName;

    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + bgResName + '\'' +
                '}';
    }

    @Override
    public boolean acceptable(int id) {
        return R.id.ct_account_login_btn == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("layout_height".equals(name)) {
            this.height = parseDimen(value, 42);
        } else if ("background".equals(name)) {
            this.bgResName = parseResName(resId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            int dimen = parseDimen(value, Res.getDimen(R.dimen.ct_margin_top_app_logo));
            // Shifting right by two divides by 4: with screenHeight 640 and "20.0dip", marginTop
            // is 20 + 160 + 48 = 228.
            this.marginTop = dimen + (screenHeight >> 0x02) + 48;
        } else if ("layout_marginLeft".equals(name)) {
            this.marginLeft = parseDimen(value, 20);
        } else if ("layout_marginRight".equals(name)) {
            this.marginRight = parseDimen(value, 20);
        }
        // Runs after every attribute, so a tag without layout_marginTop gets screenHeight / 4 +
        // 84, which is 244 for a 640 dp screen; a tag with no attributes at all keeps 0.
        if (this.marginTop == 0) {
            this.marginTop = (screenHeight >> 0x02) + 84;
        }
    }
}
