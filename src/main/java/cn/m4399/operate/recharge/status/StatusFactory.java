/*
 * Chooses and fills the recharge result page for the current payment status. newInflator reads the
 * status code held by the shared ApiRecharge singleton and returns one StatusInflator: a success
 * variant, Processing, or Failure. Each inflator picks a layout in its constructor, adds an
 * optional tools entry, and fills views in inflate; Processing also polls again on resume. Success
 * pages with coupons bind PaySuccessCouponViewHolder rows through AlAdapter. Those rows read the
 * static activityRef, which SuccessComplex._Coupon stores before it builds the grids.
 */
package cn.m4399.operate.recharge.status;

import util.OperateUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.coupon.VipUpgradeProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.faq.Hotline;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.recharge.payinfo.PayInfoInflator;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the nested inflators reach api, activityRef and reportCouponClick
 * without an enclosing instance.
 */
class StatusFactory {

    /**
     * Shared by every inflator for status, order, config, status UI text and pay-success data, so
     * all pages read the same recharge session.
     */
    private static final ApiRecharge api = ApiRecharge.singleton();
    /**
     * Held weakly so this static field does not keep a closed activity alive. It stays null until
     * SuccessComplex._Coupon runs, and coupon button clicks read it later.
     */
    private static WeakReference<AbsActivity> activityRef;

    /**
     * Maps the status code to an inflator. Code 41 always gives SuccessBasic, whatever sketch is.
     * Code 0 gives SuccessSketch when sketch is true, else SuccessComplex if the pay-success
     * provider has recommendations, else SuccessBasic. Code 2 gives Processing, and any other
     * code, for example 1 or -1, gives Failure.
     */
    static StatusInflator newInflator(boolean sketch) {
        switch (api.status().code) {
            case 41:
                // Both success codes mark the payment successful before returning, so the flag is
                // set whichever success page is built.
                api.setPaySuccess(true);
                return new SuccessBasic();
            case 0:
                api.setPaySuccess(true);
                // With code 0, sketch false and hasRecommend false, this nested choice falls
                // through to SuccessBasic.
                return sketch ? new SuccessSketch() :
                    api.paySuccessProvider().hasRecommend() ? new SuccessComplex() :
                        new SuccessBasic();
            case 2:
                return new Processing();
            default:
                return new Failure();
        }
    }

    /**
     * Builds one JSON object with the button text, goto source, coupon id, game key, SDK version
     * and pay id, and passes it to EventReport.reportOnce as event 110. A JSONException is only
     * printed, so a failed report never interrupts the click handler that called it.
     */
    private static void reportCouponClick(String id, String text, String gotoStr) {
        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            json.put("goto", gotoStr);
            json.put("coupon_id", id);
            json.put("gamekey", OperateProvider.get().config().gameKey);
            json.put("sdk_version", OperateProvider.version());
            json.put("orderid", ApiRecharge.singleton().order().payId());
            EventReport.reportOnce(110, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page for a payment still being processed. Its tools entry opens order history, and each
     * resume queries the status again.
     */
    static class Processing extends AbnormalBasic {

        /**
         * True while a status query is in flight, so repeated resumes do not open a second dialog
         * or start a second request.
         */
        private boolean inquiring;

        @Override
        void addToolsLayout(final AbsActivity activity, Navigation table) {
            table.toolsLayout(R.layout.m4399_ope_pay_hitory_entry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.replaceFragment(new HistoryFragment(), true);
                }
            });
        }

        /**
         * Skips the query while one is running or while api is not ready. Otherwise it shows a
         * blocking progress dialog and asks UiDataFactory.Processing for fresh data. If the status
         * is still 2 afterwards, nothing changes and the next resume asks again. Any other code,
         * such as 0, calls onStatusChanged so the caller can rebuild the page.
         */
        void onResume(Activity activity, final StatusListener listener) {
            if (inquiring || api.notReady()) {
                return;
            }
            inquiring = true;

            final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_pay_inquiring);
            new UiDataFactory.Processing().provide(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    // The flag is cleared in the callback, whatever the result code, so a failed
                    // query does not block later resumes.
                    inquiring = false;
                    progress.dismiss();

                    // Code 2 means still processing. Only a real change notifies the listener,
                    // which avoids needless page rebuilds.
                    if (api.status().code != 2) {
                        listener.onStatusChanged();
                    }
                }
            });
        }
    }

    /**
     * Page for a failed payment. Its tools entry opens the FAQ, and it requests failure UI data
     * after the base layout is filled.
     */
    private static class Failure extends AbnormalBasic {

        @Override
        void addToolsLayout(final AbsActivity activity, Navigation table) {
            table.toolsLayout(R.layout.m4399_ope_pay_faq_entry_long, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.show(activity);
                }
            });
        }

        @Override
        void inflate(AbsActivity activity, final View root, final StatusListener listener) {
            // The base inflate runs first and fills status, order, tips and contact. The callback
            // below can then overwrite the tips on the same root.
            super.inflate(activity, root, listener);

            new UiDataFactory.Failure().provide(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    // Only a result code of 0 redraws the tips. Any other code leaves the tips
                    // from the first inflate in place.
                    if (code == 0) {
                        _Tips(root);
                    }
                }
            });
        }
    }

    /**
     * Shared layout and filling for the processing and failure pages. inflate runs the parent
     * steps, then status, order, tips and contact, in that order.
     */
    private static abstract class AbnormalBasic extends StatusInflator {

        public AbnormalBasic() {
            // Subclasses do not set layoutId, so both abnormal pages use this layout.
            layoutId = R.layout.m4399_ope_pay_status_abnormal_fragment;
        }

        /**
         * A null order leaves the order views as the layout defines them. An empty pay id hides
         * the whole pid row rather than showing a blank. The commodity text is set whenever an
         * order exists.
         */
        private void _Order(View parent) {
            OrderModel order = orderModel();
            if (order == null) {
                return;
            }
            String orderId = order.payId();
            TextView pid = (TextView) parent.findViewById(R.id.m4399_ope_pay_status_order_pid);
            if (!TextUtils.isEmpty(orderId)) {
                pid.setText(orderId);
            } else {
                parent.findViewById(R.id.m4399_ope_pay_pid_container).setVisibility(View.GONE);
            }

            ((TextView) parent.findViewById(R.id.m4399_ope_pay_order_commodity)).setText(
                order.getCommodity().text());
        }

        /**
         * Tips from api.statusUi() take priority and are rendered as HTML. If they are non-empty,
         * payStatus().tips are ignored. If both are empty, the whole tips container is hidden. For
         * example, empty status-UI tips with a payStatus tip of "x" show "x" as plain text.
         */
        protected void _Tips(View parent) {
            CharSequence tips = payStatus().tips;

            String abandoned_tips = api.statusUi().tips();
            if (!TextUtils.isEmpty(abandoned_tips)) {
                tips = AlText.htmlFormat(abandoned_tips);
                ((TextView) parent.findViewById(R.id.m4399_ope_pay_status_tips)).setText(tips);
                return;
            }

            if (TextUtils.isEmpty(tips)) {
                parent.findViewById(R.id.m4399_ope_pay_status_tips_container).setVisibility(View.GONE);
                return;
            }

            ((TextView) parent.findViewById(R.id.m4399_ope_pay_status_tips)).setText(tips);
        }

        /**
         * Fills the two support contacts. The QQ text comes from config, and tapping it copies the
         * text and shows a toast. The hotline text comes from Hotline, and tapping it dials
         * through the given activity.
         */
        private void _Contact(final AbsActivity activity, View parent) {
            final TextView tvQQ = parent.findViewById(R.id.m4399_ope_pay_status_contact_qq);
            tvQQ.setText(api.config().customerQQ);
            tvQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the text currently shown in the view, not a fresh read of config.
                    AlText.writeClipboard(tvQQ.getText().toString());
                    ActivityExt.toast(R.string.m4399_ope_copy_qq_success);
                }
            });

            TextView tvTel = parent.findViewById(R.id.m4399_ope_pay_status_contact_tel);
            tvTel.setText(Hotline.getText());
            tvTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Hotline.dial(activity);
                }
            });
        }

        @Override
        void inflate(AbsActivity activity, View parent, StatusListener listener) {
            super.inflate(activity, parent, listener);

            _Status(parent);
            _Order(parent);
            _Tips(parent);
            _Contact(activity, parent);
        }
    }

    /**
     * Plain success page. It shows the status and starts a VIP upgrade request, with no coupon or
     * activity sections.
     */
    private static class SuccessBasic extends StatusInflator {

        public SuccessBasic() {
            layoutId = R.layout.m4399_ope_pay_status_success_fragment_basic;
        }

        /**
         * Left empty so success pages add no tools entry.
         */
        @Override
        void addToolsLayout(final AbsActivity activity, Navigation table) {
        }

        @Override
        void inflate(AbsActivity activity, View parent, final StatusListener listener) {
            super.inflate(activity, parent, listener);

            new VipUpgradeProvider().request(activity);
            _Status(parent);
        }
    }

    /**
     * Row holder that AlAdapter is given by class for both coupon grids. setItems caches the row's
     * views, and useModel fills them for each coupon.
     */
    private static class PaySuccessCouponViewHolder extends AlViewHolder<PaySuccessModel.PaySuccessCouponModel> {

        private TextView tvIcon;
        private TextView tvMoney;
        private TextView tvMinRecharge;
        private TextView tvName;
        private TextView tvOperation;
        private TextView tvPeriod;
        private TextView tvRange;

        /**
         * Sets up the action button. The text comes from buttonEntity.name, and the button is
         * hidden when that is empty. When obtainStyle is true it uses white text on the obtain
         * background, otherwise orange text on the use background. The click behaviour depends on
         * buttonEntity.func.
         */
        private void button(PaySuccessModel.PaySuccessCouponModel couponModel) {
            String text = couponModel.buttonEntity.name;
            tvOperation.setText(text);
            tvOperation.setVisibility(
                TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

            boolean getEnable = couponModel.buttonEntity.obtainStyle;
            tvOperation.setTextColor(Res.getColor(
                getEnable ? R.color.m4399_ope_color_ffffff : R.color.m4399_ope_pay_orange_ffa92d));
            tvOperation.setBackgroundResource(getEnable ?
                R.drawable.m4399_ope_ripple_pay_success_coupon_obtain :
                R.drawable.m4399_ope_ripple_pay_success_coupon_use);

            tvOperation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // from becomes the goto field of the click report. Every switch branch assigns
                    // it before any break, which the final local requires.
                    final String from;

                    // "get_at_sdk" claims the coupon in place, "get_at_gamebox" opens the game box
                    // coupon page with a trace path, and "exit" presses back on the stored
                    // activity. Any other value only reports the click.
                    switch (couponModel.buttonEntity.func) {
                        case "get_at_sdk":
                            from = "sdk";
                            new PaySuccessProvider().obtain(couponModel.id, new AlListener<JSONModel>() {
                                @Override
                                public void onFinished(AlResult<JSONModel> response) {
                                    // Both the transport success and a response code of 200 are
                                    // required before the button switches to the use style.
                                    if (response.success() && response.code() == 200) {
                                        tvOperation.setText(R.string.m4399_ope_coupon_use);
                                        tvOperation.setTextColor(Res.getColor(R.color.m4399_ope_pay_orange_ffa92d));
                                        tvOperation.setBackgroundResource(R.drawable.m4399_ope_ripple_pay_success_coupon_use);
                                        couponModel.buttonEntity.resetStatus();
                                    }
                                    // The server message is toasted whether or not the claim
                                    // succeeded.
                                    ActivityExt.toast(response.message());
                                }
                            });
                            break;
                        case "get_at_gamebox":
                            from = "box";
                            // The weak reference may be cleared or the activity finishing. In that
                            // case nothing opens, but the break only leaves the switch, so the
                            // click is still reported.
                            AbsActivity boxActivity = activityRef.get();
                            if (!AlChecker.isActivityValid(boxActivity)) {
                                break;
                            }
                            new GameBoxAction().coupon(couponModel.id)
                                .fromPath(new FromPathBuilder()
                                    .append(Res.getString(R.string.m4399_ope_pay_success_complex_trace))
                                    .append(Res.getString(R.string.m4399_ope_coupon_use_trace)))
                                .start(boxActivity);
                            break;
                        case "exit":
                            from = "sdk";
                            AbsActivity activity = activityRef.get();
                            if (!AlChecker.isActivityValid(activity)) {
                                break;
                            }
                            activity.onBackPressed();
                            break;
                        default:
                            from = "sdk";
                    }

                    // Runs after every branch, including those where no action was taken. The
                    // reported text is whatever tvOperation shows at this moment.
                    reportCouponClick(couponModel.id, String.valueOf(tvOperation.getText()), from);
                }
            });
        }

        /**
         * Looks up each view once per row so useModel can fill the fields directly.
         */
        @Override
        protected void setItems(View convertView) {
            tvIcon = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon);
            tvMoney = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_money);
            tvMinRecharge = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_min_recharge);
            tvName = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_name);
            tvOperation = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_operation);
            tvPeriod = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_period);
            tvRange = convertView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_range);
        }

        @Override
        protected void useModel(int position, final PaySuccessModel.PaySuccessCouponModel couponModel) {
            // iconType 0 hides the badge and 1 uses the exclusive background. Any other value uses
            // the VIP background.
            int type = couponModel.iconType;
            tvIcon.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
            tvIcon.setText(couponModel.iconTitle);
            tvIcon.setBackgroundResource(type == 1 ?
                R.drawable.m4399_ope_coupon_shape_icon_available_exclusive :
                R.drawable.m4399_ope_coupon_shape_icon_available_vip);

            tvMoney.setText(couponModel.quota);
            final String condition = couponModel.minRecharge;
            // A minimum of "0" shows the no-threshold text, and any other non-empty value is
            // formatted into the condition string. An empty value leaves tvMinRecharge as it was.
            if (!TextUtils.isEmpty(condition)) {
                tvMinRecharge.setText("0".equals(condition) ?
                    Res.getString(R.string.m4399_ope_pay_retain_coupon_no_threshold) :
                    Res.getString(R.string.m4399_ope_message_pay_success_condition, condition));
            }

            String name = couponModel.name;
            // An empty name uses INVISIBLE, keeping the row height, while period and range below
            // use GONE and give up their space.
            if (TextUtils.isEmpty(name)) {
                tvName.setVisibility(View.INVISIBLE);
            } else {
                tvName.setVisibility(View.VISIBLE);
                tvName.setText(Html.fromHtml(name));
            }

            button(couponModel);

            // name is reused for the expiry time and later the game limits, so each block reads
            // its own field just before checking it.
            name = couponModel.expireTime;
            if (TextUtils.isEmpty(name)) {
                tvPeriod.setVisibility(View.GONE);
            } else {
                tvPeriod.setVisibility(View.VISIBLE);
                tvPeriod.setText(Res.getString(R.string.m4399_ope_message_coupon_period, name));
            }

            name = couponModel.limitGames;
            if (TextUtils.isEmpty(name)) {
                tvRange.setVisibility(View.GONE);
            } else {
                tvRange.setVisibility(View.VISIBLE);
                tvRange.setText(Res.getString(R.string.m4399_ope_message_coupon_range, name));
            }
        }
    }

    /**
     * Success page with recommendations. super.inflate runs SuccessBasic's steps first, then this
     * class fills the coupon section, the VIP info and the activity banner.
     */
    private static class SuccessComplex extends SuccessBasic {

        public SuccessComplex() {
            // The SuccessBasic constructor runs first, so assigning here replaces the basic layout
            // with the complex one.
            layoutId = R.layout.m4399_ope_pay_status_success_fragment_complex;
        }

        /**
         * The single game-box coupon card. It shows only when both coupon lists are empty and a
         * button text exists, and is hidden otherwise. It shares the title row with completed, and
         * because _Coupon calls it afterwards, its title replaces the completed title when the
         * card shows. A click opens the game box with an empty coupon id and the trace path.
         */
        private void box(final AbsActivity activity, View root, LinearLayout llTitle, PaySuccessModel paySuccessbean, TextView tvTitle) {
            RelativeLayout rlObtainBox = root.findViewById(R.id.m4399_ope_pay_success_coupon_rl_obtain);
            if (0 < paySuccessbean.paySuccessCompletedCouponList.size() ||
                0 < paySuccessbean.paySuccessIncompleteCouponList.size()) {
                rlObtainBox.setVisibility(View.GONE);
                return;
            }
            PaySuccessModel.PaySuccessBoxCouponObtain couponGetModel = paySuccessbean.paySuccessBoxCouponObtain;
            if (TextUtils.isEmpty(couponGetModel.buttonText)) {
                rlObtainBox.setVisibility(View.GONE);
                return;
            }
            tvTitle.setText(Html.fromHtml(couponGetModel.title));
            llTitle.setVisibility(TextUtils.isEmpty(couponGetModel.title) ? View.GONE : View.VISIBLE);
            TextView tvMoney = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_money);
            TextView tvMinRecharge = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_min_recharge);
            TextView tvObtain = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_obtain);
            tvMoney.setText(couponGetModel.quota);
            String condition = couponGetModel.minRecharge;
            if (!TextUtils.isEmpty(condition)) {
                tvMinRecharge.setText("0".equals(condition) ?
                    Res.getString(R.string.m4399_ope_pay_retain_coupon_no_threshold) :
                    Res.getString(R.string.m4399_ope_message_pay_success_condition, condition));
            }
            tvObtain.setText(couponGetModel.buttonText);

            rlObtainBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GameBoxAction().fromPath(new FromPathBuilder()
                        .append(Res.getString(R.string.m4399_ope_pay_success_complex_trace))
                        .append(Res.getString(R.string.m4399_ope_coupon_use_trace))).coupon("").start(activity);
                }
            });
        }

        /**
         * Grid of coupons already obtained. The grid is shown only when the list is non-empty. Its
         * top padding is 12dp when the title is non-empty, and its bottom padding is 16dp when
         * incomplete coupons follow. For example, a title with two incomplete coupons gives 12dp
         * top and 16dp bottom.
         */
        private void completed(View root, PaySuccessModel paySuccessbean, LinearLayout llTitle, TextView tvTitle) {
            tvTitle.setText(Html.fromHtml(paySuccessbean.paySuccessCompletedCouponTitle));
            llTitle.setVisibility(TextUtils.isEmpty(paySuccessbean.paySuccessCompletedCouponTitle)
                ? View.GONE : View.VISIBLE);

            GridView gvObtained = root.findViewById(R.id.m4399_ope_pay_success_coupon_gv_obtained);
            gvObtained.setAdapter(new AlAdapter<>(gvObtained,
                paySuccessbean.paySuccessCompletedCouponList,
                PaySuccessCouponViewHolder.class,
                R.layout.m4399_ope_pay_status_success_coupon_item));
            gvObtained.setVisibility(0 < paySuccessbean.paySuccessCompletedCouponList.size() ?
                View.VISIBLE : View.GONE);
            gvObtained.setPadding(0, TextUtils.isEmpty(paySuccessbean.paySuccessCompletedCouponTitle) ?
                0 : Res.dip2px(12), 0, 0 < paySuccessbean.paySuccessIncompleteCouponList.size() ?
                Res.dip2px(16) : 0);
        }

        /**
         * Grid of coupons still to earn. The left padding is 20dp when the progress column is
         * visible, and the top padding is 12dp when the title view is visible. The left padding
         * depends on llProgress visibility at call time, so moving progress() before this call in
         * _Coupon changes it.
         */
        private void incomplete(View root, LinearLayout llProgress, LinearLayout llTitle, PaySuccessModel couponModel) {
            TextView tvTitlePay = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_title_continue);
            tvTitlePay.setText(Html.fromHtml(couponModel.paySuccessIncompleteCouponTitle));
            llTitle.setVisibility(TextUtils.isEmpty(couponModel.paySuccessIncompleteCouponTitle)
                ? View.GONE : View.VISIBLE);

            GridView gvContinue = root.findViewById(R.id.m4399_ope_pay_success_coupon_gv_continue);
            AlAdapter<PaySuccessModel.PaySuccessCouponModel> adapter = new AlAdapter<>(gvContinue,
                couponModel.paySuccessIncompleteCouponList,
                PaySuccessCouponViewHolder.class,
                R.layout.m4399_ope_pay_status_success_coupon_item);
            gvContinue.setPadding(llProgress.getVisibility() == View.VISIBLE
                    ? Res.dip2px(20) : 0,
                tvTitlePay.getVisibility() == View.VISIBLE
                    ? Res.dip2px(12) : 0, 0, 0);
            gvContinue.setAdapter(adapter);
            gvContinue.setVisibility(couponModel.paySuccessIncompleteCouponList.size() > 0 ?
                View.VISIBLE : View.GONE);
        }

        /**
         * The progress column shows only when both lists are non-empty. The margin is set in a
         * posted runnable so it uses the measured height of the continue title row, which is not
         * known until after layout. At density 2, a 80px row gives a bottom margin of 80 − 28 =
         * 52px.
         */
        private void progress(PaySuccessModel couponModel, final LinearLayout llProgress, final LinearLayout llContinueTitleContainer) {
            llProgress.setVisibility(
                0 == couponModel.paySuccessCompletedCouponList.size()
                    || 0 == couponModel.paySuccessIncompleteCouponList.size()
                    ? View.GONE : View.VISIBLE);
            final LinearLayout.LayoutParams progressLayoutParams = (LinearLayout.LayoutParams) llProgress.getLayoutParams();
            llContinueTitleContainer.post(new Runnable() {
                @Override
                public void run() {
                    progressLayoutParams.setMargins(0, Res.dip2px(6), Res.dip2px(12),
                        llContinueTitleContainer.getMeasuredHeight() - Res.dip2px(14));
                    llProgress.requestLayout();
                }
            });
        }

        /**
         * Stores activityRef before the grids create their row holders, since coupon clicks read
         * it. llContinueTitleContainer is looked up by the obtained-title id and serves completed
         * and box. llTitle holds the continue-title row and serves incomplete and progress. The
         * whole section is then shown or hidden by couponContainerVisible.
         */
        private void _Coupon(AbsActivity activity, View parent) {
            PaySuccessModel couponModel = api.paySuccessProvider().provide();

            final TextView tvBoxTitle = parent.findViewById(R.id.m4399_ope_pay_success_coupon_tv_title_obtained);
            LinearLayout llProgress = parent.findViewById(R.id.m4399_ope_pay_success_coupon_ll_progress);
            LinearLayout llContinueTitleContainer = parent.findViewById(R.id.m4399_ope_pay_success_coupon_ll_obtained_title_container);
            final LinearLayout llTitle = parent.findViewById(R.id.m4399_ope_pay_success_coupon_ll_continue_title_container);

            activityRef = new WeakReference<>(activity);

            completed(parent, couponModel, llContinueTitleContainer, tvBoxTitle);
            incomplete(parent, llProgress, llTitle, couponModel);
            progress(couponModel, llProgress, llTitle);
            box(activity, parent, llContinueTitleContainer, couponModel, tvBoxTitle);
            parent.findViewById(R.id.m4399_ope_pay_success_coupon_ll_parent).setVisibility(
                couponModel.couponContainerVisible() ? View.VISIBLE : View.GONE);
        }

        private void _Vip(View parent) {
            // The cast requires the root view to be a ViewGroup.
            new PayInfoInflator().inflateVipSuccess((ViewGroup) parent);
        }

        /**
         * Returns at once when the activity model is empty, leaving the section as the layout
         * defines it. Otherwise it shows the section and sets the HTML title. A tap parses
         * bean.enter into a protocol, runs it, and reports event 111. The image is loaded from
         * bean.url with rounded corners, 4dp in compact mode and 8dp otherwise.
         */
        private void _Activities(final AbsActivity activity, View root) {
            final PaySuccessModel.PaySuccessActivitiesModel bean = api.paySuccessProvider()
                .provide().paySuccessActivitiesModel;
            if (bean.empty) {
                return;
            }

            LinearLayout llParent = root.findViewById(R.id.m4399_ope_pay_recommend_activities_ll);
            llParent.setVisibility(View.VISIBLE);
            RadioButton tvTitle = root.findViewById(R.id.m4399_ope_pay_recommend_activities_title);
            tvTitle.setText(Html.fromHtml(bean.title));
            final NetworkImageView ivActivities = root.findViewById(R.id.m4399_ope_pay_recommend_activities_iv);
            ivActivities.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OperateActionImpl.ProtocolSupportModel protocol = new OperateActionImpl.ProtocolSupportModel();
                    protocol.parse(bean.enter);
                    OperateActionImpl.use(activity, protocol);
                    EventReport.reportOnce(111);
                }
            });
            NetworkImageLoader.defaultLoader()
                .url(bean.url)
                .transformer(new NetworkImageLoader.Transformer() {
                    @Override
                    public Drawable transform(BitmapDrawable origin) {
                        final Bitmap bitmap = origin.getBitmap();

                        RoundedBitmapDrawable rbd;
                        rbd = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                        rbd.setCornerRadius(Res.dip2px(OperateUtils.isCompact() ? 4f : 8f));
                        rbd.setAntiAlias(true);
                        rbd.setDither(true);

                        return rbd;
                    }
                })
                .into(ivActivities);
        }

        @Override
        void inflate(AbsActivity activity, View root, StatusListener listener) {
            super.inflate(activity, root, listener);

            new VipUpgradeProvider().request(activity);

            _Coupon(activity, root);
            _Vip(root);
            _Activities(activity, root);
        }
    }

    /**
     * Placeholder success page shown while full success data loads. It does not call the parent
     * inflate and sets up navigation itself. It then starts the VIP request, spins a progress
     * circle, and requests success data.
     */
    private static class SuccessSketch extends StatusInflator {

        public SuccessSketch() {
            layoutId = R.layout.m4399_ope_pay_status_success_fragment_sketch;
        }

        @Override
        void addToolsLayout(AbsActivity activity, Navigation table) {
        }

        @Override
        void inflate(AbsActivity activity, View parent, final StatusListener listener) {
            _Navigation(activity, parent);

            new VipUpgradeProvider().request(activity);

            ImageView ivProgress = parent.findViewById(R.id.m4399_progress_circle);
            CircleProgressController.apply(ivProgress,
                Res.getColor(R.color.m4399_color_progress), 0);

            // onStatusChanged is called whatever the result code, so the listener always moves on
            // from this placeholder once the request returns.
            new UiDataFactory.Success().provide(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    listener.onStatusChanged();
                }
            });
        }
    }
}
