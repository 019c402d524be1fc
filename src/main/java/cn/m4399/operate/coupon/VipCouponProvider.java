/*
 * Fetches VIP coupons for the current user and shows them in a paged dialog. If the request fails,
 * it hands off to NewCouponProvider instead. The request sends device data, login state, the game
 * key and a "connects" token stored per uid. VipCouponModel.isSuccess saves any "connects" object
 * the server returns, so the next request echoes it back. The dialog builds one pager page per
 * coupon and records the selected page in mPos. Button clicks go through event(), which picks an
 * action from the server-supplied func string and reports it with the mExtend JSON. Every
 * dismiss() triggers NewCouponProvider.request(), so the new-coupon check always follows this
 * dialog.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCouponProvider {
    private static final String API_VIP_NEW = "https://m.4399api.com/openapiv2/gbcoupon-vipNew.html";

    /**
     * The key is scoped by uid so one account's token is never sent for another, e.g. uid 123
     * gives "key_vip_coupon_connects_123".
     */
    private static String connectsKey() {
        return "key_vip_coupon_connects_" + OperateProvider.get().user().uid;
    }

    public static void request() {
        HashMap<String, String> data = OperateProvider.get().devBody();
        data.put("state", OperateProvider.get().user().state);
        data.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        // An empty string is sent when nothing is stored yet for this uid, as on the first
        // request.
        data.put("connects", SdkPreference.get(connectsKey(), ""));
        Request.post()
                .api(API_VIP_NEW)
                .body(data)
                .execute(VipCouponModel.class, new AlListener<VipCouponModel>() {
                    @Override
                    public void onFinished(AlResult<VipCouponModel> result) {
                        // Success here means VipCouponModel.isSuccess saw code 200 and a non-null
                        // "result".
                        if (result.success()) {
                            new VipCouponDialog(OperateProvider.get().gameActivity(), result.data()).show();
                        } else {
                            // 请求不到数据,走new coupon逻辑
                            NewCouponProvider.request();
                        }
                    }
                });
    }

    private static class VipCouponDialog extends AbsDialog {
        /**
         * Held in a static field and overwritten by each constructor call; onViewCreated and
         * event() both read it.
         */
        private static VipCouponModel mCouponModel;
        /**
         * Index of the selected pager page, set by the page listener; event() uses it to pick the
         * coupon whose id is reported and opened. Starting at 0 means the first coupon is used if
         * the user never swipes.
         */
        private int mPos;
        /**
         * JSON string sent with each button report; onViewCreated seeds it with vip_month and uid,
         * and some actions add coupon_id and goto.
         */
        private String mExtend;

        private VipCouponDialog(Activity activity, VipCouponModel vipCouponModel) {
            super(activity, new Builder()
                    .layout(R.layout.m4399_ope_vip_coupon_new_dialog)
                    .width(R.dimen.m4399_operate_vip_new_dialog_width)
                    .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent));
            mCouponModel = vipCouponModel;
            setOwnerActivity(activity);
        }

        @Override
        public void dismiss() {
            // Every dismiss path runs this override, including the close icon and the "close" and
            // "close_get" actions.
            super.dismiss();
            // 关闭后再去检查new coupon的情况
            NewCouponProvider.request();
        }


        @Override
        protected void applyParams() {
        }

        @Override
        protected void onViewCreated() {
            EventReport.reportOnce(161);
            MaxHeightScrollView scrollView = findViewById(R.id.m4399_ope_id_dialog_max_scroll);
            scrollView.setMaxHeight(R.dimen.m4399_operate_dialog_max_height);
            ViewPager pagerViewPager = findViewById(R.id.m4399_ope_vip_coupon_new_viewPager);
            VipCouponPagerAdapter adapter = new VipCouponPagerAdapter();
            int maxSize = mCouponModel.coupons.length();
            for (int i = 0; i < maxSize; ++i) {
                adapter.addCouponItem(new VipCouponPagerAdapter.VipCouponItem(mCouponModel.coupons.optJSONObject(i)));
            }
            pagerViewPager.setAdapter(adapter);
            // set page change listener
            pagerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    mPos = pos;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }
            });
            // Setting the limit to the coupon count keeps every page alive, so swiping never
            // rebuilds a page.
            pagerViewPager.setOffscreenPageLimit(maxSize);
            // hide the page indicator when it's only one coupon
            UnderlinePageIndicator indicator = findViewById(R.id.m4399_ope_vip_coupon_line_indicator);
            // With zero or one coupon there is nothing to swipe, so the indicator is hidden rather
            // than bound to the pager.
            if (maxSize <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(pagerViewPager);
            }
            // The title is parsed as HTML, so markup in the server's config title is rendered.
            setText(R.id.m4399_ope_id_tv_coupon_dialog_title, Html.fromHtml(mCouponModel.conTitle));
            // The single "get" button and the "box" button of the two-button row both run the ok
            // action.
            setAction(R.id.m4399_ope_id_btn_coupon_get, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    event(mCouponModel.okFunc, mCouponModel.okUrl);

                }
            });
            setAction(R.id.m4399_ope_id_btn_coupon_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    event(mCouponModel.cancelFunc, mCouponModel.cancelUrl);
                }
            });
            setAction(R.id.m4399_ope_id_btn_coupon_box, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    event(mCouponModel.okFunc, mCouponModel.okUrl);
                }
            });
            setAction(R.id.m4399_ope_id_iv_coupon_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Layout choice: with both btn_cancel and btn_ok, the two-button row is shown; with
            // only btn_ok, the single get button is shown; with neither, no button is made visible
            // here.
            if (mCouponModel.btnCancel != null && mCouponModel.btnOk != null) {
                setVisible(R.id.m4399_ope_id_rl_coupon_btn_parent, true);
                setText(R.id.m4399_ope_id_btn_coupon_cancel, mCouponModel.cancelName);
                setText(R.id.m4399_ope_id_btn_coupon_box, mCouponModel.okName);
            } else if (mCouponModel.btnOk != null) {
                setVisible(R.id.m4399_ope_id_btn_coupon_get, true);
                setText(R.id.m4399_ope_id_btn_coupon_get, mCouponModel.okName);
            }
            // The close icon stays only when the config has a btn_x object; its contents are not
            // read.
            if (mCouponModel.btnClose == null) {
                setVisible(R.id.m4399_ope_id_iv_coupon_close, false);
            }
            try {
                // Builds the base report payload {"vip_month":1,"uid":<current uid>}; if this
                // throws, mExtend stays null.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("vip_month").value(1L);
                stringer.key("uid").value(OperateProvider.get().user().uid);
                stringer.endObject();
                mExtend = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Dispatches on func. "jump-to-post-coupon" opens the selected coupon through
         * GameBoxAction. "jump-to-game-box-activies" opens an activity detail. "close_get" shows a
         * success toast and dismisses. "close" dismisses. Any other value does nothing.
         */
        private void event(String func, String url) {
            switch (func) {
                case "jump-to-post-coupon":
                    //  extend encodes in here.
                    try {
                        // Adds the selected coupon's id and goto "box". mExtend is reassigned, so
                        // a later click starts from this extended JSON and overwrites the same
                        // keys.
                        JSONObject object = new JSONObject(mExtend);
                        object.put("coupon_id", mCouponModel.coupons.optJSONObject(mPos).optString("id"));
                        object.put("goto", "box");
                        mExtend = String.valueOf(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new GameBoxAction()
                            .coupon(mCouponModel.coupons.optJSONObject(mPos).optString("id"))
                            .fromPath(
                                    new FromPathBuilder()
                                            .append(Res.getString(R.string.m4399_ope_coupon_new_dialog_from))
                                            .append(Res.getString(R.string.m4399_ope_coupon_new_jump_to_from))
                            )
                            .start(getOwnerActivity());
                    EventReport.reportOnce(36, mExtend);
                    break;
                case "jump-to-game-box-activies":
                    new GameBoxAction()
                            .fromPath(R.string.m4399_ope_coupon_new_dialog_from)
                            .activityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment()
                                    .replace(".html", "")), url)
                            .start(getOwnerActivity());
                    // Reported with mExtend as it stands; this branch adds no coupon_id.
                    EventReport.reportOnce(37, mExtend);
                    break;
                case "close_get":
                    //  extend encodes in here.
                    try {
                        JSONObject object = new JSONObject(mExtend);
                        // Same enrichment as the box jump, but with goto "sdk".
                        object.put("coupon_id", mCouponModel.coupons.optJSONObject(mPos).optString("id"));
                        object.put("goto", "sdk");
                        mExtend = String.valueOf(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 点击领取
                    ActivityExt.toast(R.string.m4399_ope_account_coupon_dialog_get_success);
                    // The report goes out after dismiss(), which has already started the
                    // new-coupon request.
                    dismiss();
                    EventReport.reportOnce(39, mExtend);
                    break;
                case "close":
                    dismiss();
                    EventReport.reportOnce(38, mExtend);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fields stay null when their JSON part is absent; the dialog tests btnCancel, btnOk and
     * btnClose for null to choose which controls to show.
     */
    private static class VipCouponModel implements ResponseModel {
        JSONArray coupons;
        JSONObject config, btnCancel, btnOk, btnClose;
        // coupon config
        String conTitle;
        //【取消】按钮
        String cancelName, cancelFunc, cancelUrl;

        //【好的】按钮
        String okName, okFunc, okUrl;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // 保存该次的connects，下次请求时带上
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                SdkPreference.set(connectsKey(), String.valueOf(connects));
            }
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Coupons are read before the config check, so a response without config still yields
            // coupons but leaves the title and all button fields null.
            coupons = json.optJSONArray("coupons");
            config = json.optJSONObject("config");
            if (config == null) {
                return;
            }
            conTitle = config.optString("title");
            // 【取消】按钮
            btnCancel = config.optJSONObject("btn_cancel");
            // Without btn_cancel, cancelName, cancelFunc and cancelUrl stay null.
            if (btnCancel != null) {
                cancelName = btnCancel.optString("name");
                cancelFunc = btnCancel.optString("func");
                cancelUrl = btnCancel.optString("url");
            }
            btnOk = config.optJSONObject("btn_ok");
            if (btnOk != null) {
                okName = btnOk.optString("name");
                okFunc = btnOk.optString("func");
                okUrl = btnOk.optString("url");
            }
            btnClose = config.optJSONObject("btn_x");
        }
    }
}
