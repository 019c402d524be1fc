/*
 * Describes the privacy agreement tip: a format given either as a string resource id (fmtId) or a
 * literal (fmtValue), plus an ordered array of Content pieces to place in it. Content carries a
 * name and an already resolved color, and Privacy adds a url. OperatorPrivacy computes its name
 * and url from MNC.current() on every read. validate requires an OperatorPrivacy piece whenever
 * any pieces are present.
 */
package cn.m4399.operate.account.onekey.api;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.Res;

public class PrivacySpannableHolder {
    private String fmtValue;
    private int fmtId;
    private Content[] contentHolders;

    /**
     * Only one of fmtId and fmtValue is set per constructor, and the other stays 0 or null. A null
     * varargs array leaves an empty array, so contentHolders is never null.
     */
    public PrivacySpannableHolder(int formatId, Content... contentHolders) {
        this.contentHolders = new Content[0];
        this.fmtId = formatId;
        if (contentHolders != null) {
            this.contentHolders = contentHolders;
        }
    }

    public PrivacySpannableHolder(String format, Content... contentHolders) {
        this.contentHolders = new Content[0];
        this.fmtValue = format;
        if (contentHolders != null) {
            this.contentHolders = contentHolders;
        }
    }

    /**
     * A color id of 0 means no color and returns 0 without a resource lookup. The String-based
     * Content constructor stores its color as given, unresolved.
     */
    private static int _Color(int colorId) {
        return colorId == 0 ? 0 : Res.getColor(colorId);
    }

    private static String _String(int resId, Object... object) {
        return Res.getString(resId, object);
    }

    public Content[] contentHolders() {
        return contentHolders;
    }

    // <editor-fold desc="Spannable">
    public static class OperatorPrivacy extends Privacy {
        public OperatorPrivacy(int colorId) {
            // The empty name and url passed to the parent are never used by the overriding
            // getters, but the inherited toString prints these empty fields.
            super("", _Color(colorId), "");
        }

        @Override
        public String name() {
            // Resolved on each call, so the text follows whichever operator MNC.current() reports
            // at that moment.
            return _String(R.string.ct_account_fmt_link_privacy_span, _String(MNC.current()
                    .displayName()));
        }

        @Override
        public String url() {
            return _String(MNC.current().privacyProtocol());
        }
    }

    public static class Privacy extends Content {
        protected final String url;

        @Override
        public String toString() {
            return "Privacy{"
                    + "name='" + name + '\''
                    + ", url='" + url + '\''
                    + '}';
        }

        public Privacy(int nameId, int colorId, int urlId) {
            super(nameId, colorId);
            // Unlike OperatorPrivacy, the url is resolved once at construction.
            url = _String(urlId);
        }

        public Privacy(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public String url() {
            return url;
        }
    }

    public static class Content {
        protected final String name;
        protected final int color;

        public Content(int nameId, int colorId) {
            name = _String(nameId);
            color = _Color(colorId);
        }

        public Content(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public int color() {
            return color;
        }

        public String name() {
            return name;
        }
    }
    // </editor-fold>

    /**
     * Returns an error string resource id when no operator privacy is present, otherwise 0.
     */
    public final int validate() {
        // An empty holder passes. For example, [Content] returns the error id, while [Content,
        // OperatorPrivacy] returns 0.
        if (contentHolders.length == 0) {
            return 0;
        }

        for (Content content : contentHolders) {
            if (content instanceof PrivacySpannableHolder.OperatorPrivacy) {
                return 0;
            }
        }
        return R.string.m4399_login_error_no_operator_privacy;
    }

    public int fmtId() {
        return fmtId;
    }

    public String fmtValue() {
        return fmtValue;
    }
}
