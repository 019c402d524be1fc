/*
 * Builds and refreshes the main pay screen for a recharge order: the navigation bar, the payment
 * channel list, VIP info, order amounts, the coupon chooser row and the coupon tip bar. inflate
 * stores the caller's flags and listeners, fills the channel list, then calls onOrderChanged,
 * which redraws every order-dependent section from the current order(). Channel clicks, coupon
 * selector results and coupon refreshes all end in onOrderChanged. The fields expanded,
 * couponSelectChanged and onCouponTipShowing are shared across callbacks, and once
 * couponSelectChanged is true the automatic best-coupon choice and its notice stop. The tip bar is
 * one view that shows either the "more coupons" tip or the auto-selected notice, whichever was
 * drawn last.
 */
package cn.m4399.operate.recharge.channel.layout;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.ChannelListener;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.payinfo.PayInfoInflator;
import cn.m4399.operate.recharge.payinfo.PayInfoModel;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsActivity;

public class MainInflator extends ChannelInflator {
    /**
     * Whether the folded channel ranks are on screen; reported to the ChannelListener on each
     * channel change and set to true once the expander appends the folded ranks.
     */
    private boolean expanded;
    /**
     * True while the tip bar shows the "more coupons" tip (set in couponTip, cleared in
     * onSelectedBestCoupon); a manual coupon pick hides the bar only when this is false.
     */
    private boolean onCouponTipShowing;

    /**
     * True once a coupon was picked by hand, here or as passed in by the caller; while true,
     * refreshes neither deduce a coupon nor show the auto-selected notice.
     */
    private boolean couponSelectChanged;
    private CouponSelectChangedListener couponSelectChangedListener;
    /**
     * Kept from the last coupon row click so a channel switch can dismiss a selector that is still
     * showing.
     */
    private CouponSelectorDialog couponSelectorDialog;

    /**
     * Draws the whole screen once. Card channels return before any tip bar work. Otherwise the
     * auto-selected notice is drawn first (unless the coupon was picked by hand) and couponTip
     * then overwrites the same bar when pay info has a coupon tip, so the tip wins.
     */
    @Override
    public void inflate(AbsActivity activity, View root,
                        boolean expanded,
                        boolean couponSelectChanged,
                        ChannelListener channelListener,
                        CouponSelectChangedListener couponSelectChangedListener) {
        this.expanded = expanded;
        this.couponSelectChanged = couponSelectChanged;
        this.couponSelectChangedListener = couponSelectChangedListener;

        _Navigation(activity, root)
                .title(R.string.m4399_ope_pay_action_4399)
                .toolsLayout(R.layout.m4399_ope_pay_faq_entry_short,
                        view -> FaqFragment.show(activity));

        _Channel(activity, root, channelListener);
        onOrderChanged(activity, root);

        // Card channels have no coupons (_Coupon marks the row unavailable), so the tip bar is
        // left untouched.
        if (order().channel().isCard()) {
            return;
        }

        if (!couponSelectChanged) {
            onSelectedBestCoupon(root);
        }

        if (ApiRecharge.singleton().payInfo().hasCouponTip()) {
            couponTip(activity, root);
        }
    }

    /**
     * Fills the channel ListView from a ChannelRankVector built around the current channel id,
     * showing the folded ranks too when expanded is already true.
     */
    private void _Channel(Activity activity, View root, ChannelListener listener) {
        ChannelRankVector rankVector = new ChannelRankVector(order().channelId());
        // unfolded channels.
        ListView rankList = root.findViewById(R.id.m4399_ope_pay_channel_list);
        AlAdapter<ChannelRank> adapter = new AlAdapter(rankList, rankVector.exposed(expanded),
                ChannelRankViewHolder.class, R.layout.m4399_ope_pay_channel_item);
        rankList.setAdapter(adapter);

        rankList.setOnItemClickListener((parent, view, position, id) -> {
            ChannelRank rank = adapter.getItem(position);

            // Clicking the rank that already holds the current channel does nothing, avoiding a
            // needless notify and redraw.
            if (rank.contains(order().channelId())) {
                return;
            }

            adapter.setItemChecked(position);
            onChannelChanged(activity, root, rank.id(), listener);

            // After the channel changed, a selector opened earlier is dismissed so it does not act
            // on the old order state.
            if (couponSelectorDialog != null && couponSelectorDialog.isShowing()) {
                couponSelectorDialog.dismiss();
            }
        });

        // The adapter marks an item as default by its defaultOne flag and enables items by
        // ChannelRank::supported.
        adapter.setDefaultItem(rank -> rank.defaultOne);
        adapter.setEnablePrediction(ChannelRank::supported);

        // folded button, view all channels.
        TextView expander = root.findViewById(R.id.m4399_ope_pay_channel_expander);
        // The expander is hidden when everything is already shown or nothing is folded; the bottom
        // padding matches what a click on the expander would leave, so both paths look the same.
        if (expanded || rankVector.folded.isEmpty()) {
            expander.setVisibility(View.GONE);
            rankList.setPadding(0, 0, 0, Res.dip2px(6));
        } else {
            // One click appends the folded ranks and hides the expander, so the ranks can be
            // appended only once; the new expanded value is then sent with later channel changes.
            setAction(root, R.id.m4399_ope_pay_channel_expander, v -> {
                v.setVisibility(View.GONE);
                rankList.setPadding(0, 0, 0, Res.dip2px(6));
                adapter.append(rankVector.folded);
                expanded = true;
            });
        }
    }

    private void _Vip(View root) {
        PayInfoModel.VipModel vip = ApiRecharge.singleton().payInfo().provideVip();
        new PayInfoInflator().inflateVipMain((ViewGroup) root, vip);
    }

    /**
     * Shows the price block from the current order: discount = origin money - payable. For example
     * origin 100 and payable 90 give discount 10, shown as a struck-through 100 and a discount
     * label of 10; origin 100 and payable 100 give 0, which hides the discount views and enlarges
     * the payable text.
     */
    private void _Payable(View root) {
        OrderModel order = order();

        int origin = order.origin.money();
        int discount = origin - order.payable();
        if (discount > 0) {
            TextView originView = root.findViewById(R.id.m4399_ope_pay_order_origin);
            originView.setText(Res.getString(R.string.m4399_ope_pay_order_payable_short, origin));
            // strike-through.
            Paint paint = originView.getPaint();
            // setFlags replaces the whole flag set, so the paint ends with strike-through plus
            // anti-alias.
            paint.setFlags(paint.STRIKE_THRU_TEXT_FLAG);
            paint.setFlags(paint.STRIKE_THRU_TEXT_FLAG | paint.ANTI_ALIAS_FLAG);

            TextView discountView = root.findViewById(R.id.m4399_ope_pay_order_discount);
            discountView.setText(Res.getString(R.string.m4399_ope_pay_order_discount_short, discount));
        }
        // When discount is 0 the origin and discount texts are not rewritten, but their container
        // is hidden, so stale text is never seen.
        root.findViewById(R.id.m4399_ope_pay_order_money_container).
                setVisibility(discount > 0 ? View.VISIBLE : View.GONE);

        TextView payableView = root.findViewById(R.id.m4399_ope_pay_order_payable_confirm);
        payableView.setText(String.valueOf(order.payable()));

        TextView discountConfirmView = root.findViewById(R.id.m4399_ope_pay_order_discount_confirm);
        if (discount > 0) {
            discountConfirmView.setVisibility(View.VISIBLE);
            discountConfirmView.setText(Res.getString(R.string.m4399_ope_pay_order_discount_short, discount));
        } else {
            discountConfirmView.setVisibility(View.GONE);
            payableView.setTextSize(24);
        }
    }

    /**
     * Picks one coupon row state in priority order: test mode, card channel, no coupons at all, a
     * selected coupon, otherwise a count of usable coupons. Test mode returns before the click
     * listener is set; the card case still sets it, but the row is disabled by couponAvailable.
     */
    private void _Coupon(Activity activity, View root) {
        OrderModel order = order();
        if (ApiRecharge.singleton().isBzTestMode()) {
            int stringId = R.string.m4399_ope_pay_coupon_disabled_bz_mode;
            String reason = Res.getString(stringId);
            couponAvailable(STATE.UNAVAILABLE, null, root, reason);
            return;
        } else if (order.channel().isCard()) {
            int stringId = R.string.m4399_ope_pay_coupon_money_unavailable;
            String reason = Res.getString(stringId);
            couponAvailable(STATE.UNAVAILABLE, null, root, reason);
        } else if (!coupons().notEmpty()) {
            int stringId = R.string.m4399_ope_pay_coupon_none_available;
            String desc = Res.getString(stringId);
            couponAvailable(STATE.NONE_COUPON, null, root, desc);
        } else if (order.hasCoupon()) {
            CouponEntity coupon = order.coupon();
            // A coupon with a non-empty iconTitle gets the VIP state, which shows that title as an
            // icon.
            int state = TextUtils.isEmpty(coupon.iconTitle) ? STATE.AVAILABLE :
                    STATE.AVAILABLE_VIP;
            int stringId = R.string.m4399_ope_pay_coupon_selected;
            String desc = Res.getString(stringId, coupon.quota);
            couponAvailable(state, coupon, root, desc);
        } else {
            // Coupons exist but none is selected; for example 3 usable ones give NONE_SELECTED
            // with the count 3 in the label, while 0 usable gives NONE_COUPON with the "none
            // available" text.
            int size = useAbleList().size();
            boolean hasAvailable = size > 0;
            int state = hasAvailable ? STATE.NONE_SELECTED : STATE.NONE_COUPON;
            String desc;
            if (hasAvailable) {
                int stringId = R.string.m4399_ope_pay_coupon_available_fmt;
                desc = Res.getString(stringId, size);
            } else {
                int stringId = R.string.m4399_ope_pay_coupon_none_available;
                desc = Res.getString(stringId);
            }
            couponAvailable(state, null, root, desc);
        }

        root.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container)
                .setOnClickListener(newCouponAction(activity, root));
    }

    /**
     * Applies one STATE to the coupon row: label text, text color and background, arrow and icon.
     * Only UNAVAILABLE disables the row and hides the arrow, and coupon is read only for
     * AVAILABLE_VIP, so other callers pass null.
     */
    private void couponAvailable(int state, CouponEntity coupon,
                                 View root, String label) {
        View container = root.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container);
        TextView iconHint = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon);
        TextView desc = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_desc);
        TextView rightArrow = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_arrow);
        desc.setText(label);

        switch (state) {
            case STATE.AVAILABLE_VIP:
                container.setEnabled(true);
                int colorId = R.color.m4399_ope_color_ffa92d;
                desc.setTextColor(Res.getColor(colorId));
                desc.setBackground(null);
                rightArrow.setVisibility(View.VISIBLE);
                iconHint.setVisibility(View.VISIBLE);
                iconHint.setText(coupon.iconTitle);
                // iconType 1 selects the plain icon shape; every other value selects the VIP
                // shape.
                int resId = coupon.iconType == 1 ?
                        R.drawable.m4399_ope_pay_coupon_shape_icon :
                        R.drawable.m4399_ope_pay_coupon_shape_icon_vip;
                iconHint.setBackgroundResource(resId);
                break;
            case STATE.AVAILABLE:
                container.setEnabled(true);
                int etc = R.color.m4399_ope_color_ffa92d;
                desc.setTextColor(Res.getColor(etc));
                desc.setBackground(null);
                rightArrow.setVisibility(View.VISIBLE);
                iconHint.setVisibility(View.GONE);
                break;
            case STATE.NONE_SELECTED:
                container.setEnabled(true);
                desc.setTextColor(Res.getColor(R.color.m4399_ope_color_ffffff));
                desc.setBackgroundResource(R.drawable.m4399_ope_pay_coupon_tip_shape_icon);
                rightArrow.setVisibility(View.VISIBLE);
                iconHint.setVisibility(View.GONE);
                break;
            case STATE.NONE_COUPON:
                container.setEnabled(true);
                desc.setTextColor(Res.getColor(R.color.m4399_rec_color_disabled));
                desc.setBackground(null);
                rightArrow.setVisibility(View.VISIBLE);
                iconHint.setVisibility(View.GONE);
                break;
            case STATE.UNAVAILABLE:
                container.setEnabled(false);
                desc.setTextColor(Res.getColor(R.color.m4399_rec_color_disabled));
                desc.setBackground(null);
                rightArrow.setVisibility(View.GONE);
                iconHint.setVisibility(View.GONE);
                break;
            // An unknown state changes only the label text.
            default:
                break;

        }
    }

    /**
     * Each click opens a new CouponSelectorDialog seeded with the order's current coupon id and
     * the current couponSelectChanged flag.
     */
    private View.OnClickListener newCouponAction(final Activity activity, final View root) {
        return v -> {
            OrderModel order = order();
            if (null == order) {
                return;
            }
            EventReport.reportOnce(51);
            String couponId = order.couponId();
            couponSelectorDialog = new CouponSelectorDialog(activity, couponId,
                    couponSelectChanged, new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> result) {
                    String selectedId = result.data();
                    // Choosing the coupon that was already selected changes nothing.
                    if (TextUtils.equals(selectedId, couponId)) {
                        return;
                    }
                    EventReport.reportOnce(53);

                    // Applies the choice, blocks later automatic choices, tells the caller it was
                    // a manual change (false), and redraws the order sections.
                    order.coupon(selectedId);
                    couponSelectChanged = true;
                    couponSelectChangedListener.onChanged(false, selectedId);
                    onOrderChanged(activity, root);

                    // The auto-selected notice no longer applies after a manual pick, so it is
                    // hidden; a showing "more coupons" tip is kept.
                    if (!onCouponTipShowing) {
                        setSelectedBestCouponVisibility(root, View.GONE);
                    }
                }
            }, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // The second listener runs when the set of obtainable coupons changed, and
                    // reloads coupons and the tip bar.
                    onCouponObtainChange(activity, root);
                }
            });
            couponSelectorDialog.show();
        };
    }

    /**
     * Notifies the caller first, then redraws for the new channel. Card channels hide the tip bar;
     * otherwise the coupon tip takes precedence and the auto-selected notice is drawn only when
     * there is no tip and no manual pick.
     */
    private void onChannelChanged(Activity activity, View root, String channelId,
                                  ChannelListener listener) {
        // Notify user's channel choice.
        listener.onChanged(channelId, expanded);
        onOrderChanged(activity, root);

        if (order().channel().isCard()) {
            setSelectedBestCouponVisibility(root, View.GONE);
            return;
        }

        if (ApiRecharge.singleton().payInfo().hasCouponTip()) {
            couponTip(activity, root);
        } else if (!couponSelectChanged) {
            onSelectedBestCoupon(root);
        }
    }

    /**
     * Order of redraw: VIP info, order details, amounts, then the coupon row; each reads order()
     * again, so it reflects any coupon or channel just set.
     */
    private void onOrderChanged(Activity activity, View root) {
        _Vip(root);
        _Order(root);
        _Payable(root);
        _Coupon(activity, root);
    }

    /**
     * Shows the "more coupons" tip with the delayed coupon's quota; in test mode the bar is hidden
     * instead. Clicking it opens a CouponListDialog whose dismissal reloads coupons through
     * onCouponObtainChange.
     */
    private void couponTip(final Activity activity, final View root) {
        if (ApiRecharge.singleton().isBzTestMode()) {
            setSelectedBestCouponVisibility(root, View.GONE);
            return;
        }

        // Show the coupon tip bar
        LinearLayout bestCoupon = setSelectedBestCouponVisibility(root, View.VISIBLE);
        onCouponTipShowing = true;

        bestCoupon.setOnClickListener(v -> {
            CouponListDialog couponListDialog = new CouponListDialog(activity,
                    OperateProvider.get().config().coupon.moreEnterUrl, true,
                    ApiRecharge.singleton().payInfo().provideCoupon().delayed.id, false);
            couponListDialog.show();
            couponListDialog.setOnDismissListener(dialog -> onCouponObtainChange(activity, root));

            EventReport.reportOnce(107);
        });
        // Re-enabled here because onSelectedBestCoupon leaves the same bar disabled.
        bestCoupon.setEnabled(true);

        TextView couponTipDescTextView = root.findViewById(
                R.id.m4399_ope_pay_success_coupon_tv_tip);
        ImageView couponTipIcon = root.findViewById(R.id.m4399_ope_pay_success_coupon_iv_tip);

        int stringId = R.string.m4399_ope_coupon_more_receiver;
        couponTipDescTextView.setText(
                Res.getString(stringId, ApiRecharge.singleton().payInfo()
                        .provideCoupon().delayed.quota)
        );

        couponTipDescTextView.setTextColor(Res.getColor(R.color.m4399_ope_color_ff5b45));
        Drawable leftArrow = Res.getDrawable(R.drawable.m4399_ope_pay_finger_1);
        leftArrow.setBounds(0, 0, leftArrow.getMinimumWidth(),
                leftArrow.getMinimumHeight());
        couponTipDescTextView.setCompoundDrawables(leftArrow, null, null, null);

        couponTipIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Two chained requests for the order's origin money: first reload coupons, then, unless a
     * coupon was picked by hand, deduce the best coupon for the channel, apply it and tell the
     * caller it was automatic (true), and redraw. Second, reload pay info and redraw the tip bar
     * the same way onChannelChanged does.
     */
    private void onCouponObtainChange(final Activity activity, final View root) {
        final ApiRecharge singleton = ApiRecharge.singleton();
        if (order() == null || order().origin == null) {
            return;
        }
        // Captured once so both requests use the same amount even if the order changes in between.
        final int origin = order().origin.money();
        // Flush available coupons
        singleton.couponProvider().provide(origin, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                OrderModel order = order();
                if (null == order) {
                    return;
                }
                if (!couponSelectChanged) {
                    String couponId = ApiRecharge.singleton().deduceCoupon(order.channelId());
                    order.coupon(couponId);
                    couponSelectChangedListener.onChanged(true, couponId);
                }
                onOrderChanged(activity, root);
                // Flush coupon tip
                singleton.payInfo().provide(origin, new AlListener<PayInfoModel>() {
                    @Override
                    public void onFinished(AlResult<PayInfoModel> result) {
                        // The order can be gone or channel-less by the time pay info returns; then
                        // nothing is drawn.
                        if (order() == null || order().channel() == null) {
                            return;
                        }
                        if (!order().channel().isCard()) {
                            if (singleton.payInfo().hasCouponTip()) {
                                couponTip(activity, root);
                                return;
                            } else if (!couponSelectChanged) {
                                onSelectedBestCoupon(root);
                                return;
                            }
                        }
                        // Reached for card channels, or when there is no tip and the coupon was
                        // picked by hand, so the bar is hidden.
                        setSelectedBestCouponVisibility(root, View.GONE);
                    }
                });

            }
        });
    }

    /**
     * Shows the auto-selected notice only when the order holds a coupon; otherwise the bar is left
     * as it was.
     */
    private void onSelectedBestCoupon(View root) {
        if (!order().hasCoupon()) {
            return;
        }

        LinearLayout bestCoupon = setSelectedBestCouponVisibility(root, View.VISIBLE);

        TextView couponTipDescTextView = root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_tip);

        ImageView couponTipIcon = root.findViewById(R.id.m4399_ope_pay_success_coupon_iv_tip);

        int stringId = R.string.m4399_ope_coupon_auto_selected;
        couponTipDescTextView.setText(Res.getString(stringId));

        int colorId = R.color.m4399_ope_pay_orange_ffa92d;
        couponTipDescTextView.setTextColor(Res.getColor(colorId));

        Drawable leftArrow = Res.getDrawable(R.drawable.m4399_ope_pay_finger_2);
        leftArrow.setBounds(0, 0, leftArrow.getMinimumWidth(),
                leftArrow.getMinimumHeight());
        couponTipDescTextView.setCompoundDrawables(leftArrow, null, null, null);

        couponTipIcon.setVisibility(View.GONE);
        // The notice is informational, so the bar is disabled and the flag is cleared, which lets
        // a later manual pick hide it.
        bestCoupon.setEnabled(false);
        onCouponTipShowing = false;
    }

    /**
     * Sets the visibility of the coupon tip bar and returns it.
     *
     * @param root Pay main's view.
     * @param show see {@link View#getVisibility}.
     */
    private LinearLayout setSelectedBestCouponVisibility(View root, int show) {
        LinearLayout couponSelectLayout =
                root.findViewById(R.id.m4399_ope_pay_success_coupon_ll_tip);
        couponSelectLayout.setVisibility(show);
        return couponSelectLayout;
    }

    /**
     * Defines the states of the coupon chooser.
     */
    interface STATE {
        /**
         * A coupon with an icon title is selected, with the icon shown.
         */
        int AVAILABLE_VIP = 1;
        /**
         * A coupon without an icon title is selected, with no icon shown.
         */
        int AVAILABLE = 2;
        /**
         * Some coupons are available, but none is selected.
         */
        int NONE_SELECTED = 3;
        /**
         * The coupon chooser shows user has none coupon available.
         */
        int NONE_COUPON = 4;
        /**
         * The coupon chooser is disabled.
         */
        int UNAVAILABLE = 5;
    }
}
