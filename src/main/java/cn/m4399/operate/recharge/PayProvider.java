/*
 * Holds the recharge data providers and keeps per-user state in step with login changes. Once the
 * pay config loads, it records the raw device string and registers as an observer of the user. A
 * user login, switch or logout then rebuilds or drops the order history, restarts or stops the
 * order deliverer, and clears the cached youbi balance. feedBeforePay and feedAfterPay each start
 * several providers at once and count their callbacks into one result. resetForCloud compares the
 * cloud device with the recorded one to decide whether the pay config is kept.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.recharge.config.PayConfigProvider;
import cn.m4399.operate.recharge.config.PayTipsProvider;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderDeliver;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.payinfo.PayInfoModel;
import cn.m4399.operate.recharge.payinfo.PayInfoProvider;
import cn.m4399.operate.recharge.status.PaySuccessModel;
import cn.m4399.operate.recharge.status.PaySuccessProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.CountableStep;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

class PayProvider implements Observer {
    /**
     * Each provider holds its own loaded data; configProvider.model is the pay config that every
     * user path checks before doing anything.
     */
    final PayConfigProvider configProvider = new PayConfigProvider();
    final YoubiProvider youbiProvider = new YoubiProvider();
    final CouponProvider couponProvider = new CouponProvider();
    final PayTipsProvider payTipsProvider = new PayTipsProvider();
    final PayInfoProvider payInfoProvider = new PayInfoProvider();
    final PaySuccessProvider paySuccessProvider = new PaySuccessProvider();

    OrderDeliver orderDeliver;
    OrderHistory orderHistory;

    /**
     * The uid the history and deliverer were built for; null means no user is active and is how
     * update tells a first login apart from a switch.
     */
    private String lastUid;
    /**
     * Set only when a pay config loads successfully. It stays null until then, and resetForCloud
     * treats null as a mismatch.
     */
    private String lastDevice;

    private SingleGame.OnDeliveringGoodsListener deliverListener;

    public PayProvider() {}

    // 配置项更新后，更新充值配置项可能依赖的内容
    private void onConfigChanged() {
        lastDevice = OperateProvider.get().devRaw();

        // Registering here, after the config exists, means user changes are not handled before a
        // pay config is available.
        OperateProvider.get().addUserObserver(this);
        UserModel user = OperateProvider.get().user();
        if (user.isValid()) {
            onUserLogin(user.uid);
        }
    }

    /**
     * Without a pay config there is no orderLifetime to build history with, so the switch is
     * treated as a logout. Otherwise the old deliverer is stopped before a new one starts, so only
     * one runs per user.
     */
    private void onUserChanged(String newUid) {
        if (configProvider.model == null) {
            onUserLogout();
            return;
        }
        this.lastUid = newUid;
        // Create order history by uid
        orderHistory = new OrderHistory(lastUid, configProvider.model.orderLifetime);
        // Restart deliver service
        if (deliverListener != null) {
            if (orderDeliver != null) {
                orderDeliver.stop();
            }
            orderDeliver = new OrderDeliver(deliverListener);
            orderDeliver.start();
        }
        // Reset youbi balance
        youbiProvider.reset();
    }

    /**
     * Clears every per-user piece so that a later update sees lastUid null and goes through
     * onUserLogin again.
     */
    private void onUserLogout() {
        this.lastUid = null;
        // Destroy order history
        orderHistory = null;
        // Stop deliver service
        if (orderDeliver != null) {
            orderDeliver.stop();
            orderDeliver = null;
        }
        // Reset youbi balance
        youbiProvider.reset();
    }

    PayConfig config() {
        return configProvider.model;
    }

    void feedAfterPay(final OpeResultListener listener) {
        // The count of 2 matches the two asynchronous requests below, which feed their results
        // into steps.
        final CountableStep steps = new CountableStep(2) {
            @Override
            public void onResult(int code, String msg) {
                listener.onResult(code, msg);
            }
        };
        // 支付成功信息
        paySuccessProvider.reset();
        paySuccessProvider.receive(new AlListener<PaySuccessModel>() {
            @Override
            public void onFinished(AlResult<PaySuccessModel> result) {
                steps.onStep(result);
            }
        });
        // 支付小贴士
        payTipsProvider.provide(new AlListener<PayTipsProvider.UiModel>() {
            @Override
            public void onFinished(AlResult<PayTipsProvider.UiModel> result) {
                steps.onStep(result);
            }
        });
    }

    void feedBeforePay(final Activity activity, final OpeResultListener listener) {
        // The count of 3 matches the youbi, pay info and coupon requests. The last two read the
        // current ApiRecharge order's money, so an order must already be set when this is called.
        final CountableStep steps = new CountableStep(3) {
            @Override
            public void onResult(int code, String msg) {
                listener.onResult(code, msg);
            }
        };
        // 有币余额
        youbiProvider.reset();
        youbiProvider.provide(activity, new AlListener<Double>() {
            @Override
            public void onFinished(AlResult<Double> result) {
                steps.onStep(result);
            }
        });
        // 支付信息
        payInfoProvider.provide(ApiRecharge.singleton().order().origin.money(),
                new AlListener<PayInfoModel>() {
                    @Override
                    public void onFinished(AlResult<PayInfoModel> result) {
                        steps.onStep(result);
                    }
                });
        // 优惠券
        couponProvider.provide(ApiRecharge.singleton().order().origin.money(),
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        steps.onStep(result);
                    }
                });
    }

    boolean hasPayConfig() {
        // An empty config counts as having none, so callers treat both cases alike.
        return configProvider.model != null && !configProvider.model.isEmpty();
    }

    void initConfig() {
        // On failure onConfigChanged is skipped, so lastDevice and the user observer stay as they
        // were.
        configProvider.init(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    onConfigChanged();
                }
            }
        });
    }

    void initConfig(final AlListener<PayConfig> listener) {
        // Same as the other initConfig, but the listener also gets the result, success or not,
        // after onConfigChanged has run.
        configProvider.init(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    onConfigChanged();
                }
                listener.onFinished(result);
            }
        });
    }

    /**
     * Ignored until a pay config exists, because the order history needs its orderLifetime; the
     * user is picked up later through onConfigChanged.
     */
    void onUserLogin(String uid) {
        if (configProvider.model == null) {
            return;
        }
        this.lastUid = uid;
        // Create order history by uid and lifetime
        orderHistory = new OrderHistory(lastUid, configProvider.model.orderLifetime);
        // Start deliver service.
        if (deliverListener != null) {
            orderDeliver = new OrderDeliver(deliverListener);
            orderDeliver.start();
        }
        // Reset youbi balance
        youbiProvider.reset();
    }

    /**
     * 充值使用的设备信息与原设备信息不一致时，清除充值配置项；否则在用户变化时切换用户。
     *
     * @param device 设备信息
     * @param uid    用户 ID
     */
    void resetForCloud(String device, String uid) {
        // Only GAME_KEY is compared, so different devices of the same game still match. A null
        // lastDevice or unparsable JSON leaves matched false.
        boolean matched = false;
        try {
            if (lastDevice != null) {
                JSONObject lastObj = new JSONObject(lastDevice);
                JSONObject deviceObj = new JSONObject(device);
                // 仅比对 GAME_KEY 是否一致
                matched = TextUtils.equals(lastObj.optString("GAME_KEY"), deviceObj.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On mismatch the config is dropped and the user is left as is. On a match, a cloud uid
        // that differs from lastUid goes through onUserChanged, so history and the deliverer move
        // to the cloud user.
        if (!matched) {
            AlLog.v("CloudPay: clear previous pay config");
            configProvider.model = null;
            return;
        }

        // Cloud uid differs from current uid, switch to it.
        if (!TextUtils.equals(uid, lastUid)) {
            AlLog.v("CloudPay: create new user pay history");
            onUserChanged(uid);
        }
    }

    void setDeliverListener(SingleGame.OnDeliveringGoodsListener listener) {
        this.deliverListener = listener;

        // Save user id
        OperateProvider op = OperateProvider.get();
        UserModel user = op.user();
        // If a user is already logged in but not yet tracked, this starts the history and the
        // deliverer now, since onUserLogin creates an OrderDeliver only when deliverListener is
        // set.
        if (TextUtils.isEmpty(lastUid) && user.isValid()) {
            onUserLogin(user.uid);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Update by UserModel
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;

            // Only UserModel notifications count. With no tracked user any notification is a
            // login. With one tracked, an empty uid is a logout and a different uid is a switch,
            // and the same uid does nothing.
            if (lastUid == null) {
                onUserLogin(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                // Reset history, stop delivering server, etc.
                onUserLogout();
            } else if (!TextUtils.equals(user.uid, lastUid)) {
                // Reset history, restart delivering server, etc.
                onUserChanged(user.uid);
            }
        }
    }
}
