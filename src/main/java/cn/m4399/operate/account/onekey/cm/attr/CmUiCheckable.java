/*
 * Reads a selector drawable XML and records, by resource entry name, which drawable its items give
 * for the checked and for the unchecked state. parse walks every start tag, uses getState to find
 * its state_checked value and getDrawable to resolve the drawable name. On any failure, both names
 * are set to the given defaults.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import org.xmlpull.v1.XmlPullParser;

class CmUiCheckable {
    String unchecked;
    String checked;

    /**
     * Returns the entry name of the first drawable attribute, or defaultValue when there is none
     * or it cannot be resolved.
     */
    private String getDrawable(XmlResourceParser xp, String defaultValue) {
        int attrCount = xp.getAttributeCount();

        for (int i = 0; i < attrCount; i++) {
            String attrName = xp.getAttributeName(i);

            if ("drawable".equals(attrName)) {
                return CmAttr.parseResName(xp.getAttributeResourceValue(i, 0), defaultValue);
            }
        }

        return defaultValue;
    }

    private String getState(XmlResourceParser xp) {
        int attrCount = xp.getAttributeCount();
        String name = "";

        for (int i = 0; i < attrCount; i++) {
            String attrName = xp.getAttributeName(i);

            if ("state_checked".equals(attrName)) {
                name = xp.getAttributeValue(i);
                break;
            }
        }
        // Empty when the tag has no state_checked attribute, which makes parse ignore that tag.
        return name;
    }

    void parse(int selectorLayoutId, String defUnchecked, String defChecked) {
        try {
            XmlResourceParser xp = Res.resource().getXml(selectorLayoutId);

            // next() is called on both paths so the loop always advances; if no item matches a
            // state, that field stays null rather than taking its default.
            while (xp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xp.getEventType() != XmlPullParser.START_TAG) {
                    xp.next(); // next iteration.
                    continue;
                }

                String stateName = getState(xp);
                if ("false".equals(stateName)) {
                    this.unchecked = getDrawable(xp, defUnchecked);
                } else if ("true".equals(stateName)) {
                    this.checked = getDrawable(xp, defChecked);
                }

                xp.next(); // next iteration.
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            this.unchecked = defUnchecked;
            this.checked = defChecked;
        }
    }
}
