/*
 * Picks and draws the single status label shown beside a channel entry. Maintenance comes first.
 * For channels the order can use, cards get a coupon-inapplicable note and other channels get
 * their discount text. Unusable channels get a money or coupon inapplicability note. With no label
 * chosen, the saved channel gets a memo label and every other one is hidden.
 */
package cn.m4399.operate.recharge.channel.layout;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.PayPref;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.order.OrderModel;

class ChannelLabelInflator {
    /**
     * Each label helper clears the container first, so repeated inflate calls on the same
     * container leave only one label, and makes it visible again after any earlier hide.
     */
    private void _Discount(final FrameLayout container, String textOrValue) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);

        View content = View.inflate(container.getContext(), R.layout.m4399_ope_pay_channel_state_text_2, container);
        ((TextView) content.findViewById(R.id.m4399_ope_pay_channel_label_text)).setText(textOrValue);
    }

    private void _Memo(final FrameLayout container) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);

        View.inflate(container.getContext(), R.layout.m4399_ope_pay_channel_state_text_3, container);
    }

    private void _State(final FrameLayout container, int textId) {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);

        View content = View.inflate(container.getContext(), R.layout.m4399_ope_pay_channel_state_text_1, container);
        ((TextView) content.findViewById(R.id.m4399_ope_pay_channel_label_text)).setText(textId);
    }

    /**
     * Card channels never take coupons; other channels need at least one usable coupon in the
     * shared list.
     */
    private boolean supportCoupon(String channelId) {
        final ApiRecharge sdk = ApiRecharge.singleton();

        return !ChannelId.isCard(channelId) && sdk.useAbleList().size() > 0;
    }

    void inflate(FrameLayout container, ChannelRank rank) {
        String channelId = rank.id();
        boolean labelDraw = false;
        if (rank.inMtState) {
            _State(container, R.string.m4399_ope_pay_channel_state_maintained);
            labelDraw = true;
        } else {
            boolean supportCoupon = true;
            boolean isCard = ChannelId.isCard(channelId);
            if (rank.supported()) {
                if (isCard) {
                    _State(container, R.string.m4399_ope_pay_channel_state_coupon_inapplicable);
                    labelDraw = true;
                }
                if (!labelDraw && !TextUtils.isEmpty(rank.discount)) {
                    _Discount(container, rank.discount);
                    labelDraw = true;
                }
            } else {
                // Only computed on this branch; for supported channels it keeps its initial true
                // and is not read.
                supportCoupon = supportCoupon(channelId);

                OrderModel order = ApiRecharge.singleton().order();
                if (order == null || !order.supportChannel(channelId)) {
                    _State(container, R.string.m4399_ope_pay_channel_state_money_inapplicable);
                } else if (!supportCoupon) {
                    _State(container, R.string.m4399_ope_pay_channel_state_coupon_inapplicable);
                }
                // Marked as drawn even when neither state applies, so the memo or hide step below
                // is skipped for unusable channels.
                labelDraw = true;
            }
        }

        if (!labelDraw) {
            if (TextUtils.equals(PayPref.getChannelId(""), channelId)) {
                _Memo(container);
            } else {
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                container.setVisibility(View.INVISIBLE);
            }
        }
    }
}
