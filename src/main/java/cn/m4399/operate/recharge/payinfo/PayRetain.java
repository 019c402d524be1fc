/*
 * Shows a two-button confirmation dialog whose content comes from the recharge singleton's VIP
 * model and current order, and reports the user's choice to the caller's listener. show() is the
 * entry point: it skips the dialog and reports OK at once when there is no model or its
 * interruptEmpty flag is set. Otherwise the body shows either the order's coupon or the VIP
 * content built by showVip. In the VIP case a link opens showRule, a second dialog that loads the
 * model's url in a web view with a native JS bridge and a chrome client that forwards load
 * progress to that dialog. Event ids are reported when the dialog builds its view and on each
 * button or link click.
 */
package cn.m4399.operate.recharge.payinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.coupon.CouponBaseDialog;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class PayRetain {

    /**
     * A null or empty url returns before any dialog is built, so the link tap then does nothing
     * beyond its event report. The dialog is cancelable, uses its own layout, theme and
     * transition, and receives vipUrl as the page it shows.
     */
    private void showRule(Activity activity, String vipUrl) {
        if (TextUtils.isEmpty(vipUrl)) {
            return;
        }
        // 展示特权说明
        new CouponBaseDialog(
                activity,
                vipUrl,
                2,
                new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_uc_vice_dialog)
                        .width(-1)
                        .cancelable(true)
                        .theme(R.style.m4399_Operate_Pay_ViceDialog_Theme)
                        .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog)
        ) {
            // super.onViewCreated() runs first, before the web view is configured. The page gets a
            // JS bridge named opeNativeApi, built with an empty string argument and a listener
            // that ignores its result. Load progress is routed through ViceWebChromeClient, and
            // the progress image gets its color.
            @Override
            protected void onViewCreated() {
                super.onViewCreated();

                setCloseVisibility(true);

                mWebView.addJsInterface(
                        new UserCenterJsInterface(
                                getOwnerActivity(), mWebView, this,
                                "",
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> result) {
                                    }
                                }
                        ), "opeNativeApi");

                mWebView.setWebChromeClient(new ViceWebChromeClient(this, mWebView));
                CircleProgressController.apply(
                        (ImageView) findViewById(R.id.m4399_ope_id_iv_cpb),
                        Res.getColor(R.color.m4399_ope_color_c6c6c6),
                        1
                );
            }

        }.show();
    }

    /**
     * Fills the container with either plain text or a VIP card. When vipContents is null it
     * inflates the plain content layout and sets vipModel.content. Otherwise it inflates the card
     * layout and lets PayInfoInflator populate it from vipContents, passing false for its flag.
     */
    private void showVip(LinearLayout container, PayInfoModel.VipModel vipModel) {
        // 未下发 vipContents 时，使用默认文案
        if (vipModel.vipContents == null) {
            View content = AlContext.inflate(R.layout.m4399_ope_pay_retain_dialog_content);
            container.addView(content);
            // 上边距上移
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, Res.dip2px(-4.0F), layoutParams.rightMargin, layoutParams.bottomMargin);

            TextView tv = content.findViewById(R.id.m4399_ope_pay_retain_content);
            tv.setText(vipModel.content);
        } else {
            View content = AlContext.inflate(R.layout.m4399_ope_pay_vip_card);
            container.addView(content);

            new PayInfoInflator().inflateVip((ViewGroup) content, vipModel.vipContents, false);
        }
    }

    /**
     * The listener gets OK immediately when there is nothing to show, OK from the negative button
     * and BAD from the positive one. Each button dismisses the dialog before notifying.
     */
    public void show(final Activity activity, final AlListener<Void> listener) {
        final PayInfoModel.VipModel model =
                ApiRecharge.singleton().payInfo().vipModel;

        // 不再提醒
        if (model == null || model.interruptEmpty) {
            listener.onFinished(AlResult.OK);
            return;
        }

        final OrderModel order = ApiRecharge.singleton().order();
        // Read once, so both button handlers, the body branch and the event ids all use the same
        // value.
        final boolean hasCoupon = order.hasCoupon();

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(model.title)
                .width(R.dimen.m4399_dialog_width_304)
                .negativeButton(model.leftBtnName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onFinished(AlResult.OK);
                        EventReport.reportOnce(hasCoupon ? 137 : 112);
                    }
                })
                .positiveButton(model.rightBtnName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onFinished(AlResult.BAD);
                        EventReport.reportOnce(hasCoupon ? 138 : 113);
                    }
                })
                .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent)
                .layout(R.layout.m4399_ope_pay_retain_dialog);

        new ActionDialog(activity, builder) {

            @Override
            protected void onViewCreated() {
                // In the coupon branch the title is replaced by a formatted string built from
                // coupon.quota, and PayInfoInflator fills the coupon card. Otherwise the VIP
                // content is added and the link row and arrow are made visible with linkName as
                // the text. Tapping the link opens showRule with model.url and reports 139.
                LinearLayout container = findViewById(R.id.m4399_ope_pay_retain_content_ll);
                if (hasCoupon) {
                    CouponEntity coupon = order.coupon();
                    // 使用优惠券
                    setText(R.id.m4399_id_tv_dialog_title,
                            AlText.htmlFormat(R.string.m4399_ope_pay_retain_coupon_title, coupon.quota));
                    View content = AlContext.inflate(R.layout.m4399_ope_pay_retain_coupon_content);
                    container.addView(content);
                    // 增加优惠卷
                    new PayInfoInflator().inflateCoupon((ViewGroup) content, coupon);
                } else {
                    showVip(container, model);
                    // 了解特权
                    setVisible(R.id.m4399_ope_pay_retain_know, true);
                    setVisible(R.id.m4399_ope_pay_retain_know_arrow, true);
                    setText(R.id.m4399_ope_pay_retain_know, model.linkName);
                    setAction(R.id.m4399_ope_pay_retain_know, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRule(activity, model.url);
                            EventReport.reportOnce(139);
                        }
                    });
                }

                // The shown-event id is reported after the content is built: 136 with a coupon,
                // 135 without.
                EventReport.reportOnce(hasCoupon ? 136 : 135);
            }
        }.show();
    }


    /**
     * Chrome client for the rule dialog's web view. It hands each progress value straight to
     * UserCenterNewHandler together with the dialog, and it does not call the superclass
     * implementation.
     */
    private static class ViceWebChromeClient extends AlWebView.BaseWebChromeClient {

        private final Dialog dialog;

        public ViceWebChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            UserCenterNewHandler.onProgressChanged(dialog, newProgress);
        }
    }
}
