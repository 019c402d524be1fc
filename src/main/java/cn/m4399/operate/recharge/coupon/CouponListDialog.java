package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

/**
 * The page listing coupons to claim, opened from the pay page. Its js bridge tells the page it
 * was opened from pay, and hands over the id of the coupon to point out.
 */
public class CouponListDialog extends CouponBaseDialog {
    private final String mCid;

    /**
     * setX only picks the theme: the translucent one when true.
     */
    public CouponListDialog(Activity activity, String url, boolean closeVisibility, String cid, boolean setX) {
        super(activity, url, 2, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_uc_vice_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(setX ? R.style.m4399_Operate_Pay_ViceDialog_Translucent_Theme : R.style.m4399_Operate_Pay_ViceDialog_Theme)
                .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog));
        mCid = cid;
        setCloseVisibility(closeVisibility);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        mWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), mWebView, this, mCid,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                    }
                }), "opeNativeApi");
        mWebView.setWebChromeClient(new ViceWebChromeClient(this, mWebView));
        CircleProgressController.apply((ImageView) findViewById(R.id.m4399_ope_id_iv_cpb),
                Res.getColor(R.color.m4399_ope_color_c6c6c6), 1);
    }
}
