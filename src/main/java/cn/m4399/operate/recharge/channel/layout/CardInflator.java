/*
 * Base for card payment pages: it fills the page with the order summary, a serial and code form
 * and a grid of money amounts, and sends the pay action through a warning dialog. Picking an
 * amount assigns it to the shared order and re-renders the summary. Editing either field clears
 * the confirmation flag, so execute asks again before handing the order, with both field values
 * attached as extras, to the subclass's onCardConfirmed.
 */
package cn.m4399.operate.recharge.channel.layout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.recharge.channel.ChannelListener;
import cn.m4399.operate.recharge.channel.model.ChannelModel;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;
import cn.m4399.operate.support.component.ExpandedGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class CardInflator extends ChannelInflator implements ChannelModel.ConfirmAction {
    private EditText edtSerial;
    private EditText edtCode;
    /**
     * True after the user accepts the warning dialog; any text change resets it, so the dialog
     * reappears for new card values.
     */
    private boolean mValueConfirmed;

    /**
     * Reads the field text at call time, so the extras hold what is typed when payment proceeds;
     * _CardForm must have run first or the fields are still null.
     */
    private OrderModel withCard() {
        OrderModel order = order();
        order.extra("kastr", this.edtSerial.getText());
        order.extra("kapwd", this.edtCode.getText());
        return order;
    }

    protected final void _CardForm(final View root) {
        final TextView tvConfirm = (TextView) root.findViewById(R.id.m4399_ope_pay_view_confirm_text);
        tvConfirm.setText(R.string.m4399_ope_pay_confirm);
        tvConfirm.setEnabled(false);
        // Kept as members because withCard reads both fields later, when the user pays.
        this.edtSerial = (EditText) root.findViewById(R.id.m4399_ope_pay_card_serial);
        this.edtCode = (EditText) root.findViewById(R.id.m4399_ope_pay_card_code);

        // Any edit invalidates a previous confirmation; confirm is enabled only when both fields are filled
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mValueConfirmed = false;
                tvConfirm.setEnabled(AlText.nonEmpty(edtSerial.getText(), edtCode.getText()));
            }
        };
        this.edtSerial.addTextChangedListener(watcher);
        this.edtCode.addTextChangedListener(watcher);
    }

    /**
     * Builds the list of selectable amounts. With excess allowed, channel amounts below the
     * order's money are dropped: money 30 and channel amounts 10, 30, 50, 100 give 30, 50, 100.
     * Otherwise only the order's own money is offered.
     */
    protected final void _HandyMoney(final View root) {
        Order origin = order().origin;
        List<Integer> handyMoney;
        if (origin.supportExcess()) {
            handyMoney = new ArrayList<>();
            for (Integer money : order().channel().handyMoney()) {
                if (money >= origin.money()) {
                    handyMoney.add(money);
                }
            }
        } else {
            handyMoney = new ArrayList<>();
            handyMoney.add(Integer.valueOf(origin.money()));
        }

        ExpandedGridView gridView = (ExpandedGridView) root.findViewById(R.id.m4399_ope_pay_card_money_grid);
        final AlAdapter adapter = new AlAdapter<>(gridView, handyMoney,
                MoneyViewHolder.class, R.layout.m4399_ope_pay_card_money_item);
        gridView.setAdapter(adapter);
        final List<Integer> list = handyMoney;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderModel order = order();
                Integer money = (Integer) list.get(position);
                // Tapping the amount that is already assigned does nothing, so there is no
                // redundant re-check or refresh.
                if (order.assign() == money) return;

                adapter.setItemChecked(position);
                order.assign(money);
                // Re-renders the order summary after the assignment changes.
                _Order(root);
            }
        });
        // Pre-checks the grid item equal to the order's current assignment.
        adapter.setDefaultItem(new Prediction<Integer>() {
            @Override
            public boolean test(Integer value) {
                return order().assign() == value;
            }
        });
    }

    /**
     * Unlike the base version, shows only the commodity text and not the payable amount.
     */
    @Override
    protected void _Order(View root) {
        OrderModel order = order();
        TextView tvCommodity = (TextView) root.findViewById(R.id.m4399_ope_pay_order_commodity);
        tvCommodity.setText(order.getCommodity().text());
    }

    /**
     * The order argument is not used; the card order comes from withCard, which builds on the
     * shared order.
     */
    @Override
    public void execute(final AbsActivity activity, final OrderModel order, final AlListener<PayStatus> callback) {
        if (mValueConfirmed) {
            onCardConfirmed(activity, withCard(), callback);
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(R.string.m4399_ope_warning)
                .width(R.dimen.m4399_dialog_width_304)
                .negativeButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(R.string.m4399_action_goon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before proceeding so that a later execute with unchanged fields
                        // skips the dialog.
                        mValueConfirmed = true;

                        dialog.dismiss();
                        onCardConfirmed(activity, withCard(), callback);
                    }
                }), R.string.m4399_ope_pay_card_confirm_message);
        dialog.show();
    }

    /**
     * _CardForm must run before any execute because withCard reads its fields; configChanged, safe
     * and both listeners are not used here.
     */
    @Override
    public void inflate(AbsActivity activity, View root, boolean configChanged, boolean safe,
                        ChannelListener channelClick, CouponSelectChangedListener callback) {
        _Navigation(activity, root).title(order().channel().shortName);
        _Order(root);
        _CardForm(root);
        _HandyMoney(root);
    }

    /**
     * Receives the shared order with serial and code extras attached; it is called either directly
     * or from the dialog's continue button.
     */
    protected abstract void onCardConfirmed(AbsActivity activity, OrderModel order, AlListener<PayStatus> callback);

    /**
     * Renders one amount cell as the number followed by the m4399_ope_yuan string, so 50 shows as
     * 50 and then that text.
     */
    static class MoneyViewHolder extends AlViewHolder<Integer> {
        TextView tvMoney;

        @Override
        protected void setItems(View root) {
            tvMoney = (TextView) root.findViewById(R.id.m4399_item_view_container);
        }

        @Override
        protected void useModel(int position, Integer model) {
            tvMoney.setText(model + Res.getString(R.string.m4399_ope_yuan));
        }
    }
}
