/*
 * Builds the privacy agreement line. onAttribute reads its text size, color and highlight color
 * from the tag whose id is ct_auth_privacy_text. withPrivacy formats the line from a
 * PrivacySpannableHolder and records each privacy clause's name and link. The getters then give
 * clause names and links by index, plus the colors for operator and app clauses; when the holder
 * gave none, those colors fall back to the highlight color.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CmPrivacyEntry extends CmAttr {
    /**
     * Used only as an unset marker for opColor and apColor, compared by value.
     */
    private final static int None = android.R.color.transparent;

    String text;
    int textSize;
    int textColor;
    private int opColor = None;
    private int tagColor;
    private int apColor = None;
    /**
     * Privacy clauses in holder order; the list is only appended to, so each withPrivacy call adds
     * to it.
     */
    private final List<PrivacySpannableHolder.Privacy> privacyPairs = new ArrayList<>();

    @Override
    boolean acceptable(int id) {
        return R.id.ct_auth_privacy_text == id;
    }

    int apColor() {
        return apColor == None ? tagColor : apColor;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textColor".equals(name)) {
            this.textColor = parseColor(value, 0x66000000 /* 40% alpha black */);
        } else if ("textSize".equals(name)) {
            this.textSize = parseTextSize(value, 12);
        } else if ("tag".equals(name)) {
            // Actually, the color here is the highlight color of a privacy
            // clause.
            this.tagColor = parseColor(value, 0xff0090ff /* #00 #90 #ff */);
        }
    }

    int opColor() {
        return opColor == None ? tagColor : opColor;
    }

    String privacyHref(int i) {
        // Out-of-range indices give an empty string, so callers can ask for a fixed number of
        // clauses whatever the real count.
        if (i > -1 && i < privacyPairs.size()) {
            return privacyPairs.get(i).url();
        }
        return "";
    }

    String privacyText(int i) {
        if (i > -1 && i < privacyPairs.size()) {
            return privacyPairs.get(i).name();
        }
        return "";
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    public void withPrivacy(PrivacySpannableHolder h) {
        PrivacySpannableHolder.Content[] cs = h.contentHolders();
        // values holds one format argument per holder, in order. With a format such as "%1$s and
        // %2$s" and holders [operator, privacy], the first slot takes the placeholder and the
        // second the privacy name. A literal format string takes precedence over the fmtId
        // resource.
        String[] values = new String[cs.length];
        for (int i = 0; i < cs.length; i++) {
            PrivacySpannableHolder.Content c = cs[i];
            // Operator entries put a fixed placeholder into the format arguments and set opColor,
            // but they are not added to privacyPairs.
            boolean isOp = c instanceof PrivacySpannableHolder.OperatorPrivacy;
            if (isOp) {
                values[i] = "$$运营商条款$$";
            } else {
                values[i] = c.name();
            }
            if (isOp) {
                opColor = c.color();
                continue;
            }

            if (c instanceof PrivacySpannableHolder.Privacy) {
                // When several Privacy entries exist, the last one's color wins.
                apColor = c.color();
                privacyPairs.add((PrivacySpannableHolder.Privacy) c);
            }
        }

        // Format protocol.
        text = h.fmtValue() != null
                ? String.format(h.fmtValue(), values)
                : Res.getString(h.fmtId(), values);
    }
}
