/*
 * Wraps URLEncoder and Android's Base64 with UTF-8 fixed. The charset exception cannot happen for
 * UTF-8, so it is rethrown unchecked.
 */
package cn.m4399.operate.support.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * UTF-8 url and Base64 encodings.
 */
public class Encode {

    public static String urlEncode(String s) {
        try {
            // A null string encodes to an empty string, not to the text null.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64, with no line breaks, of the UTF-8 bytes of the parts joined with no separator.
     */
    public static String base64(Object... parts) {
        StringBuilder joined = new StringBuilder();
        for (Object part : parts) {
            // StringBuilder appends a null part as the text null; base64("a", 1) encodes the text
            // a1.
            joined.append(part);
        }
        try {
            return Base64.encodeToString(joined.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
