/*
 * Facade for the exclusive-agent features. It starts the operate center once per process and opens
 * an entry guard when the config's dujia switch is on at init finish. The activity, game hub and
 * gift calls are gated on that guard: the is* queries need both the guard and each feature's own
 * check, and the open* calls hop to the UI thread and do nothing until the guard is set.
 * Activation checks the switch but not the guard, and reports OK straight away when the switch is
 * off. The operateUse* pair calls through unchecked, while the use* pair requires the main API to
 * be inited and the switch on.
 */
package cn.m4399.operate.flavor.ea;

import android.app.Activity;

import cn.m4399.operate.ExclusiveAgent;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.flavor.ea.activation.ActivationApi;
import cn.m4399.operate.flavor.ea.activity.ActivityApi;
import cn.m4399.operate.flavor.ea.gamehub.GameHubApi;
import cn.m4399.operate.flavor.ea.gift.GiftApi;
import cn.m4399.operate.flavor.ea.statistics.StatisticsNew;
import cn.m4399.operate.main.ApiMain;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public class EaApi {
    /**
     * Flips once in init() so later calls return at once; it is never reset, so a second init with
     * another activity or listener is ignored and that listener is never called.
     */
    private final static AtomicBoolean sInitExecuted = new AtomicBoolean(false);
    /**
     * Set only when init finishes with the switch on and never cleared here; every is* and open*
     * call reads it, so all of them stay off until the operate center's init callback fires.
     */
    private final static AtomicBoolean sEntryGuard = new AtomicBoolean(false);

    public static EaApi getInstance() {
        return Singleton.sInstance;
    }

    /**
     * Holder class: the instance is created when getInstance() first touches it.
     */
    static class Singleton {
        private final static EaApi sInstance = new EaApi();
    }

    /**
     * Null-safe read: a missing config or dujia section counts as off.
     */
    private boolean isEnabled() {
        ConfigModel configModel = OperateProvider.get().config();
        return configModel != null && configModel.dujia != null && configModel.dujia.switched;
    }

    /**
     * The switch is read inside the posted runnable, so it reflects the config at run time, not at
     * call time.
     */
    public void activate(final Activity activity, final AlListener<Void> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnabled()) {
                    ActivationApi.activate(activity, listener);
                } else {
                    listener.onFinished(AlResult.OK);
                }
            }
        });
    }

    public void init(final Activity activity,
                     OperateConfig scfg,
                     final ExclusiveAgent.OnInitGlobalListener onInitGlobalListener) {
        if (!sInitExecuted.compareAndSet(false, true)) {
            return;
        }
        OperateCenter operateCenter = OperateCenter.getInstance();
        operateCenter.setConfig(scfg);
        operateCenter.init(activity,
                new OperateCenter.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished(boolean login, User user) {
                        if (isEnabled()) {
                            sEntryGuard.set(true);
                        }
                        // The agent listener is optional and receives no login or user data.
                        if (onInitGlobalListener != null) {
                            onInitGlobalListener.onInitFinished();
                        }
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean login, User user) {
                    }

                    @Override
                    public void onUserAccountLogout(boolean logout) {
                    }
                });

        // Sent right after init is started, without waiting for onInitFinished.
        StatisticsNew.commit("APP_DID_FINISH_LAUNCHING");
    }

    public boolean isActivityEnabled() {
        return sEntryGuard.get() && ActivityApi.getInstance().isEnabled();
    }

    public boolean isGameHubEnabled() {
        return sEntryGuard.get() && GameHubApi.getInstance().isEnabled();
    }

    public boolean isGiftEnabled() {
        return sEntryGuard.get() && GiftApi.getInstance().isEnabled();
    }

    public boolean isHasActivity() {
        return sEntryGuard.get() && ActivityApi.getInstance().isHas();
    }

    public boolean isHasGift() {
        return sEntryGuard.get() && GiftApi.getInstance().isHas();
    }

    public void openActivityDetailById(final Activity activity, final String activityId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sEntryGuard.get()) {
                    ActivityApi.getInstance().openDetail(activity, activityId);
                }
            }
        });
    }

    public void openGameDetail(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sEntryGuard.get()) {
                    OperateCenter.getInstance().showGameDetail(activity);
                }
            }
        });
    }

    public void openGameHub(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sEntryGuard.get()) {
                    GameHubApi.getInstance().open(activity);
                }
            }
        });
    }

    public void openGiftDetailById(final Activity activity, final String giftId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sEntryGuard.get()) {
                    GiftApi.getInstance().openDetail(activity, giftId);
                }
            }
        });
    }

    /**
     * No guard or switch check here; what happens to the listener is left to ActivityApi.
     */
    public void operateUseActivityCode(final String id,
                                       String code,
                                       final OpeResultListener listener) {
        ActivityApi.getInstance().useCode(id, code, listener);
    }

    public void operateUseGiftCode(String id, String code, OpeResultListener listener) {
        GiftApi.getInstance().useCode(id, code, listener);
    }

    public void useActivityCode(final String id,
                                final String code,
                                final OpeResultListener listener) {
        // If the main API isn't inited or the switch is off, the call returns without reaching the
        // listener.
        if (ApiMain.inited() && isEnabled()) {
            ActivityApi.getInstance().useCode(id, code, listener);
        }
    }

    public void useGiftCode(final String id, final String code, final OpeResultListener listener) {
        if (ApiMain.inited() && isEnabled()) {
            GiftApi.getInstance().useCode(id, code, listener);
        }
    }
}
