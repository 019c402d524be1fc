/*
 * Payment channel page: it inflates the channel model's layout, binds the confirm button to the
 * model's action, and switches channel and coupon state when the user changes them. Results from
 * the confirm action go to a PayStatusFragment. A result that arrives while the page is not
 * resumed is held until onResume. The back key at entry level may open a retention dialog before
 * the activity closes.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.layout.CouponSelectChangedListener;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.payinfo.PayRetain;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class ChannelFragment extends AbsPayFragment implements ChannelListener,
        CouponSelectChangedListener {
    /**
     * Holds a payment result that arrived while the page was not resumed; onResume shows it and
     * clears it.
     */
    AlResult<PayStatus> result;
    /**
     * Passed to the inflator on each inflate so a rebuilt view keeps its expanded or collapsed
     * state.
     */
    boolean expanded;
    //Judge whether the user chooses the change
    boolean couponSelectChanged;
    /**
     * Coupon id currently chosen for the order; it is filled from the order once, then kept across
     * channel switches.
     */
    private String currentSelectedId;

    private void showPayStatus(AlResult<PayStatus> result) {
        Bundle bundle = new Bundle();
        // The status page is asked to refresh when the channel gives no callbacks or the payment
        // succeeded.
        bundle.putBoolean("PayStatusFragment.KEY_NEED_REFRESH",
                ChannelId.noCallbacks(mOrder.channelId()) || result.success());
        AbsFragment payStatusFragment = AbsFragment.create(PayStatusFragment.class, bundle);
        replaceFragment(payStatusFragment, false);
    }

    /**
     * Rebinds the confirm button to the current mChmod, so it must run again whenever mChmod is
     * replaced.
     */
    protected void _Confirm() {
        setText(R.id.m4399_ope_pay_view_confirm_text, mChmod.confirmText());
        setAction(R.id.m4399_ope_pay_view_confirm_text, new View.OnClickListener() {
            // Holds the time of the last click, whether or not that click was accepted.
            long mLastClickTime;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Clicks within 2000 ms of the previous click are ignored, and each click resets
                // the timer. For example, clicks at 10000, 11500 and 13000 ms run only the first.
                if (now - mLastClickTime > 2000) {
                    AbsActivity activity = (AbsActivity) getActivity();
                    mChmod.confirmAction().execute(activity, mOrder,
                            new AlListener<PayStatus>() {
                                @Override
                                public void onFinished(final AlResult<PayStatus> result) {
                                    AlLog.v(
                                            "*************: %s, fragment resumed?",
                                            result, isResumed());
                                    // The fragment is replaced only while resumed; otherwise the
                                    // result is stored for onResume.
                                    if (isResumed()) {
                                        showPayStatus(result);
                                    } else
                                        ChannelFragment.this.result = result;
                                }
                            });
                    EventReport.reportOnce(114);
                }
                mLastClickTime = now;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Without a model there is nothing to inflate, so a page error is raised and 0 is returned
        // as the layout id.
        if (null == mChmod) {
            ApiRecharge.singleton().onPageError(getActivity(), R.string.m4399_error_broken_state);
            return 0;
        }

        return mChmod.layoutId();
    }

    @Override
    protected void initView() {
        AbsActivity activity = (AbsActivity) getActivity();
        mChmod.inflator().inflate(activity, mRootView, expanded, couponSelectChanged, this, this);

        // Only the first inflate takes the order's coupon, so a later re-inflate keeps the user's
        // choice.
        if (currentSelectedId == null)
            currentSelectedId = ApiRecharge.singleton().order().couponId();
        _Confirm();
        EventReport.reportOnce(101);
    }

    @Override
    public boolean onBackPressed() {
        int code = ApiRecharge.singleton().status().code;
        // Only an entry-level page intercepts back, and only while the shared status code is -1.
        // Returning true consumes the key, and the activity closes only if the retention dialog
        // reports success.
        if (level == 0 && code == -1) {
            new PayRetain().show(getActivity(), new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        ChannelFragment.this.finishActivity();
                    }
                }
            });

            return true;
        }

        return false;
    }

    @Override
    public void onChanged(String chId, boolean expanded) {
        OrderModel order = ApiRecharge.singleton().order();
        order.channelId(chId);
        // Unless the user has changed the coupon by hand, the best coupon for the new channel is
        // worked out again.
        if (!couponSelectChanged)
            currentSelectedId = ApiRecharge.singleton().deduceCoupon(order.channelId());
        // Card channels never carry a coupon, so the order's coupon is cleared for them.
        order.coupon(ChannelId.isCard(chId) ? null : currentSelectedId);
        this.expanded = expanded;
        // A channel switch always rebuilds the model at entry level and then rebinds the confirm
        // button. The view is not re-inflated here.
        mChmod = new ChmodFactory().newChmod(mOrder.channelId(), ChmodFactory.Entry);
        _Confirm();
    }

    @Override
    public void onChanged(boolean used, String couponId) {
        currentSelectedId = couponId;
        // Only a deselection marks a manual change, which stops later channel switches from
        // replacing the coupon.
        if (!used) couponSelectChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (result != null) {
            showPayStatus(result);
            result = null;
        }
    }
}
