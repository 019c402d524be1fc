/*
 * Appends a query fragment to a url, inserting "?" when the url has none and "&" unless it already
 * ends with "?" or "&".
 */
package cn.m4399.operate.extension.index;

public class ReportViolationUrl {
    public static String handle(String originUrl, String appendUrl) {
        StringBuilder builder = new StringBuilder(originUrl);
        if (originUrl.indexOf('?') == -1) {
            builder.append("?");
        } else {
            if (!originUrl.endsWith("&") && !originUrl.endsWith("?")) {
                builder.append("&");
            }
        }
        return builder.append(appendUrl).toString();
    }
}
