/*
 * Runs one recharge at a time through a process-wide singleton. The recharge method checks the
 * listener and the mOngoing flag, prepareRecharge loads the pay config if it is missing, and the
 * four-argument rechargeImpl builds the order, runs PayChecker and a server-side simulation whose
 * result code picks the next branch. Branches that continue reach feedBeforePay, which runs the
 * provider's pre-pay step and the coin-value test-user check. The one-argument rechargeImpl then
 * picks the channel and coupon and opens the recharge screen. mOrder, mStatus, mRechargeListener
 * and mOngoing are shared state: whichever onFinished overload first sees mOngoing true reports to
 * the listener and clears the flag.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.channel.model.ChannelId;
import cn.m4399.operate.recharge.channel.model.PayChannel;
import cn.m4399.operate.recharge.config.PayConfig;
import cn.m4399.operate.recharge.config.PayTipsProvider;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.fv.FaceVerifyHandle;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.order.history.OrderDeliver;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.payinfo.PayInfoProvider;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PaySuccessProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 在线充值：跳转充值页面进行充值
 */
public class ApiRecharge {
    /**
     * Negative pseudo status codes for PayStatus; PREPARING is set just before the recharge screen
     * is launched and is the value the launch watcher looks for.
     */
    public static final int STARTED = -1;
    public static final int PREPARING = -2;
    private static final ApiRecharge sInstance = new ApiRecharge();
    /**
     * Bound to the main looper, so the launch timeout runs on the UI thread;
     * removeCallbacksAndMessages(null) drops every pending post on it.
     */
    private final Handler mActivityLaunchedWatcher = new Handler(Looper.getMainLooper());
    private OrderModel mOrder;
    private OperateCenter.OnRechargeFinishedListener mRechargeListener;
    private PayStatus mStatus;
    /**
     * True from the start of the four-argument rechargeImpl until an onFinished overload reports;
     * recharge rejects new calls while it is set.
     */
    private boolean mOngoing;
    /**
     * Read and written only through isPaySuccess and setPaySuccess; no other code in this class
     * touches it.
     */
    private boolean mPaySuccess;
    private final PayProvider mPayProvider = new PayProvider();
    private final BzTestUserCheck mBzTestUserCheck = new BzTestUserCheck();

    private ApiRecharge() {

    }

    public static ApiRecharge singleton() {
        return sInstance;
    }

    public void init() {
        mPayProvider.initConfig();
    }

    public PayStatus status() {
        // With no recorded status this returns a new failure status with code 9 instead of null,
        // so callers can read code and details without a null check.
        return null != mStatus ? mStatus : new PayStatus(9).details(R.string.m4399_ope_pay_status_failed_details_null);
    }

    public PaySuccessProvider paySuccessProvider() {
        return mPayProvider.paySuccessProvider;
    }

    public OrderModel order() {
        return mOrder;
    }

    public PayInfoProvider payInfo() {
        return mPayProvider.payInfoProvider;
    }

    public PayTipsProvider statusUi() {
        return mPayProvider.payTipsProvider;
    }

    public PayConfig config() {
        return mPayProvider.config();
    }

    public CouponProvider couponProvider() {
        return mPayProvider.couponProvider;
    }

    /**
     * 判断当前用户是否是币值测试用户 
     *
     * @return true : 是，false：不是
     */
    public boolean isBzTestMode() {
        // Both the config switch and the model from the last successful server check in
        // BzTestUserCheck must be true; before any such check this is false.
        return config().bzTestSwitched && mBzTestUserCheck.isBzTestUser();
    }

    public List<CouponEntity> useAbleList() {
        return mPayProvider.couponProvider.model.useAbleList;
    }

    public List<CouponEntity> unUseAbleList() {
        return mPayProvider.couponProvider.model.unUseAbleList;
    }

    public CouponProvider coupons() {
        return mPayProvider.couponProvider;
    }

    /**
     * 推断默认选中的代金券 ID
     *
     * @param channel 推断的渠道 ID
     * @return 当前默认选中代金券的ID
     * <p>
     * |- 币值测试模式：返回 ""
     * |- 点卡充值：不支持代金券，返回 ""
     * |- 其他渠道：无可用代金券则返回 ""；有则返回可用列表中的第一张
     */
    public String deduceCoupon(String channel) {
        if (isBzTestMode()) {
            return "";
        }
        if (ChannelId.isCard(channel)) {
            return "";
        }

        List<CouponEntity> res = useAbleList();
        // The first usable coupon wins, so the default follows the order in which the coupon
        // provider stored the list.
        if (res.size() > 0) {
            return res.get(0).id;
        }
        return "";
    }

    /**
     * Prefers the saved channel, then the first channel in config order that the order accepts,
     * and returns null when none fits.
     */
    private String deduceChannel() {
        List<PayChannel> all = config().channels();

        // 先用缓存的支付渠道进行推断
        String channel = PayPref.getChannelId(all.get(0).id);
        // Both checks must pass: the client must know the channel and the current order must
        // accept it. For example, a saved channel the order rejects falls through to the loop.
        if (ChannelId.support(channel) && mOrder.supportChannel(channel)) {
            return channel;
        }

        // 以排好的渠道优先级进行推断
        for (PayChannel aim : all) {
            if (mOrder.supportChannel(aim.id)) {
                return aim.id;
            }
        }
        return null;
    }

    /**
     * When notReady, stores a code-5 status and finishes a still-valid activity, then returns true
     * so the caller stops; the listener is not called here.
     */
    public boolean abortIfBroken(FragmentActivity activity) {
        if (notReady()) {
            final Context context = AlContext.appContext();
            final String msg = context != null
                    ? context.getString(R.string.m4399_error_broken_state)
                    : "Example SDK: state broken";
            ActivityExt.toast(msg);
            mStatus = new PayStatus(5).details(msg);
            if (AlChecker.isActivityValid(activity)) {
                activity.finish();
            }
            return true;
        }

        return false;
    }

    // 服务端标记为云游戏时返回 true
    private boolean checkOnCloud(JSONObject data) {
        // optInt returns 0 for a missing field, so a reply without yun_game counts as not cloud.
        return data != null && data.optInt("yun_game", 0) == 1;
    }

    /**
     * Final step after every pre-pay check; it relies on mOrder having been set by the
     * four-argument overload.
     */
    private void rechargeImpl(final Activity activity) {
        final String channel = deduceChannel();
        // No channel fits, so the code-5 status is stored first, because onFinished() reads
        // mStatus to build the report.
        if (channel == null) {
            mStatus = new PayStatus(5).details(R.string.m4399_ope_pay_error_no_available_channel);
            onFinished();
            return;
        }

        // 确定支付渠道和默认代金券
        mOrder.channelId(channel);
        // The channel is set before the coupon because card channels take no coupon.
        mOrder.coupon(deduceCoupon(channel));

        // 重置支付展示
        statusUi().reset();

        // 启动充值界面
        mStatus = new PayStatus(PREPARING)
                .details(R.string.m4399_ope_pay_status_processing_details)
                .tips(R.string.m4399_ope_pay_status_processing_tips);
        AbsActivity.Launcher(activity, RechargeActivity.class)
                .fragment(ChannelFragment.class).start();

        // After 2000 ms, if mStatus still reads PREPARING, the screen is taken as not started and
        // code 5 is reported; a null or changed status leaves the run going.
        mActivityLaunchedWatcher.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mStatus != null && mStatus.code == PREPARING) {
                    onFinished(new AlResult<Void>(5, false, R.string.m4399_ope_pay_error_activity_not_start));
                    mActivityLaunchedWatcher.removeCallbacksAndMessages(null);
                }
            }
        }, 2000);
    }

    private void rechargeImpl(final Activity activity, final ProgressDialog progress, final Order userOrder,
                              final OperateCenter.OnRechargeFinishedListener listener) {
        // Order, listener and mOngoing are set before any check, so a PayChecker failure reported
        // through onFinished reaches this listener.
        mOrder = OrderModel.create(userOrder);
        mRechargeListener = listener;
        mOngoing = true;

        // 清理上一个授权微信
        PayPref.cleanHistoryWechatIfNeed(mPayProvider.config());

        // PayChecker has already reported through onFinished on failure, so only the dialog is
        // closed here.
        if (!new PayChecker().check(userOrder, config(), activity)) {
            progress.dismiss();
            return;
        }

        mOrder.currency(config().currency);
        new PaySimulation().simulate(userOrder, new AlListener<JSONModel>() {

            @Override
            public void onFinished(AlResult<JSONModel> response) {
                // 云游模式：不处理模拟充值结果，直接进入支付前检查
                if (OperateCenter.getInstance().getConfig().isForCloud()) {
                    feedBeforePay(activity, progress);
                    return;
                }

                final int code = response.code();
                switch (code) {
                    // A 200 reply can mark the game as cloud; PayForCloud then takes over with the
                    // same listener, and otherwise the normal pre-pay path continues.
                    case 200:
                        if (checkOnCloud(response.data().json())) {
                            progress.dismiss();
                            new PayForCloud(listener).forward(userOrder);
                        } else {
                            feedBeforePay(activity, progress);
                        }
                        break;
                    // Both codes open the face-verify status dialog; success continues to
                    // feedBeforePay, failure reports the simulation code with the dialog's
                    // message.
                    case 11320:
                    case 11321:
                        progress.dismiss();
                        new FaceVerifyHandle().showFVStatusDialog(activity, response.data().json(),
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> res) {
                                        if (res.success()) {
                                            feedBeforePay(activity, progress);
                                        } else {
                                            ApiRecharge.this.onFinished(new AlResult<Void>(code, false, res.message()));
                                        }
                                    }
                                });
                        break;
                    // The intercept dialog's callback reports only failure; a successful result
                    // ends this branch without further steps here.
                    case 11323:
                        progress.dismiss();
                        new FaceVerifyHandle().showInterceptDialog(activity, response.data().json(),
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> res) {
                                        if (!res.success()) {
                                            ApiRecharge.this.onFinished(new AlResult<Void>(code, false, response.message()));
                                        }
                                    }
                                });
                        break;
                    // Any other code goes to ApiAccount.kickOut and is then reported; only 58
                    // counts as success, so code 58 gives onRechargeFinished(true, 58, message).
                    default:
                        progress.dismiss();
                        ApiAccount.kickOut(activity, code, response.message());
                        ApiRecharge.this.onFinished(new AlResult<Void>(code, code == 58, response.message()));
                        break;
                }
            }
        });
    }

    /**
     * 为账户充值
     */
    void prepareRecharge(
            final Activity activity, final ProgressDialog progress, final Order userOrder,
            final OperateCenter.OnRechargeFinishedListener listener) {
        AlLog.v("----------: prepareRecharge: %s", userOrder);
        // With the config loaded, the flow continues directly; otherwise it loads first.
        if (mPayProvider.hasPayConfig()) {
            rechargeImpl(activity, progress, userOrder, listener);
            return;
        }

        mPayProvider.initConfig(new AlListener<PayConfig>() {

            @Override
            public void onFinished(AlResult<PayConfig> res) {
                if (res.success()) {
                    rechargeImpl(activity, progress, userOrder, listener);
                } else {
                    progress.dismiss();
                    // mOngoing is not set yet on this path, so the failure goes straight to the
                    // listener with code 5 instead of through onFinished.
                    listener.onRechargeFinished(false, 5, res.message());
                }
            }
        });
    }

    public void recharge(Activity activity, Order userOrder, OperateCenter.OnRechargeFinishedListener listener) {
        AlLog.v("*****************: %s, %s", mOngoing, userOrder);
        // A null listener is only logged: no callback, no dialog.
        if (null == listener) {
            AlLog.e("Example SDK: recharge callback CANNOT be null!");
            return;
        }

        // A second call during a running recharge fails at once with code 5 and leaves the running
        // one untouched.
        if (mOngoing) {
            listener.onRechargeFinished(false, 5,
                    Res.getString(R.string.m4399_ope_pay_error_repeat_call));
            return;
        }

        // The loading dialog is created here and passed down the chain, where the later steps
        // close it.
        prepareRecharge(activity, ProgressDialog.show(activity, R.string.m4399_ope_loading), userOrder, listener);
    }

    public void recharge(Activity activity, Map<String, String> payParams,
                         OperateCenter.OnRechargeFinishedListener listener) {
        AlLog.v("*******-------####: on going? %s, cloud pay args: %s", mOngoing, payParams);
        if (null == listener) {
            AlLog.e("Example SDK: recharge callback CANNOT be null!");
            return;
        }

        if (mOngoing) {
            listener.onRechargeFinished(false, 5,
                    Res.getString(R.string.m4399_ope_pay_error_repeat_call));
            return;
        }

        // The cloud path hands over to PayForCloud without setting mOrder or mOngoing and without
        // a loading dialog.
        new PayForCloud(listener).recharge(activity, payParams);
    }

    private void feedBeforePay(final Activity activity, final ProgressDialog progress) {
        // Readiness is checked again because this runs after async steps such as the simulation or
        // face verification.
        if (notReady()) {
            if (AlChecker.isActivityValid(activity)) {
                progress.dismiss();
            }
            onFinished(new AlResult<Void>(5, false, R.string.m4399_error_broken_state));
            return;
        }

        mPayProvider.feedBeforePay(activity, new OpeResultListener() {

            @Override
            public void onResult(int result, String message) {
                // Result 0 means the provider's pre-pay step passed; the test-user check must then
                // succeed before the screen is opened.
                if (result == 0) {
                    // 检查币值测试用户
                    mBzTestUserCheck.checkBzTestUser(new AlListener<Boolean>() {

                        @Override
                        public void onFinished(AlResult<Boolean> res) {
                            // The dialog is closed only while the activity is still valid, which
                            // avoids touching a window whose activity has gone.
                            if (AlChecker.isActivityValid(activity)) {
                                progress.dismiss();
                            }

                            if (res.success()) {
                                rechargeImpl(activity);
                            } else {
                                ApiRecharge.this.onFinished(new AlResult<Void>(5, false, res.message()));
                            }
                        }
                    });

                } else {
                    if (AlChecker.isActivityValid(activity)) {
                        progress.dismiss();
                    }
                    onFinished(new AlResult<Void>(5, false, message));
                }
            }
        });
    }

    public OrderDeliver deliver() {
        return mPayProvider.orderDeliver;
    }

    public void setDeliverListener(SingleGame.OnDeliveringGoodsListener listener) {
        mPayProvider.setDeliverListener(listener);
    }

    public OrderHistory history() {
        // Locks the provider object, so this read is ordered with any other block synchronized on
        // it.
        synchronized (mPayProvider) {
            return mPayProvider.orderHistory;
        }
    }

    public boolean notReady() {
        final OperateProvider provider = OperateProvider.get();
        // True if the provider is not ready, there is no current order, the user is invalid or no
        // pay config is loaded; mOrder is null before the first recharge and after finish().
        return !provider.isReady()
                || null == mOrder || !provider.user().isValid()
                || !mPayProvider.hasPayConfig();
    }

    /**
     * Shares its lock with onFinished(); the mOngoing check and the nulled listener make sure only
     * one report reaches the caller.
     */
    synchronized void onFinished(AlResult<Void> res) {
        AlLog.v("+++++++++++++++++>>>>>: %s, %s, %s", mOngoing, mOrder, res, null == mRechargeListener);
        if (mOngoing) {
            if (mRechargeListener != null) {
                mRechargeListener.onRechargeFinished(res.success(), res.code(), res.message());
                mRechargeListener = null;
            }
            mOngoing = false;
        }
    }

    /**
     * Reports from mStatus, so mStatus must be set before the call.
     */
    public synchronized void onFinished() {
        AlLog.v("*****************>>>>>: %s, %s, %s, %s", mOngoing, mOrder, mStatus, null == mRechargeListener);
        if (mOngoing) {
            // 充值失败后把挂上去的优惠券解挂
            if (!mStatus.success() && mOrder.hasCoupon()) {
                order().coupon().unlockIfNeed(mOrder.mark(), mOrder.payable(), mOrder.status());
            }

            // 保存成功的支付方式
            if (mStatus.success()) {
                // Saving the channel makes deduceChannel pick it first next time.
                PayPref.saveChannelId(mOrder.channelId());
            }

            if (mRechargeListener != null) {
                mRechargeListener.onRechargeFinished(mStatus.success(), mStatus.code, mStatus.details);
                mRechargeListener = null;
            }
            mOngoing = false;
        }
    }

    public void onPageError(FragmentActivity host, int msg) {
        ActivityExt.toast(msg);
        // Page errors are reported with code 3 before the host is closed.
        onFinished(new AlResult<Void>(3, false, msg));
        if (AlChecker.isActivityValid(host)) {
            host.finish();
        }
    }

    /**
     * Does nothing unless a recharge is running; it reports code 1 as a cancel, then clears status
     * and order, so notReady is true until the next recharge.
     */
    public void finish() {
        if (mOngoing) {
            mStatus = new PayStatus(1).details(R.string.m4399_ope_pay_status_cancelled_details);
            onFinished();
            mOngoing = false;
            mStatus = null;
            mOrder = null;
        }
    }

    /**
     * 获取当前用户游币数量
     */
    public double getYouBi() {
        return mPayProvider.youbiProvider.provide();
    }

    public void resetForCloud(String gid, String sid) {
        mPayProvider.resetForCloud(gid, sid);
    }

    // 充值成功与否
    public boolean isPaySuccess() {
        return mPaySuccess;
    }

    // 设置充值与否
    public void setPaySuccess(boolean success) {
        this.mPaySuccess = success;
    }

}
