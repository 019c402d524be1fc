/*
 * Base for holders that read one view's attributes out of a compiled layout XML. A caller with a
 * parser on a start tag checks the tag's view id with acceptable, then calls accept, which feeds
 * each attribute to the subclass's onAttribute. The subclass stores the result through the static
 * parse helpers here. Each helper turns a raw attribute string into a color, size, resource name
 * or text, and falls back to the given default when the string cannot be read.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.Res;

abstract class CmAttr {
    /**
     * Computed once, when the class is loaded, in dp; subclasses derive vertical margins from it.
     */
    protected static int screenHeight = CmAttr.getScreenHeight();

    // returns in dp, not in pixels
    static int getScreenHeight() {
        DisplayMetrics metrics = Res.resource().getDisplayMetrics();
        // Example: 1920 pixels at density 3.0 gives 640; the cast drops any fraction.
        return (int) (metrics.heightPixels / metrics.density);
    }

    static int parseColor(String attr, int defaultValue) {
        int def = defaultValue;
        int value = defaultValue;
        try {
            // A value starting with "@" is read as a resource id: every "@" is removed and the
            // rest is parsed as a decimal integer.
            if (attr.startsWith("@")) {
                // color typed attribute value is specified by an integer
                // resource.
                value = Res.resource().getColor(Integer.parseInt(attr.replace("@", "")));
            } else {
                value = Color.parseColor(attr);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            value = def;
        }
        return value;
    }

    static int parseDimen(String attr, int defaultValue) {
        int dimen = defaultValue;
        try {
            // Only a "dip" suffix is read as a literal size, and the float is truncated, so
            // "12.7dip" gives 12; any other form, such as "12px", leaves defaultValue.
            if (attr.endsWith("dip")) {
                dimen = (int) Float.parseFloat(attr.replace("dip", ""));
            } else if (attr.startsWith("@")) {
                // Dimension typed attribute value is specified by an integer
                // resource.
                dimen = CmUiSize.px2sp(Res.getDimen(Integer.parseInt(attr.replace("@", ""))));
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            dimen = defaultValue;
        }
        return dimen;
    }

    /**
     * Returns the entry name alone, without package or type, and returns fallback when resId is 0
     * or unknown.
     */
    static String parseResName(int resId, String fallback) {
        try {
            return Res.resource().getResourceEntryName(resId);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            return fallback;
        }
    }

    static String parseText(String text, int defaultResId) {
        try {
            if (text.startsWith("@")) {
                return Res.getString(Integer.parseInt(text.replace("@", "")));
            } else {
                return text;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            return Res.getString(defaultResId);
        }
    }

    /**
     * Same shape as parseDimen but reads an "sp" suffix, so "14.0sp" gives 14; resource references
     * go through CmUiSize.px2sp.
     */
    static int parseTextSize(String attr, int defaultValue) {
        int size = defaultValue;
        try {
            if (attr.endsWith("sp")) {
                size = (int) Float.parseFloat(attr.replace("sp", ""));
            } else if (attr.startsWith("@")) {
                // Dimension string.
                size = CmUiSize.px2sp(Res.getDimen(Integer.parseInt(attr.replace("@", ""))));
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            size = defaultValue;
        }
        return size;
    }

    abstract boolean acceptable(int id);

    /**
     * Must be called while xp is on a start tag, since the attribute accessors read the current
     * tag; a reference reports its id as the third argument, and a plain value reports 0.
     */
    void accept(XmlResourceParser xp) {
        final int attrCount = xp.getAttributeCount();
        for (int i = 0; i < attrCount; ++i) {
            onAttribute(xp.getAttributeName(i),
                    xp.getAttributeValue(i),
                    xp.getAttributeResourceValue(i, 0));
        }
    }

    /**
     * Parse the effective attribute of the properties of the layout style file.
     *
     * @param name  attribute name.
     * @param value constant or resource value of name.
     * @param resId resource reference of name,
     *              exp: ```text='@string:0x7f050010'```,
     *              the resId will be ```0x7f050010```.
     */
    abstract void onAttribute(String name, String value, int resId);
}
