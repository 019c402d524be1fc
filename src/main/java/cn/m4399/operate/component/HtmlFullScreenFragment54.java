/*
 * Routes customer-service pages either to CustomerServiceFragment54 or to the fragment class given
 * to the Creator. startService appends the TAG_54KF marker plus orientation and alternate_link
 * query parameters to the caller URL, records the VIP flag and launches through this Creator.
 * Creator.start parses that URL again. Below API 23, when an alternate link is present, it opens
 * that link with the regular fragment. Otherwise it strips the query, copies navigation, title and
 * orientation into the args and picks CustomerServiceFragment54. The static customerVip and
 * orientation fields carry state from one step to the next.
 */
package cn.m4399.operate.component;

import util.OperateUtils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    public static final String TAG_54KF = "sdk_54kf";

    /**
     * Set only when startService gets non-null args, so an earlier value survives a call without
     * args; Creator.start reads it to choose the reported event.
     */
    private static boolean customerVip;
    /**
     * Reset to an empty string at every Creator.start and replaced by the parsed orientation only
     * on the marker path, where it is null if the query has no orientation.
     */
    public static String orientation;
    // If non-empty, this link is opened instead of the 54kf page below Android 6.0.
    private static final String KEY_ALTERNATE_LINK = "alternate_link";
    // The entry url on initialized.
    private static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    /**
     * Args key for the integer navigation style.
     */
    private static final String KEY_NAVIGATION_STYLE = "HtmlFragment.KEY_NAVIGATION";

    public void startService(Activity from, String caller, JSONObject args) {
        // These defaults hold only when args is null; with args present, a missing title becomes
        // an empty string and a missing navigation becomes 0.
        String title = Res.getString(R.string.m4399_ope_index_customer_service_web_title);
        int style = 0;
        if (args != null) {
            title = args.optString("title");
            style = args.optInt("navigation");
            // The marker goes first as a bare query name so start can detect it by substring and
            // cut the URL at '?' plus the marker; the alternate link is encoded so its own '?' and
            // '&' stay inside one parameter value.
            caller = OperateUtils.builderOf(caller, "?" + TAG_54KF + "&orientation=")
                    .append(args.optString("orientation"))
                    .append("&alternate_link=")
                    .append(Uri.encode(args.optString("alternate_link")))
                    .toString();
            customerVip = args.optBoolean("customer_vip");
        }

        // Creator() returns this class's Creator, so start runs the override below.
        Creator()
                .clazz(CustomerServiceFragment.class)
                .title(title)
                .navigation(style)
                .url(caller)
                .start(from, OperateActivity.class);
    }

    public static HtmlFullScreenFragment54.Creator Creator() {
        return new HtmlFullScreenFragment54.Creator();
    }

    public static class Creator extends HtmlFragment.Creator {

        private Map<String, String> params(String caller) {
            Map<String, String> params = new HashMap<>();

            // Keep only the part before the 54kf marker as the url.
            params.put("url", caller.split("\\?" + TAG_54KF)[0]);

            Uri uri = Uri.parse(caller);
            for (String param : uri.getQueryParameterNames()) {
                params.put(param, uri.getQueryParameter(param));
            }
            return params;
        }

        @Override
        public void start(Activity from, Class<? extends AbsActivity> target) {
            String entryUrl = args.getString(KEY_ENTRY_URL);
            orientation = "";
            // Detection is a plain substring test on the entry URL, so the marker anywhere in the
            // URL selects this path.
            boolean is54kf = !TextUtils.isEmpty(entryUrl) && entryUrl.contains(TAG_54KF);
            if (is54kf) {
                // Use the fallback link below Android 6.0.
                Map<String, String> fields = params(entryUrl);
                // Below API 23 with an alternate link, the link is opened with the class set
                // through clazz() and reported as a non-marker launch.
                if (Device.SDK_INT < 23 && !TextUtils.isEmpty(fields.get(KEY_ALTERNATE_LINK))) {
                    is54kf = false;
                    entryUrl = fields.get(KEY_ALTERNATE_LINK);
                } else {
                    entryUrl = fields.get("url");
                    // The pattern admits an optional minus sign and digits only, so non-numeric
                    // values are skipped instead of reaching parseInt.
                    if (!TextUtils.isEmpty(fields.get("navigation"))
                            && fields.get("navigation").matches("-?\\d+")) {
                        args.putInt(KEY_NAVIGATION_STYLE, Integer.parseInt(fields.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(fields.get("title"))) {
                        // Overrides the title set by the builder when the URL carries a non-empty
                        // title.
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", fields.get("title"));
                    }
                    orientation = fields.get("orientation");
                }

                // Keep new entry.
                args.putString(KEY_ENTRY_URL, entryUrl);
            }
            // Marker path with customerVip gives 61, marker path without it gives 100, any other
            // launch gives 98.
            EventReport.reportOnce(is54kf ? customerVip ? 61 : 100 : 98);
            // args now holds the rewritten entry URL and any navigation or title taken from the
            // query.
            AbsActivity.Launcher(from, target)
                    .fragment(is54kf ? CustomerServiceFragment54.class : clazz)
                    .args(args)
                    .start();
        }
    }

}
