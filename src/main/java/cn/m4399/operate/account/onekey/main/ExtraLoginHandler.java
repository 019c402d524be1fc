/*
 * Loads the labels, links and privacy settings for the extra login entries shown beside one-key
 * login, caches them briefly, and applies them to an activity. init posts device data plus the
 * user state, keeps a successful Entry for three minutes and reuses it while it is valid. apply,
 * privacyChecked and privacyList read that cached Entry, so they need a prior successful init.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraLoginHandler {

    private static final String API_ONE_KEY_ENTER
            = "https://m.api.example/openapiv2/oauth-oneKeyEnter.html";

    /**
     * Title string resource stored by init and used by apply; zero leaves the title unchanged.
     */
    private int titleRes;
    private Entry mLoginUiEntry;

    /**
     * Each label shows only when its name is non-empty, and the separator line shows only when
     * both labels do. A cached entry must exist whenever both label views are found.
     */
    public void apply(Activity activity) {
        TextView left = activity.findViewById(R.id.m4399_ope_extra_login_left);
        TextView right = activity.findViewById(R.id.m4399_ope_extra_login_right);

        if (left != null && right != null) {
            Entry entry = mLoginUiEntry;

            boolean hasLeft = !TextUtils.isEmpty(entry.nameLeft);
            if (hasLeft) left.setText(entry.nameLeft);
            left.setVisibility(hasLeft ? View.VISIBLE : View.GONE);

            boolean hasRight = !TextUtils.isEmpty(entry.nameRight);
            if (hasRight) right.setText(entry.nameRight);
            right.setVisibility(hasRight ? View.VISIBLE : View.GONE);

            activity.findViewById(R.id.m4399_ope_id_line)
                    .setVisibility(hasRight && hasLeft ? View.VISIBLE : View.GONE);
        }

        TextView title = activity.findViewById(R.id.ct_account_nav_title);
        if (null != title && titleRes != 0) {
            title.setText(titleRes);
        }
    }

    /**
     * titleRes is stored even on a cache hit. A failed request leaves the previous entry in place,
     * and the result still goes to the listener.
     */
    public void init(final AlListener<Entry> listener, int titleRes) {
        this.titleRes = titleRes;
        if (mLoginUiEntry != null && mLoginUiEntry.valid()) {
            AlLog.v("Use cached quick login labels: %s", mLoginUiEntry);

            listener.onFinished(new AlResult<>(AlResult.OK, mLoginUiEntry));
            return;
        }

        // The request body starts from the provider's device map and adds the user state and
        // top_bar=1.
        HashMap<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        params.put("top_bar", "1");

        Request.post().api(API_ONE_KEY_ENTER).body(params)
                .execute(Entry.class, new AlListener<Entry>() {

                    @Override
                    public void onFinished(AlResult<Entry> result) {
                        if (result.success()) {
                            mLoginUiEntry = result.data();
                        }
                        listener.onFinished(result);
                    }
                });
    }

    /**
     * Reads straight from the cached entry, so init must have succeeded first.
     */
    public boolean privacyChecked() {
        return mLoginUiEntry.privacyChecked;
    }

    /**
     * Returns an empty array when the response had no privacies list, so callers can iterate
     * without a null check.
     */
    public JSONArray privacyList() {
        JSONArray privacyArray = mLoginUiEntry.privacyArray;
        return privacyArray == null ? new JSONArray() : privacyArray;
    }

    /**
     * Response model for the extra login request; each response is parsed into a fresh instance,
     * and its lifetime starts at parse time.
     */
    public static class Entry implements ResponseModel {

        /**
         * Wall-clock milliseconds after which valid() reports the entry as stale.
         */
        private long expiredAt;

        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;

        public boolean privacyChecked;
        public JSONArray privacyArray;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // Success requires code 200 and a non-empty result.
            return new JSONLint().same(200, "code").notEmpty("result").on(result);
        }

        @Override
        public void parse(JSONObject data) {
            // Only the first two buttons are used: the first fills the left label and the second
            // the right. Any further buttons are ignored, and with a single button the right label
            // stays null.
            JSONArray buttons = data.optJSONArray("buttons");
            if (buttons != null) {
                int size = buttons.length();
                if (size > 0) {
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }

                if (size > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }

            // Only the value 1 counts as checked; a missing or different value means unchecked.
            privacyChecked = data.optInt("agreement_checked", 0) == 1;
            privacyArray = data.optJSONArray("privacies");
            // Predefined expire time is 3 minutes.
            expiredAt = System.currentTimeMillis() + 180 * 1000;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacyArray +
                    '}';
        }

        /**
         * Compares against wall-clock time, so a change to the device clock can shorten or stretch
         * the three-minute window.
         */
        boolean valid() {
            return System.currentTimeMillis() < expiredAt;
        }
    }
}
