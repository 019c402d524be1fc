/*
 * Reads the privacy page title's text size and color by scanning a whole layout file by itself.
 * parse walks every start tag, keeps those whose id matches ct_account_webview_title, and feeds
 * their attributes to onAttribute.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class CmPrivacyActivity extends CmAttr {
    int titleTvSize;
    int titleTvColor;

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTvSize +
                ", titleTvColor=" + titleTvColor +
                '}';
    }

    @Override
    boolean acceptable(int id) {
        return R.id.ct_account_webview_title == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            this.titleTvSize = parseTextSize(value, 16);
        } else if ("textColor".equals(name)) {
            this.titleTvColor = parseColor(value, 0xff333333 /* #33 #33 #33 */);
        }
    }

    /**
     * XML and I/O errors are printed and dropped, leaving whatever fields were set before the
     * error.
     */
    void parse(int activityLayoutId) {
        try {
            parseImpl(activityLayoutId);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseImpl(int activityLayoutId) throws XmlPullParserException, IOException {
        XmlResourceParser xp = Res.resource().getXml(activityLayoutId);
        for (; xp.getEventType() != XmlResourceParser.END_DOCUMENT; xp.next()) {
            if (xp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Get the resource id of the specified id,
            int id = CmXmlParser.getAttrId(xp);
            // An id of 0 or any other view's id is skipped; if several tags match, later ones
            // overwrite the fields set by earlier ones.
            if (id == 0 || !acceptable(id)) {
                continue;
            }

            accept(xp);
        }
    }
}
