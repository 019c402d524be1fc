/*
 * Loaders for the status pages, each ending in one call to an OpeResultListener. Processing starts
 * an Inquiry for the current order of the ApiRecharge singleton. Its callback writes the code and
 * message into the shared pay status, updates the order history if there is one, and on code 0
 * chains into Success instead of reporting. Success starts two loads at once and joins them with a
 * CountableStep of 2. Failure passes the tips load's result straight through.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.config.PayTipsProvider;
import cn.m4399.operate.recharge.inquire.Inquiry;
import cn.m4399.operate.recharge.inquire.InquiryMp;
import cn.m4399.operate.recharge.inquire.InquiryNormal;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.CountableStep;

/**
 * Loads the data each status page needs. Every provide reports once, with code 0 on success.
 */
class UiDataFactory {

    /**
     * Polls the server for the state of the current order, through the mini program's status for
     * that channel and the channel's rule for the others, and stores the final answer in the pay
     * status and the history. A paid order goes on to load the success data.
     */
    static class Processing {
        void provide(final OpeResultListener listener) {
            final ApiRecharge api = ApiRecharge.singleton();
            final OrderModel order = api.order();
            AlListener<Void> inquired = new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> ret) {
                    // Written first, so the pay status holds the inquiry's code and message before
                    // the history or any listener is reached.
                    api.status().code(ret.code()).details(ret.message());
                    OrderHistory history = api.history();
                    // The history may be absent; then only the pay status records the result.
                    if (history != null) {
                        history.updateOrder(order);
                    }

                    // On success the listener is not called here. Success reports instead, so the
                    // listener still hears once for the whole chain.
                    if (ret.code() == 0) {
                        new Success().provide(listener);
                    } else {
                        listener.onResult(ret.code(), ret.message());
                    }
                }
            };
            // The choice rests only on the order's channel id. equals is called on the constant,
            // so a null channel id takes the normal branch.
            Inquiry inquiry = ChannelId.WechatMp.equals(order.channelId())
                    ? new InquiryMp(order.payId(), inquired)
                    : new InquiryNormal(api.status().inquiryUrl(),
                            RuleFactory.newRule(order.channelId()), inquired);
            // Nothing is polled until start; the callback runs once the inquiry ends.
            inquiry.start();
        }
    }

    /**
     * Loads the tips for the failed status.
     */
    static class Failure {
        void provide(final OpeResultListener listener) {
            // Only the code and message of the tips load reach the listener; the model itself is
            // not read here.
            ApiRecharge.singleton().statusUi().provide(new AlListener<PayTipsProvider.UiModel>() {
                @Override
                public void onFinished(AlResult<PayTipsProvider.UiModel> result) {
                    listener.onResult(result.code(), result.message());
                }
            });
        }
    }

    /**
     * Loads the follow-up offers and the tips of a successful pay, and reports when both are in.
     */
    static class Success {
        void provide(final OpeResultListener listener) {
            final ApiRecharge api = ApiRecharge.singleton();
            // The 2 matches the two loads started below. CountableStep turns their two results
            // into the single onResult call.
            final CountableStep steps = new CountableStep(2) {
                @Override
                public void onResult(int code, String message) {
                    listener.onResult(code, message);
                }
            };

            // reset comes before receive on the same provider, so receive always starts from a
            // reset provider.
            api.paySuccessProvider().reset();
            api.paySuccessProvider().receive(new AlListener<PaySuccessModel>() {
                @Override
                public void onFinished(AlResult<PaySuccessModel> result) {
                    steps.onStep(result);
                }
            });
            // Runs alongside the success data load; either may finish first.
            api.statusUi().provide(new AlListener<PayTipsProvider.UiModel>() {
                @Override
                public void onFinished(AlResult<PayTipsProvider.UiModel> result) {
                    steps.onStep(result);
                }
            });
        }
    }
}
