/*
 * Runs one payment for the shared recharge order and picks a channel-specific subclass. A
 * zero-amount order gets the zero-pay implementation whatever its channel. doPay runs checks
 * (network, then order, then channel), verifies the order mark, shows a progress dialog, locks any
 * coupon, and posts the order to the server. It then validates the response, records the order in
 * history, and passes the response to the subclass's do3rdPay. Every result after posting goes
 * through onPostPay, which writes the shared PayStatus, notifies the caller and dismisses the
 * dialog. updateSQLState then files the order in history and in the delivery inquiry.
 */
package cn.m4399.operate.recharge.channel.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.inquire.RuleFactory;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.post.OrderPoster;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsPayImpl {
    /**
     * Fallback response key for the payment id when "order" is empty.
     */
    protected static final String KEY_ORDER_NUM = "ordernum";
    // Map for main channels
    private static final ChainedMap<String, Class<? extends AbsPayImpl>> sImplMaps = new ChainedMap<String,
            Class<? extends AbsPayImpl>>()
            .chain("0", YouBiImpl.class)
            .chain("39", QQWalletImpl.class)
            .chain("54", WechatH5Impl.class)
            .chain("55", WechatMpImpl.class)
            .chain("77", AliPayImpl.class)
            .chain("126", WebPayImpl.class)
            .chain("136", WebPayImpl.class)
            .chain("222", CardPayImpl.class)
            .chain("160", CardPayImpl.class);
    /**
     * One dialog per instance, created on first use and reused until a successful dismiss clears
     * it.
     */
    private ProgressDialog progress;

    /**
     * Returns the first failing check, in this order: network (code 184), checkOrder, check3rd.
     */
    private AlResult<Void> doCheck(OrderModel order) {
        if (!AlChecker.isNetworkValid())
            return new AlResult<Void>(184,
                    false, R.string.m4399_network_error_no_connection);
        AlResult<Void> result = checkOrder(order);
        if (!result.success())
            return result;
        AlResult<Void> result3rd = check3rd(order.channelId());
        if (!result3rd.success())
            return result3rd;
        return AlResult.OK;
    }

    /**
     * This reads the singleton order. With a coupon, the coupon's use call reports the mark for
     * the order. Without one, the original mark is returned at once as success.
     */
    private void lockCoupon(final AlListener<String> listener) {
        final OrderModel order = order();
        if (order.hasCoupon()) {
            order.coupon().use(
                    order.origin.mark(), order.assign(), listener);
        } else {
            listener.onFinished(
                    new AlResult<String>(AlResult.OK, order.origin.mark()));
        }
    }

    /**
     * Zero-amount orders skip the channel map and are given the channel id explicitly.
     */
    public static AbsPayImpl newPayImpl(String channelId) {
        if (ApiRecharge.singleton().order().isZeroOrder()) {
            ZeroPayImpl zero = new ZeroPayImpl();
            zero.withChannel(channelId);
            return zero;
        }

        return Reflect.newInstance(sImplMaps.get(channelId));
    }

    /**
     * The shared status is updated before the listener runs, so the listener sees this result's
     * code and message.
     */
    final void onPostPay(AlResult<?> result, AlListener<PayStatus> listener) {
        status()
                .code(result.code())
                .details(result.message());
        listener.onFinished(decorResult(result));
        dismissProgress();
    }

    private void updateHistory(OrderModel order) {
        if (null == order)
            return;

        OrderHistory history = history();
        // The status decides the history action: 0, 2, 3 and 5 update the stored order, 1 removes
        // it by payId, and any other value leaves history as it is.
        switch (order.status()) {
            case 0:
            case 2:
            case 3:
            case 5:
                history.updateOrder(order);
                break;
            case 1:
                history.removeOrder(order.payId());
                break;
            default:
                break;
        }
    }

    /**
     * Besides updating history, orders in status 0 or 2 are queued for delivery inquiry when a
     * delivery tracker exists.
     */
    final void updateSQLState(OrderModel order) {
        if (order == null)
            return;

        updateHistory(order);
        AlLog.v("OrderDelivery: %s", recharge().deliver());
        // Orders in status 2 or 0 are added to the delivery inquiry
        if ((order.status() == 2 ||
                order.status() == 0) &&
                recharge().deliver() != null)
            recharge().deliver().addInqOrder(order);
    }

    /**
     * Hook for extra fields sent with the order post; by default it adds none.
     */
    protected Map<String, String> build3rdParams() {
        return new HashMap<String, String>();
    }

    /**
     * Hook for channel-specific checks such as whether a needed app is present; by default it
     * passes.
     */
    protected AlResult<Void> check3rd(String channelId) {
        return AlResult.OK;
    }

    /**
     * Check the order, before {@link #check3rd(String)} is executed.
     *
     * @param order The order that needs to verify the validity
     * @return {@link AlResult#OK} if check passed. Otherwise pass error {@link AlResult}
     * accordingly.
     */
    protected AlResult<Void> checkOrder(OrderModel order) {
        // The base check passes every order; subclasses override it to reject orders.
        return AlResult.OK;
    }

    /**
     * The default accepts a response only if both "order" and "url" are non-empty. Subclasses that
     * get "ordernum" instead must override this.
     */
    protected boolean checkResponse(JSONObject response) {
        JSONLint lint = new JSONLint()
                .notEmpty("order")
                .notEmpty("url");
        return lint.on(response);
    }

    /**
     * Keeps the original result's code and message and adds a PayStatus built from them.
     */
    protected final AlResult<PayStatus> decorResult(AlResult<?> result) {
        return new AlResult<PayStatus>(result,
                new PayStatus(result.code()).details(result.message()));
    }

    public final void dismissProgress() {
        if (null != progress && progress.isShowing()) {
            // If dismiss throws, the exception is dropped and the field keeps the old dialog.
            try {
                progress.dismiss();
                progress = null;
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Subclass step that starts the channel payment from the server's order JSON. It must call the
     * listener once with the outcome.
     */
    protected abstract void do3rdPay(FragmentActivity activity, JSONObject result,
                                     AlListener<PayStatus> listener);

    /**
     * Must be called with the order the singleton holds, because lockCoupon and updateSQLStatus
     * read the singleton.
     */
    public final void doPay(final FragmentActivity activity,
                            final OrderModel order,
                            final AlListener<PayStatus> listener) {
        // A failed check only shows a toast: the listener is not called and no dialog is shown.
        final AlResult<Void> result = doCheck(order);
        if (!result.success()) {
            ActivityExt.toast(result.message());
            return;
        }

        // A bad mark fails with status 5 before any dialog or network call, so nothing has to be
        // dismissed.
        if (!order.verifyMark()) {
            PayStatus payStatus = status()
                    .code(5)
                    .details(R.string.m4399_ope_pay_status_failed_mark_abnormal_details)
                    .tips(R.string.m4399_ope_pay_status_failed_mark_abnormal_tips, 11);
            listener.onFinished(
                    new AlResult<PayStatus>(5,
                            false, R.string.m4399_ope_pay_status_failed_mark_abnormal_details,
                            payStatus));
            return;
        }

        //Start asking for a server order and wait for the results callback.
        showProgress(activity);
        // This runs after the dialog is shown and before the coupon lock.
        order.memoCoupon();

        lockCoupon(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (!result.success()) {
                    onPostPay(result, listener);
                    return;
                }
                // The mark returned by the coupon lock replaces the order's mark before posting.
                order.mark(result.data());
                postOrder(activity, order, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            // 0. Get the server requested data
                            JSONObject json = result.data().json();
                            // 1. Order ID
                            String payId = json.optString("order");
                            // For example, {"order":"","ordernum":"A1"} gives payId "A1".
                            payId = TextUtils.isEmpty(payId) ?
                                    json.optString(KEY_ORDER_NUM) :
                                    payId;
                            order.payId(payId);
                            // 2. Record orders
                            history().addOrder(order);
                            // 3. Callback to start the payment request in the derived implementation
                            do3rdPay(activity, json, new AlListener<PayStatus>() {
                                @Override
                                public void onFinished(AlResult<PayStatus> result) {
                                    // The caller hears the result before the order's history and
                                    // delivery state are updated.
                                    onPostPay(result, listener);
                                    updateSQLState(order);
                                }
                            });
                        } else {
                            // 3. Status notification to UI
                            onPostPay(result, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * The order history is held by the recharge singleton.
     */
    protected final OrderHistory history() {
        return recharge().history();
    }

    /**
     * Queries the inquiry URL and lets the channel's rule turn the response into a result. On
     * success the shared status and history are updated with that code, after the listener is
     * notified.
     */
    protected final void inquiryStatus(final AlListener<Void> listener) {
        Request.get()
                .api(status().inquiryUrl())
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            JSONObject response = result.data().json();
                            AlResult<Void> ret = RuleFactory.newRule(order().channelId()).apply(response);
                            listener.onFinished(ret);
                            updateSQLStatus(ret.code());
                            return;
                        }

                        // A failed request is passed on as is, and status and history are left
                        // unchanged.
                        listener.onFinished(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * Reports the failed intent's action, its extras as a string, and the exception text.
     */
    protected final void onIntentException(Exception e, Intent intent, String action) {
        Bundle extras = intent.getExtras();
        new OpeExpReport()
                .action(action)
                .params(String.valueOf(extras))
                .errorResponse(e.toString())
                .report();
        e.printStackTrace();
    }

    protected final OrderModel order() {
        return recharge().order();
    }

    /**
     * Turns a posted order into one of three failures or a pass: post failure, coupon mismatch, or
     * a bad response. A post failure keeps code 41 and maps every other code to 3, so a code of
     * 500 arrives as 3 with the server's message.
     */
    protected void postOrder(final FragmentActivity activity, final OrderModel model,
                             final AlListener<JSONModel> listener) {
        new OrderPoster().doPost(activity, model, build3rdParams(), new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (!result.success()) {
                    listener.onFinished(
                            new AlResult<JSONModel>(
                                    result.code() == 41 ?
                                            41 : 3,
                                    false, result.message()));
                    return;
                }

                // The coupon is checked again only after the server replies, so a mismatch fails
                // with code 3.
                if (!model.verifyCoupon()) {
                    // Coupon amount abnormal
                    listener.onFinished(new AlResult<JSONModel>(3,
                            false, R.string.m4399_ope_pay_status_failed_coupon_money_abnormal));
                    return;
                }

                JSONObject response = result.data().json();
                if (!checkResponse(response)) {
                    listener.onFinished(new AlResult<JSONModel>(3,
                            false, R.string.m4399_ope_pay_status_failed_details_e_data));
                    return;
                }

                listener.onFinished(result);
            }
        });
    }

    protected final ApiRecharge recharge() {
        return ApiRecharge.singleton();
    }

    /**
     * Creates the dialog on the first call and then reshows the same one if it is hidden.
     */
    protected final void showProgress(Activity activity) {
        if (null == progress) {
            progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        } else if (!progress.isShowing()) {
            progress.show();
        }
    }

    protected final PayStatus status() {
        return recharge().status();
    }

    /**
     * Sets the shared status code, then applies the history rule to the singleton order using its
     * own status.
     */
    protected final void updateSQLStatus(int instruction) {
        status().code(instruction);
        updateHistory(order());
    }
}
