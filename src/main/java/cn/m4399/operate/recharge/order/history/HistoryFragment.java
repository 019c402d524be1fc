/*
 * Shows the signed-in user's abnormal orders on a full-screen page. Each resume, and each tap on
 * the refresh icon, shows a progress dialog, asks OrderHistory to update every order, then toasts
 * the count and lists what queryAbnormalOrder returns, or a placeholder. RefreshController swaps
 * the refresh icon for a countdown text for a few seconds after each refresh. Order re-delivery is
 * paused through OrderDeliver while the view exists and resumed when it is destroyed.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment to display orders of the user.
 */
public class HistoryFragment extends AbsFullScreenFragment {
    /**
     * Created in initView once the root view exists, and used by every refresh to start the
     * cooldown.
     */
    RefreshController mRefreshController;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_pay_history_fragment;
    }

    @Override
    protected void initView() {
        // The refresh icon is the only tool item; it is hidden during the cooldown, so it cannot
        // start a new refresh until the countdown ends.
        final Navigation navi = new Navigation(mRootView);
        navi.title(R.string.m4399_ope_pay_history_title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActivityBackPressed();
                    }
                })
                .toolsLayout(R.layout.m4399_ope_pay_history_fragment_tools,
                        new Navigation.ToolItem(R.id.m4399_ope_pay_history_refresh_iv,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshOrder();
                                    }
                                }));

        // Pause re-deliver.
        OrderDeliver.clearQueue();

        // Built after the layout is inflated, since its constructor looks up the refresh views.
        mRefreshController = new RefreshController();

        // Report stat.
        EventReport.reportOnce(103);
    }

    /**
     * Pairs with clearQueue in initView, so re-delivery is paused from view creation until here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Enable re-deliver.
        OrderDeliver.feedQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and on every return to the page, so each resume re-queries and
        // restarts the cooldown.
        refreshOrder();
    }

    private void refreshOrder() {
        // Stays on screen until the update callback dismisses it.
        final ProgressDialog progress =
                ProgressDialog.show(getActivity(), R.string.m4399_ope_pay_history_refresh_process);

        // Hides the refresh icon and starts the countdown at once, before the query has finished.
        mRefreshController.activate(false);

        final OrderHistory history = ApiRecharge.singleton().history();
        // The list stays hidden until the result decides between list and placeholder.
        setInflatable(R.id.m4399_ope_pay_history_record_list, false);
        // Without an order history there is nothing to show, so the activity is closed.
        if (history == null) {
            finishActivity();
        } else {
            // Refresh orders' state.
            history.updateAllOrder(new OrderHistory.QueryListener() {
                @Override
                public void onFinished(int size) {
                    // size is the count passed by updateAllOrder: 0 gives the no-record text, 3 is
                    // formatted into the result string.
                    String desc = size == 0 ?
                            Res.getString(R.string.m4399_ope_pay_history_refresh_no_record) :
                            Res.getString(R.string.m4399_ope_pay_history_refresh_result_fmt, size);
                    ActivityExt.toast(desc);

                    // Read after the update has run, so the list reflects the refreshed states.
                    final OrderDbModel[] allAbnormal = history.queryAbnormalOrder();

                    if (allAbnormal.length == 0) {
                        onNoHistory();
                    } else {
                        showHistoryList(allAbnormal);
                    }
                    progress.dismiss();
                }
            });
        }
    }

    private void onNoHistory() {
        setInflatable(R.id.m4399_ope_pay_history_record_list, false);
        setInflatable(R.id.m4399_ope_pay_history_placeholder, true);
        setInflatable(R.id.m4399_ope_pay_history_refresh_indicator, false);
    }

    private void showHistoryList(final OrderDbModel[] hist) {
        int type = R.id.m4399_ope_pay_history_record_list;
        setInflatable(type, true);
        setInflatable(R.id.m4399_ope_pay_history_placeholder, false);
        // The refresh indicator is shown only while a list is on screen.
        setInflatable(R.id.m4399_ope_pay_history_refresh_indicator, true);

        if (hist.length != 0) {
            // The adapter gets its own mutable copy, while the listener below reads the original
            // array.
            final ArrayList<OrderDbModel> orders = new ArrayList<>(Arrays.asList(hist));

            final ListView listView = (ListView) mRootView.findViewById(type);

            AlAdapter adapter = new AlAdapter(listView, orders,
                    OrderDbViewHolder.class,
                    R.layout.m4399_ope_pay_history_record_item);
            listView.setAdapter(adapter);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long l) {
                    // Positions outside the rows, such as the footer at hist.length, are ignored.
                    if (pos < 0 || pos >= hist.length) {
                        return false;
                    }
                    // A long press copies that row's pay id to the clipboard.
                    AlText.writeClipboard(hist[pos].payId);

                    ActivityExt.toast(R.string.m4399_ope_pay_history_editor_paste_toast);
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

            // Each refresh sets a new adapter on the same ListView, so the footer is added only
            // the first time.
            if (listView.getFooterViewsCount() == 0) {
                View footer = AlContext.inflate(R.layout.m4399_ope_pay_history_record_footer);
                listView.addFooterView(footer);
            }
        }
    }

    public static class OrderDbViewHolder extends AlViewHolder<OrderDbModel> {
        private static final long ONE_DAY = 24 * 60 * 60 * 1000;
        private TextView tvCreateAt, tvPayId, tvPayable, tvState;
        private ImageView ivState;

        @Override
        protected void setItems(View layout) {
            tvCreateAt = (TextView) layout.
                    findViewById(R.id.m4399_ope_pay_history_tv_create);
            tvPayId = (TextView) layout.findViewById(R.id.m4399_ope_pay_history_tv_pid);
            tvPayable = (TextView) layout.findViewById(R.id.m4399_ope_pay_history_tv_payable);
            tvState = (TextView) layout.findViewById(R.id.m4399_ope_pay_history_tv_state);
            ivState =
                    (ImageView) layout.findViewById(R.id.m4399_ope_pay_history_record_item_ic);
        }

        @Override
        protected void useModel(int pos, OrderDbModel model) {
            // createAt is a decimal string of milliseconds, as fromModel writes it; a non-numeric
            // value throws NumberFormatException here.
            long orderCreateAt = Long.parseLong(model.createAt);

            int oldStringId = R.string.m4399_ope_pay_history_time_formatter;
            String formatter = Res.getString(oldStringId);
            String createAtText = AlText.toDate(orderCreateAt, formatter);
            this.tvCreateAt.setText(createAtText);

            this.tvPayId.setText(model.payId);

            // The payable is shown as a bare number followed by the yuan unit text.
            String stringPayable = String.valueOf(model.payable) +
                    Res.getString(R.string.m4399_ope_yuan);
            this.tvPayable.setText(stringPayable);

            PayStatus payStatus = new PayStatus(model.status);
            this.tvState.setText(payStatus.label);

            // Status code 2 gets the processing icon; every other code gets the failed icon.
            int iconId = payStatus.code == 2 ?
                    R.drawable.m4399_ope_pay_history_record_processing_ic :
                    R.drawable.m4399_ope_pay_history_record_failed_ic;
            this.ivState.setImageResource(iconId);
        }
    }

    /**
     * Throttles refreshing: activate(false) swaps the icon for a countdown text, and the handler
     * ticks it down once a second until activate(true) restores the icon.
     */
    private class RefreshController {
        private final TextView tvRefresh;
        private final ImageView ivRefresh;
        private int coolDown = 0;
        private final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_WAITING -> {
                        // Trace from TIME_COOL_DOWN 5: the first tick shows 5 and leaves 4, later
                        // ticks show 4, 3, 2 and 1, and the tick after 1 finds 0 and reactivates,
                        // about 5 seconds after the refresh.
                        if (coolDown > 0) {
                            tvRefresh.setText(Res.getString(R.string.m4399_ope_pay_history_refresh_remain_time, coolDown));
                            coolDown--;
                            mHandler.sendEmptyMessageDelayed(MSG_WAITING, TIME_UPDATE_INTERVAL);
                        } else {
                            activate(true);
                        }
                    }
                }
                // False lets the Handler fall through to its own handleMessage, which does nothing
                // for this plain Handler.
                return false;
            }
        });

        private static final int MSG_WAITING = 0;
        private static final int TIME_COOL_DOWN = 5;
        private static final int TIME_UPDATE_INTERVAL = 1000;

        RefreshController() {
            tvRefresh = (TextView) findViewById(R.id.m4399_ope_pay_history_refresh_tv);
            ivRefresh = (ImageView) findViewById(R.id.m4399_ope_pay_history_refresh_iv);
        }

        /**
         * Enabling resets the counter and shows the icon; disabling shows the text, sets the
         * counter to TIME_COOL_DOWN and posts the first tick at once.
         */
        void activate(boolean isActivated) {
            tvRefresh.setEnabled(isActivated);

            if (isActivated) {
                ivRefresh.setVisibility(View.VISIBLE);
                tvRefresh.setVisibility(View.GONE);

                coolDown = 0;
            } else {
                tvRefresh.setVisibility(View.VISIBLE);
                ivRefresh.setVisibility(View.GONE);

                // For update the time indicator.
                coolDown = TIME_COOL_DOWN;
                mHandler.sendEmptyMessage(MSG_WAITING);
            }
        }
    }
}
