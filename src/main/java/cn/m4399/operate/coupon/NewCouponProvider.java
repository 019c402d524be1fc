/*
 * Fetches a newly available coupon for the current user with a POST request and, on success, shows
 * it in a dialog whose buttons close it, open a coupon or activity page, or just dismiss it. The
 * response model caches a per-user `connects` JSON object in SdkPreference, and later requests
 * send it back until its `cmd.expire` time in epoch seconds passes. A per-user pop time records
 * when the last coupon was fetched and is sent as `last_time`. On failure Startup.showDialog runs
 * at once; on success it runs only when the coupon dialog is dismissed, so the startup dialog
 * follows the coupon one. The dialog builds an extend string of coupon id, type and uid when its
 * view is created and passes it to every event report.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.main.startup.Startup;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This class provides access to get the newly coupons to use.
 */
public class NewCouponProvider {

    private static final String API_NEW_COUPON = "https://m.4399api.com/openapiv2/gbcoupon-getNew.html";

    /**
     * Returns false while the cached `connects` is usable: it has no `cmd` object, no
     * `cmd.expire`, or an expire still in the future. An empty cache, malformed JSON or a reached
     * expire clears the cache and returns true. Example: with expire 1000, a current time of 999 s
     * gives false and 1000 s gives true, because the comparison is strict.
     */
    private static boolean isExpired() {
        String connects = SdkPreference.get(connectsKey(), "");
        if (!TextUtils.isEmpty(connects)) {
            try {
                JSONObject root = new JSONObject(connects);
                JSONObject cmd = root.optJSONObject("cmd");
                if (cmd == null) {
                    return false;
                }
                String expire = cmd.optString("expire");
                // Do not have an expire, the connects must be valid to use.
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }
                if ((System.currentTimeMillis() / 1000) < Long.parseLong(expire)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on an empty value, a JSON parse failure or an expired timestamp; after the entry
        // is cleared, the next call finds it empty and also returns true.
        SdkPreference.set(connectsKey(), "");
        return true;
    }

    /**
     * Both keys end with the current user's uid, so each account keeps its own cache and a user
     * switch reads different entries.
     */
    private static String connectsKey() {
        return "key_coupon_connects_" + OperateProvider.get().user().uid;
    }

    /**
     * Holds the epoch-second time of the last successful fetch; it is empty before the first one
     * for this uid.
     */
    private static String popTimeKey() {
        return "key_coupon_pop_time_" + OperateProvider.get().user().uid;
    }

    /**
     * Get the newly available coupon user can accept.
     */
    public static void request() {
        // send [POST] request
        HashMap params = OperateProvider.get().devBody();
        // devBody supplies the common device parameters; the user state, game key, fixed type 1
        // and last pop time are added to that map.
        params.put("state", OperateProvider.get().user().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", String.valueOf(1));
        params.put("last_time", SdkPreference.get(popTimeKey(), ""));
        // Carry `connects` while it is valid.
        if (!isExpired()) {
            // isExpired may have just cleared the cache, and in that case the key is left out
            // rather than sent empty.
            params.put("connects", SdkPreference.get(connectsKey(), ""));
        }

        // NewCouponModel decides success and parses the body; the listener then gets the parsed
        // model or a failure.
        Request.post().api(API_NEW_COUPON).body(params).execute(
                NewCouponModel.class, new AlListener<NewCouponModel>() {
                    @Override
                    public void onFinished(AlResult<NewCouponModel> proceed) {
                        if (proceed.success()) {
                            // The pop time is stamped only on success, so a failed request keeps
                            // the previous `last_time`.
                            SdkPreference.set(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));

                            NewCouponDialog dialog = new NewCouponDialog(
                                    OperateProvider.get().gameActivity(), proceed.data());
                            // Chaining the startup dialog to dismissal means it is shown after the
                            // coupon dialog closes, not on top of it.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Startup.showDialog(OperateProvider.get().gameActivity());
                                }
                            });
                            dialog.show();
                        } else {
                            // On failure or when there is no coupon, the flow goes straight to the
                            // startup dialog.
                            Startup.showDialog(OperateProvider.get().gameActivity());
                        }
                    }
                }
        );
    }

    /**
     * User is available to get coupons
     */
    public static class NewCouponModel implements ResponseModel {
        int id;
        String name;
        String desc;
        int quota;
        int type;
        /**
         * The raw `config` object and its button sub-objects stay null when absent, and
         * NewCouponDialog uses that null check to choose which buttons to show.
         */
        JSONObject config;
        JSONObject btnOk;
        String okName;
        /**
         * `func` picks the branch in NewCouponDialog.event and `url` is only read by the
         * activity-page branch; the cancel fields work the same way.
         */
        String okFunc;
        String okUrl;
        JSONObject btnCancel;
        String cancelName;
        String cancelFunc;
        String cancelUrl;
        JSONObject btnClose;
        String conTitle;
        /**
         * 0 hides the badge, 1 uses the exclusive background and any other value uses the VIP one.
         */
        int iconType;
        String iconTitle;

        /**
         * `connects` is cached before the success check, so it is kept even when this response
         * counts as a failure. Success needs code 200 and a non-null `result`; for example, code
         * 200 with a null result fails.
         */
        @Override
        public boolean isSuccess(int status, JSONObject result) {
            // save `connects`
            JSONObject connects = result.optJSONObject("connects");
            if (null != connects) {
                SdkPreference.set(connectsKey(), String.valueOf(connects));
            }
            return result.optInt("code") == 200 && !result.isNull("result");
        }

        /**
         * optInt and optString give 0 or an empty string for missing keys, so absent fields do not
         * throw; the button fields stay null unless `config` and the matching sub-object both
         * exist.
         */
        @Override
        public void parse(JSONObject result) {
            id = result.optInt("id");
            quota = result.optInt("quota");
            type = result.optInt("type");
            name = result.optString("name");
            desc = result.optString("desc");
            config = result.optJSONObject("config");
            if (null != config) {
                conTitle = config.optString("title");
                btnCancel = config.optJSONObject("btn_cancel");
                if (null != btnCancel) {
                    cancelName = btnCancel.optString("name");
                    cancelFunc = btnCancel.optString("func");
                    cancelUrl = btnCancel.optString("url");
                }
                btnOk = config.optJSONObject("btn_ok");
                if (null != btnOk) {
                    okName = btnOk.optString("name");
                    okFunc = btnOk.optString("func");
                    okUrl = btnOk.optString("url");
                }
                // Only whether `btn_x` is present matters: it makes the close icon visible.
                btnClose = config.optJSONObject("btn_x");
            }
            iconType = result.optInt("icon_type");
            iconTitle = result.optString("icon_title");
        }
    }

    /**
     * Renders a NewCouponModel: onViewCreated fills the views, picks the button layout and builds
     * mExtend, and applyParams wires the clickable views to event or dismiss.
     */
    private static class NewCouponDialog extends AbsDialog {
        private final NewCouponModel mCouponModel;
        /**
         * JSON text with coupon_id, coupon_type and uid, built in onViewCreated; event adds a
         * `goto` key to it before some reports.
         */
        private String mExtend;

        private NewCouponDialog(Activity owner, NewCouponModel model) {
            super(owner, new AbsDialog.Builder()
                    .width(R.dimen.m4399_operate_vip_new_dialog_width)
                    .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent)
                    .layout(R.layout.m4399_ope_coupon_new_dialog)
            );
            mCouponModel = model;
            // Kept so that event can start game-box actions from getOwnerActivity().
            setOwnerActivity(owner);
        }

        @Override
        protected void applyParams() {
            // The get button and the box button both run the ok action and the cancel button runs
            // the cancel action, so the server's func decides what each button really does.
            setAction(R.id.m4399_ope_id_btn_coupon_get, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    event(mCouponModel.okFunc, mCouponModel.okUrl);
                }
            });

            setAction(R.id.m4399_ope_id_btn_coupon_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    event(mCouponModel.cancelFunc, mCouponModel.cancelUrl);
                }
            });

            setAction(R.id.m4399_ope_id_btn_coupon_box, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    event(mCouponModel.okFunc, mCouponModel.okUrl);
                }
            });

            // close
            setAction(R.id.m4399_ope_id_iv_coupon_close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close icon dismisses without looking at any func and reports event 38,
                    // the same as the `close` func.
                    dismiss();
                    EventReport.reportOnce(38, mExtend);
                }
            });
        }

        /**
         * Dispatches on the server-supplied func string; any other value does nothing and the
         * dialog stays open. The first two branches rewrite mExtend with `goto` set to sdk or box
         * before reporting; if mExtend cannot be parsed, the report goes out with the old value.
         */
        private void event(String func, String url) {
            switch (func) {
                // Treats the click as a completed claim: it shows a success toast, dismisses the
                // dialog and reports event 39.
                case "close_get":
                    try {
                        JSONObject ext = new JSONObject(mExtend);
                        ext.put("goto", "sdk");
                        mExtend = String.valueOf(ext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ActivityExt.toast(R.string.m4399_ope_account_coupon_dialog_get_success);
                    dismiss();
                    EventReport.reportOnce(39, mExtend);
                    break;
                case "jump-to-post-coupon":
                    try {
                        JSONObject ext = new JSONObject(mExtend);
                        ext.put("goto", "box");
                        mExtend = String.valueOf(ext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Opens the coupon page by id, with a from-path built from two string
                    // resources; this branch does not dismiss the dialog.
                    new GameBoxAction().coupon(String.valueOf(mCouponModel.id))
                            .fromPath(new FromPathBuilder()
                                    .append(Res.getString(R.string.m4399_ope_coupon_new_dialog_from))
                                    .append(Res.getString(R.string.m4399_ope_coupon_new_jump_to_from)))
                            .start(getOwnerActivity());
                    EventReport.reportOnce(36, mExtend);
                    break;
                // Opens an activity page; mExtend gets no `goto` key here and the dialog also
                // stays open.
                case "jump-to-game-box-activies":
                    Uri uri = Uri.parse(url);
                    // The activity id is the last path segment without `.html`; for example, a url
                    // ending in `/123.html` gives 123.
                    int actId = Integer.parseInt(uri.getLastPathSegment().replace(".html", ""));
                    new GameBoxAction().fromPath(R.string.m4399_ope_coupon_new_dialog_from)
                            .activityDetail(actId, url)
                            .start(getOwnerActivity());
                    EventReport.reportOnce(37, mExtend);
                    break;
                // Same effect as the close icon.
                case "close":
                    dismiss();
                    EventReport.reportOnce(38, mExtend);
                    break;
            }
        }

        /**
         * Reports event 161 once on show and fills the text fields. Types 1 and 2 show the single
         * get button only when btn_ok exists. Type 3 shows a row with cancel and/or box buttons
         * and a yellow quota area with white text. Any other type shows no action button.
         */
        @Override
        protected void onViewCreated() {
            // show
            EventReport.reportOnce(161);

            MaxHeightScrollView scroll = findViewById(R.id.m4399_ope_id_dialog_max_scroll);
            // Caps the scroll area's height so a long description scrolls instead of stretching
            // the dialog.
            scroll.setMaxHeight(R.dimen.m4399_operate_dialog_max_height);

            setText(R.id.m4399_ope_id_tv_coupon_dialog_title, mCouponModel.conTitle);
            // The name may carry HTML markup, so it is rendered through Html.fromHtml.
            setText(R.id.m4399_ope_id_tv_coupon_name, Html.fromHtml(mCouponModel.name));
            setText(R.id.m4399_ope_id_tv_coupon_desc, mCouponModel.desc);
            setText(R.id.m4399_ope_id_tv_coupon_quota, String.valueOf(mCouponModel.quota));
            if ((mCouponModel.type == 1 || mCouponModel.type == 2) && mCouponModel.btnOk != null) {
                setVisible(R.id.m4399_ope_id_btn_coupon_get, true);
                setText(R.id.m4399_ope_id_btn_coupon_get, mCouponModel.okName);
            } else if (mCouponModel.type == 3) {
                View root = findViewById(R.id.m4399_ope_id_ll_coupon_quota_bg);
                Button cancelBtn = findViewById(R.id.m4399_ope_id_btn_coupon_cancel);
                Button okBtn = findViewById(R.id.m4399_ope_id_btn_coupon_box);
                if (mCouponModel.btnCancel != null) {
                    setVisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                    cancelBtn.setText(mCouponModel.cancelName);
                    // When only cancel exists, the box button is removed and cancel is centred at
                    // 160x37 dp with 16 sp text; the btnOk block below mirrors this when only ok
                    // exists.
                    if (mCouponModel.btnOk == null) {
                        okBtn.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Res.dip2px(160), Res.dip2px(37));
                        llp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        cancelBtn.setLayoutParams(llp);
                        cancelBtn.setTextSize(16);
                    }
                }
                if (mCouponModel.btnOk != null) {
                    setVisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                    okBtn.setText(mCouponModel.okName);
                    if (mCouponModel.btnCancel == null) {
                        cancelBtn.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Res.dip2px(160), Res.dip2px(37));
                        llp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        okBtn.setLayoutParams(llp);
                        okBtn.setTextSize(16);
                    }
                }
                // 背景显示黄色
                if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // setBackground needs API 16, so older devices keep the layout's default
                    // background.
                    root.setBackground(ContextCompat.getDrawable(
                            getContext(), R.drawable.m4399_ope_coupon_shape_content_bg_left_yellow));
                }
                // 金额显示为白色
                TextView yuan = findViewById(R.id.m4399_ope_id_tv_coupon_yuan);
                TextView quota = findViewById(R.id.m4399_ope_id_tv_coupon_quota);
                quota.setTextColor(getContext().getResources().getColor(R.color.m4399_ope_color_ffffff));
                yuan.setTextColor(getContext().getResources().getColor(R.color.m4399_ope_color_ffffff));
            }
            final TextView title = findViewById(R.id.m4399_ope_new_coupon_icon);
            // Same badge rule as the pager adapter: 0 hides it, 1 uses the exclusive shape, and
            // anything else uses the VIP shape.
            if (mCouponModel.iconType == 0) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(mCouponModel.iconTitle);
                if (mCouponModel.iconType == 1) {
                    title.setBackgroundResource(R.drawable.m4399_ope_coupon_shape_icon_available_exclusive);
                } else {
                    title.setBackgroundResource(R.drawable.m4399_ope_coupon_shape_icon_available_vip);
                }
            }

            // The close icon appears only when the config carries btn_x.
            setVisible(R.id.m4399_ope_id_iv_coupon_close, mCouponModel.btnClose != null);
            try {
                // Produces text of the form {"coupon_id":…,"coupon_type":…,"uid":…}, which event
                // later parses and extends; a JSONException leaves mExtend unchanged.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("coupon_id").value(mCouponModel.id);
                stringer.key("coupon_type").value(mCouponModel.type);
                stringer.key("uid").value(OperateProvider.get().user().uid);
                stringer.endObject();
                mExtend = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
