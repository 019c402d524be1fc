/*
 * Maps a channel id and page level to a channel model that supplies a layout, an inflator, confirm
 * text and a confirm action. Direct channels pay at entry level. Card channels show a "next step"
 * entry page that opens a second ChannelFragment at Secondary level, and there the card model
 * starts the payment.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.layout.CardInflator;
import cn.m4399.operate.recharge.channel.layout.MainInflator;
import cn.m4399.operate.recharge.channel.model.ChannelModel;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class ChmodFactory {
    /**
     * Level values read by AbsPayFragment from KEY_FRAGMENT_LEVEL; Secondary is what EntryCard
     * passes to the card page.
     */
    public static final int Entry = 0;
    public static final int Secondary = 1;
    // Map for main channels
    private static final ChannelModelAlias sChmodEntry = new ChannelModelAlias()
            .chain("0", Entry.class)
            .chain("39", Entry.class)
            .chain("54", Entry.class)
            .chain("55", Entry.class)
            .chain("77", Entry.class)
            .chain("126", Entry.class)
            .chain("136", Entry.class)
            .chain("222", EntryCard.class)
            .chain("160", EntryCard.class);
    //Mapping for card transfers
    private static final ChannelModelAlias sChmodSecondary = new ChannelModelAlias()
            .chain("222", CardSecondary.class)
            .chain("160", CardSecondary.class);

    public ChannelModel newChmod(String chId, int level) {
        // Any level other than Entry uses the secondary map, which holds only the two card
        // channels.
        ChainedMap<String, Class<? extends ChannelModel>> map = level == Entry ?
                sChmodEntry : sChmodSecondary;
        // A channel id that is not in the chosen map gives a null class. The null check below and
        // AbsPayFragment.initModel's null test handle the case where no model results.
        ChannelModel model = Reflect.newInstance(map.opt(chId, null));
        if (model != null) {
            model.withId(chId);
        }

        return model;
    }

    /**
     * Overrides chain to return this subclass, so the chained initializers above can be assigned
     * to ChannelModelAlias fields.
     */
    private static class ChannelModelAlias
            extends ChainedMap<String, Class<? extends ChannelModel>> {
        @Override
        public ChannelModelAlias chain(String key, Class<? extends ChannelModel> value) {
            super.chain(key, value);
            return this;
        }
    }

    /**
     * Model for channels that pay straight from the entry page. Its constructor sets the defaults
     * that the card models partly override.
     */
    private static class Entry extends ChannelModel {
        public Entry() {
            layoutId = R.layout.m4399_ope_pay_channel_fragment;
            inflator = new MainInflator();
            confirmText = R.string.m4399_ope_pay_now;
            confirmAction = new ConfirmAction() {
                @Override
                public void execute(AbsActivity activity, OrderModel order,
                        AlListener<PayStatus> listener) {
                    Entry.this.startPay(activity, order, listener);
                }
            };
        }

        /**
         * Shared payment start that the card model's inflator also uses. It stops when the
         * recharge state is broken and otherwise hands off to the channel's pay implementation.
         */
        protected final void startPay(AbsActivity activity, OrderModel order,
                AlListener<PayStatus> listener) {
            if (ApiRecharge.singleton().abortIfBroken(activity)) {
                return;
            }

            payImpl().doPay(activity, order, listener);
        }
    }

    /**
     * Entry page for card channels: it keeps Entry's layout and inflator, but confirm moves to the
     * card page instead of paying.
     */
    private static class EntryCard extends Entry {
        public EntryCard() {
            confirmText = R.string.m4399_ope_pay_next_step;
            confirmAction = new ConfirmAction() {
                @Override
                public void execute(AbsActivity activity, OrderModel order,
                        AlListener<PayStatus> listener) {
                    // The new ChannelFragment reads Secondary from these arguments, so
                    // ChmodFactory gives it a CardSecondary model.
                    Bundle args = new Bundle();
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, Secondary);
                    AbsFragment card = AbsFragment.create(ChannelFragment.class, args);

                    if (card == null) {
                        ApiRecharge.singleton().onPageError(activity,
                                R.string.m4399_ope_pay_channel_create_error);
                    } else
                        activity.replaceFragment(card, true);
                }
            };
        }
    }

    /**
     * Card input page model using the card layout and inflator; payment starts once the inflator
     * reports the card as confirmed.
     */
    private static class CardSecondary extends Entry {
        public CardSecondary() {
            layoutId = R.layout.m4399_ope_pay_card_fragment;
            inflator = new CardInflator() {
                @Override
                public void onCardConfirmed(AbsActivity activity, OrderModel order,
                        AlListener<PayStatus> listener) {
                    CardSecondary.this.startPay(activity, order, listener);
                }
            };
            confirmText = R.string.m4399_ope_pay_confirm;
            // The same inflator object acts as the confirm action, so the button and the card form
            // share one handler.
            confirmAction = (CardInflator) inflator;
        }
    }
}
