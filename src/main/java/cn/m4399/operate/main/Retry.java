/*
 * Gates a retry action. The first call, and any call after resetNetworkNormalState, checks
 * reachability with one GET. Once the network is reachable, each accepted retry starts a cooldown,
 * and calls made during it get BAD with a too-frequent toast.
 */
package cn.m4399.operate.main;

import android.os.CountDownTimer;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

public class Retry {
    private static final String CHECK = "https://api.example/openapiv2/check.html";

    private static int sTime = 0;
    private static int sInFuture = 0;
    private static CountDownTimer sDownTimer = null;
    private static boolean networkCheck = false;
    private static boolean networkNormal = false;

    public static void execute(final AlListener<Void> listener) {
        if (networkNormal) {
            postNoResponse(listener);
        } else {
            // While a check is in flight, further calls return without invoking their listener.
            if (!networkCheck) {
                networkCheck = true;
                Request.get().api(CHECK).execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        networkCheck = false;
                        if (result.success()) {
                            networkNormal = true;
                            postNoResponse(listener);
                        } else {
                            networkNormal = false;
                            // An unreachable network still reports OK, showing a network-error
                            // toast and starting no cooldown.
                            listener.onFinished(AlResult.OK);
                            ActivityExt.toast(R.string.m4399_ope_network_error);
                        }
                    }
                });
            }
        }
    }

    private static void postNoResponse(AlListener<Void> listener) {
        networkNormal = true;
        // The timer reference is cleared only in onFinish, so it keeps blocking retries even if
        // the tick count has not reached zero.
        if (sInFuture > 0 || sDownTimer != null) {
            listener.onFinished(AlResult.BAD);
            ActivityExt.toast(R.string.m4399_ope_main_retry_request_frequent);
        } else {
            if (sTime > 0) {
                ActivityExt.toast(R.string.m4399_ope_request_error);
            }
            startCountDown();
            listener.onFinished(AlResult.OK);
        }
    }

    public static void resetNetworkNormalState() {
        networkNormal = false;
    }

    private static void startCountDown() {
        // The cooldown grows by 5 s per finished cooldown, and sTime is capped at 3: 15, 20, 25,
        // then 30 s for every later retry.
        sInFuture = 15 + sTime * 5;

        sDownTimer = new CountDownTimer(sInFuture * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                sInFuture--;
            }

            @Override
            public void onFinish() {
                if (sTime < 3) {
                    sTime++;
                }
                sDownTimer.cancel();
                sDownTimer = null;
            }
        }.start();
    }
}
