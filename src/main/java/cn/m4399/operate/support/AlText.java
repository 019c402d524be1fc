package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static text helpers. Parse and lookup failures fall back to defaults instead of throwing.
 */
public class AlText {
    /**
     * Default null value, which wouldn't print 'null' for a nullable String.
     */
    public static final String NULL = "";

    public static CharSequence htmlFormat(int resId, Object... args) {
        return htmlFormat(Res.resource().getString(resId), args);
    }

    public static CharSequence htmlFormat(String pattern, Object... args) {
        // Locale.CHINA fixes number formatting whatever the device locale is. The formatted result
        // is then parsed as HTML, so markup inside the args is interpreted too.
        return Html.fromHtml(String.format(Locale.CHINA, pattern, args));
    }

    public static boolean match(String str, String regex) {
        // A null string gives false. String.matches must match the whole string, not a substring.
        return str != null && str.matches(regex);
    }

    /**
     * Check if all texts aren't empty.
     *
     * @param texts The list of {@link CharSequence}.
     * @return True if all texts are not empty.
     */
    public static boolean nonEmpty(CharSequence... texts) {
        // A null array gives false. An empty array has nothing to fail on, so it gives true.
        if (texts == null) {
            return false;
        }

        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) return false;
        }

        return true;
    }

    /**
     * Make a safer string. It returns {@link #NULL} when the given string is null.
     */
    public static String safe(String str) {
        return str == null ? NULL : str;
    }

    /**
     * Format a string according to the specified format. Offers flexible {@link CharacterStyle}
     * for specified segments. Each segment is passed as a format argument and the styles are
     * applied to its first occurrence in the formatted string.
     *
     * @param strId   The string format id.
     * @param formats The pair of format segment and its <code>CharacterStyle</code>.
     * @return The formatted string.
     * @see #spanFormat(String, Pair[])
     */
    @SafeVarargs
    public static CharSequence spanFormat(int strId,
                                          Pair<String, CharacterStyle[]>... formats) {
        String[] formatSegs = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            // Segment i becomes format argument i, so the template's placeholders must follow the
            // order of the pairs.
            formatSegs[i] = formats[i].first;
        }
        String tmplStr = Res.getString(strId, formatSegs);
        return spanFormatImpl(tmplStr, formats);
    }

    /**
     * Format a string according to the specified format. Offers flexible {@link CharacterStyle}
     * for specified segments. Each segment is passed as a format argument and the styles are
     * applied to its first occurrence in the formatted string.
     *
     * @param pattern The format string.
     * @param formats The pair of format segment and its <code>CharacterStyle</code>.
     * @return The formatted string.
     * @see #spanFormat(int, Pair[])
     */
    public static CharSequence spanFormat(String pattern,
                                          Pair<String, CharacterStyle[]>... formats) {
        String[] formatSegs = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            formatSegs[i] = formats[i].first;
        }
        String tmplStr = String.format(pattern, formatSegs);
        return spanFormatImpl(tmplStr, formats);
    }

    private static CharSequence spanFormatImpl(String tmplStr,
                                               Pair<String, CharacterStyle[]>... formats) {
        SpannableStringBuilder sb = new SpannableStringBuilder(tmplStr);

        try {
            for (Pair<String, CharacterStyle[]> format : formats) {
                final String formatSeg = format.first;
                // Styles go on the first occurrence only. If the same text appears earlier in the
                // template, that earlier copy gets the style. A missing segment gives -1, setSpan
                // throws, and the catch returns the text with only the spans already applied.
                final int start = tmplStr.indexOf(formatSeg);
                final CharacterStyle[] styles = format.second;
                for (CharacterStyle style : styles) {
                    // With EXCLUSIVE_INCLUSIVE, text inserted right after the segment takes on the
                    // style, but text inserted before it does not.
                    sb.setSpan(style, start, start + formatSeg.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb;
    }

    public static String toDate(long ts, String pattern) {
        // A new SimpleDateFormat is built per call because instances are not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ts));
    }

    public static double toDouble(String str, double defaultValue) {
        // Both null and unparsable input return defaultValue. A parse failure is also printed.
        double value = defaultValue;
        if (str != null) {
            try {
                value = Double.parseDouble(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static int toInteger(String str, int defaultValue) {
        int value = defaultValue;
        if (str != null) {
            try {
                // Overflow such as "2147483648" and decimals such as "1.5" also fall back to
                // defaultValue.
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static long toLong(String str, long defaultValue) {
        long value = defaultValue;
        if (str != null) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static long toTimestamp(String time, String pattern) {
        try {
            Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(time);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing fails, this returns the current time, not 0.
        return new Date().getTime();
    }

    public static void writeClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AlContext.appContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Does nothing if the clipboard service is unavailable.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
