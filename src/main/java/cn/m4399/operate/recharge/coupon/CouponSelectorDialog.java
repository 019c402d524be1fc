/*
 * Shows the coupon select page for the current order and returns the user's choice. The
 * constructor builds the url from ApiRecharge's current order and config, always shows the close
 * button, and installs a dismiss listener. In onViewCreated the page gets UserCenterJsInterface as
 * "opeNativeApi" and this dialog as "opeCouponApi". A pick arrives through selectCoupon, which
 * calls the selected listener and then dismisses the dialog, and the dismiss fires the obtain
 * listener.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

/**
 * The page to pick the coupon of the current order, opened on the pay config's coupon select url.
 * The page reports the pick through selectCoupon; the obtain listener runs whenever the dialog
 * closes, since coupons may have been claimed on the page.
 */
public class CouponSelectorDialog extends CouponBaseDialog {
    private final String mCouponId;
    private final AlListener<String> mSelectedListener;

    public CouponSelectorDialog(Activity activity, String couponId, boolean selectChanged,
                                AlListener<String> selectedListener,
                                final AlListener<Void> obtainListener) {
        // buildUrl is static because it must run before super(); ApiRecharge must already hold an
        // order and a config when the dialog is created.
        super(activity, buildUrl(couponId, selectChanged), 2, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_uc_vice_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(R.style.m4399_Operate_Pay_ViceDialog_Theme)
                .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog));
        mCouponId = couponId;
        mSelectedListener = selectedListener;
        setCloseVisibility(true);
        // Fires on every way of closing the dialog, whether back, close button or a selection, so
        // after selectCoupon the selected listener runs first and the obtain listener second.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Always reports OK; it tells the caller to reload, not that a coupon was claimed.
                obtainListener.onFinished(AlResult.OK);
            }
        });
    }

    /**
     * The page reads the order's money and channel, the coupon in use, and whether the user chose
     * that coupon, from the query.
     */
    private static String buildUrl(String couponId, boolean selectChanged) {
        OrderModel order = ApiRecharge.singleton().order();
        // With order money 30, a null couponId and selectChanged false, the query becomes
        // ?money=30&channel_id=<channel>&coupon_id=&selected=0; appendQueryParameter encodes each
        // value.
        return Uri.parse(ApiRecharge.singleton().config().couponSelectUrl).buildUpon()
                .appendQueryParameter("money", String.valueOf(order.origin.money()))
                .appendQueryParameter("channel_id", order.channelId())
                .appendQueryParameter("coupon_id", couponId == null ? "" : couponId)
                .appendQueryParameter("selected", selectChanged ? "1" : "0")
                .build().toString();
    }

    /**
     * An empty id means no coupon. The listener runs on the UI thread, then the dialog closes.
     */
    @JavascriptInterface
    public void selectCoupon(final String couponId) {
        // Android calls JavascriptInterface methods off the UI thread, so the listener and
        // dismiss() are moved onto it.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id is passed on as the page sent it, including an empty one.
                mSelectedListener.onFinished(new AlResult<>(AlResult.OK, couponId));
                dismiss();
            }
        });
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        mWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), mWebView, this, mCouponId,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                    }
                }), "opeNativeApi");
        // Registers the dialog itself, which is how the page reaches selectCoupon.
        mWebView.addJsInterface(this, "opeCouponApi");
        mWebView.setWebChromeClient(new ViceWebChromeClient(this, mWebView));
        CircleProgressController.apply((ImageView) findViewById(R.id.m4399_ope_id_iv_cpb),
                Res.getColor(R.color.m4399_ope_color_c6c6c6), 1);
    }
}
