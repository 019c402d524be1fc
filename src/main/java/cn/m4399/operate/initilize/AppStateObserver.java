/*
 * Registers observers on the provider's TimeMachine that post app state to the configured
 * statistics URL and, when enabled, ask the server for a kick signal. start adds a
 * foreground/background action observer, a heartbeat period task and an optional kick-check task,
 * then starts the machine. The static alreadyStart flag limits this to one registration while the
 * class is loaded. Replies to state posts go to ApiAccount.kickOut, while a kick-check reply with
 * code 105 opens KickoffDialog.
 */
package cn.m4399.operate.initilize;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports app state changes and heartbeats, and checks the kick state.
 */
class AppStateObserver {
    private static final String APP_HEARTBEAT = "APP_HEARTBEAT";

    private static boolean alreadyStart = false;

    private OperateProvider provider() {
        return OperateProvider.get();
    }

    private TimeMachine.ActionObserver newActionObserver() {
        return new TimeMachine.ActionObserver() {
            @Override
            public void onAction(TimeMachine.Action action) {
                // Each action is reported by its enum name, such as a switch to foreground or
                // background.
                sendState(action.name());
            }
        };
    }

    private TimeMachine.PeriodTask newHeartbeatObserver(int secPeriod) {
        return new TimeMachine.PeriodTask(secPeriod) {

            // Wall-clock time of the last heartbeat; because it starts at 0, the first due tick
            // always sends.
            private long mLastSent;

            @Override
            public void onTick(boolean inForeground, long sinceStart, long sinceLast, long elapse) {
                // Background time adds nothing, so only foreground time counts toward a heartbeat.
                if (!inForeground) {
                    return;
                }

                this.mAccumulation += elapse;
                if (this.mAccumulation < this.mPeriod) {
                    return;
                }

                // Subtracting instead of zeroing keeps the overshoot: with a 60 second period and
                // an accumulation of 62, the extra 2 carry into the next round.
                this.mAccumulation -= this.mPeriod;

                long curTime = System.currentTimeMillis();
                // Wall-clock guard: a 60 second period needs at least 59000 ms since the last
                // heartbeat. Ticks arriving faster than that reset the accumulation instead of
                // sending.
                if ((curTime - mLastSent) >= (this.mPeriod - 1L) * 1000L) {
                    sendState(APP_HEARTBEAT);
                    mLastSent = curTime;

                    AlLog.v("******> My heart beating...");
                } else {
                    this.mAccumulation = 0;

                    AlLog.v("======> Illegal condition: %s - %s < %s(secs)", curTime,
                            mLastSent, this.mPeriod);
                }
            }
        };
    }

    private TimeMachine.PeriodTask newKickStateObserver(int secPeriod) {
        return new TimeMachine.PeriodTask(secPeriod) {
            private static final String API_ABNORMAL_CHECK =
                    "https://m.api.example/openapiv2/oauth-abnormalCheck.html";
            private static final int CODE_KICK = 105;

            @Override
            public void onTick(boolean inForeground, long sinceStart, long sinceLast, long elapse) {
                // Unlike the heartbeat, this task counts time whether or not the app is in the
                // foreground.
                this.mAccumulation += elapse;
                if (this.mAccumulation < this.mPeriod) {
                    return;
                }

                this.mAccumulation -= this.mPeriod;

                UserModel userModel = provider().user();
                // The check runs only while a valid user is held, and sends that user's state.
                if (userModel.isValid()) {
                    checkKickState(userModel.state);
                }
            }

            private void checkKickState(String state) {
                // Posts the device body with state and the stored login type, defaulting to
                // "4399". Only a code 105 reply with a JSON body shows the kick dialog, using
                // default button text and a 30 second countdown when those fields are absent.
                Request.post()
                        .api(API_ABNORMAL_CHECK)
                        .body(provider().devBody().chain("state", state)
                                .chain("source", SdkPreference.get("key_login_type", "4399")))
                        .execute(JSONModel.class, new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> result) {
                                if (result.code() == CODE_KICK) {
                                    JSONObject data = result.data().json();
                                    if (data != null) {
                                        KickoffDialog.show(data.optString("content"),
                                                data.optString("btn_ok", Res.getString(R.string.m4399_action_confirm)),
                                                data.optInt("time", 30));
                                    }
                                }
                            }
                        });
            }
        };
    }

    /**
     * Adds the action name and current user state to the device body and posts it. Whenever the
     * reply carries JSON, its code, msg and buttons go to ApiAccount.kickOut, whatever the code
     * is.
     */
    private static void sendState(String action) {
        HashMap<String, String> body = OperateProvider.get().devBody();
        body.put("action", action);
        body.put("state", OperateProvider.get().user().state);

        Request.post()
                .api(OperateProvider.get().config().statistics.collectUrl)
                .body(body)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.data() != null && result.data().json() != null) {
                            ApiAccount.kickOut(OperateProvider.get().gameActivity(),
                                    result.code(), result.data().json().optString("msg"),
                                    result.data().json().optJSONArray("buttons"));
                        }
                    }
                });
    }

    void start() {
        if (alreadyStart) {
            return;
        }

        alreadyStart = true;

        ConfigModel config = provider().config();
        TimeMachine timeMachine = provider().timeMachine();
        // Report when switching the application in foreground/background.
        timeMachine.addActionObserver(newActionObserver());
        // Report the heartbeat when application is running in the foreground.
        timeMachine.addTimeObserver(newHeartbeatObserver(config.statistics.heartbeatTime));
        // Check the kick state if enabled.
        ConfigModel.Protect protect = config.protect;
        // The kick task is added only when the provider config enables it, ticking every
        // protect.everyTime seconds.
        if (protect.kickCheckEnabled) {
            timeMachine.addTimeObserver(newKickStateObserver(protect.everyTime));
        }
        // Start working.
        timeMachine.start();
    }
}
