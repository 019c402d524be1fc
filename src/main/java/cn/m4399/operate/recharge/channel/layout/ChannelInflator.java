/*
 * Base for the views shown for a pay channel. Subclasses implement inflate, and the helpers here
 * read the shared order, pay config, coupon lists and user from process-wide singletons instead of
 * holding state. It also offers a navigation bar wired to go back, a default order summary, and
 * click and text setters that tolerate missing views.
 */
package cn.m4399.operate.recharge.channel.layout;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.ChannelListener;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

import java.util.List;

public abstract class ChannelInflator {
    /**
     * Returns the Navigation so callers can chain more setup, such as the title; back delegates to
     * the activity's own back handling.
     */
    protected Navigation _Navigation(final AbsActivity activity, View root) {
        return new Navigation(root).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Default summary: the commodity text plus the payable amount as a plain integer string, so a
     * payable of 30 shows 30.
     */
    protected void _Order(View root) {
        OrderModel order = order();
        order.assign();
        int payable = order.payable();
        TextView tvCommodity = (TextView) root.findViewById(R.id.m4399_ope_pay_order_commodity);
        tvCommodity.setText(order.getCommodity().text());
        TextView tvPayable = (TextView) root.findViewById(R.id.m4399_ope_pay_order_payable);
        tvPayable.setText(String.valueOf(payable));
    }

    protected final PayConfig config() {
        return ApiRecharge.singleton().config();
    }

    protected final CouponProvider coupons() {
        return ApiRecharge.singleton().coupons();
    }

    public abstract void inflate(AbsActivity activity, View root, boolean configChanged, boolean safe,
                                 ChannelListener channelClick, CouponSelectChangedListener callback);

    protected final OrderModel order() {
        return ApiRecharge.singleton().order();
    }

    /**
     * A missing view is skipped without error; a found view is made clickable and focusable before
     * the listener is set.
     */
    protected final void setAction(View root, int id, View.OnClickListener callback) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(callback);
        }
    }

    /**
     * text is a string resource id; a missing view is ignored.
     */
    protected final void setText(View root, int id, int text) {
        TextView view = (TextView) root.findViewById(id);
        if (view != null) view.setText(text);
    }

    final protected List<CouponEntity> unUseAbleList() {
        return ApiRecharge.singleton().unUseAbleList();
    }

    final protected List<CouponEntity> useAbleList() {
        return ApiRecharge.singleton().useAbleList();
    }

    final protected UserModel user() {
        return OperateProvider.get().user();
    }
}
