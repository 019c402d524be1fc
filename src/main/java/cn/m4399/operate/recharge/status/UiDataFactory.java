package cn.m4399.operate.recharge.status;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.config.PayTipsProvider;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.CountableStep;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Loads the data each status page needs. Every provide reports once, with code 0 on success.
 */
class UiDataFactory {

    /**
     * Asks the server for the state of the current order and stores it in the pay status and the
     * history. A paid order goes on to load the success data.
     */
    static class Processing {
        void provide(final OpeResultListener listener) {
            final ApiRecharge api = ApiRecharge.singleton();
            final OrderModel order = api.order();
            Request.get()
                    .api(api.status().inquiryUrl())
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            // A failed request leaves the status as it was.
                            if (!result.success()) {
                                listener.onResult(result.code(), result.message());
                                return;
                            }

                            AlResult<Void> ret = RuleFactory.newRule(order.channelId())
                                    .apply(result.data().json());
                            api.status().code(ret.code()).details(ret.message());
                            OrderHistory history = api.history();
                            if (history != null) {
                                history.updateOrder(order);
                            }

                            if (ret.code() == 0) {
                                new Success().provide(listener);
                            } else {
                                listener.onResult(ret.code(), ret.message());
                            }
                        }
                    });
        }
    }

    /**
     * Loads the tips for the failed status.
     */
    static class Failure {
        void provide(final OpeResultListener listener) {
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
            final CountableStep steps = new CountableStep(2) {
                @Override
                public void onResult(int code, String message) {
                    listener.onResult(code, message);
                }
            };

            api.paySuccessProvider().reset();
            api.paySuccessProvider().receive(new AlListener<PaySuccessModel>() {
                @Override
                public void onFinished(AlResult<PaySuccessModel> result) {
                    steps.onStep(result);
                }
            });
            api.statusUi().provide(new AlListener<PayTipsProvider.UiModel>() {
                @Override
                public void onFinished(AlResult<PayTipsProvider.UiModel> result) {
                    steps.onStep(result);
                }
            });
        }
    }
}
