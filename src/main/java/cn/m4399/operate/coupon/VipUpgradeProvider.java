/*
 * Schedules VIP upgrade notices. request() fetches a comma-separated list of delays in seconds for
 * the "sdk_pay_vip_notice" label, then posts the shared runnable once per delay. Each timed run
 * clears fromLogin and calls showDialog(). On success, showDialog() cancels the remaining timed
 * posts and shows a VipUpgradeDialog on the remembered activity or the game activity. On failure,
 * when fromLogin is set, it falls back to VipCouponProvider. The static mRequest flag blocks a
 * second schedule until the last listed delay passes or the label returns no cycle.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipUpgradeProvider {
    private final Handler handler;
    /**
     * True after construction, so a direct showDialog() counts as the login path; timed runs set
     * it false so they never chain to the coupon request.
     */
    public boolean fromLogin;
    private static final String API_VIP_NOTICE = "https://m.4399api.com/openapiv2/boxVip-notice.html";
    /**
     * Weak and static: shared by all instances, and it does not keep the activity from being
     * collected.
     */
    private static WeakReference<Activity> mActivityRef;
    /**
     * Static, so the guard holds across instances as well.
     */
    private static boolean mRequest;

    public VipUpgradeProvider() {
        this.handler = new Handler(Looper.getMainLooper());
        this.fromLogin = true;
    }

    public void request(Activity activity) {
        if (mRequest) {
            return;
        }
        mRequest = true;
        mActivityRef = new WeakReference<>(activity);
        HashMap<String, String> data = OperateProvider.get().devBody();
        data.put("key", "sdk_pay_vip_notice");
        Request.post()
                .api("https://m.4399api.com/openapiv2/label-index.html")
                .body(data)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (!result.success()) {
                            return;
                        }
                        String cycleText = result.data().json().optString("cycle");
                        if (cycleText.isEmpty()) {
                            mRequest = false;
                            return;
                        }
                        // Example: "30,120" posts runnable at 30 s and 120 s and clears mRequest
                        // at 120 s. The flag is released at the last entry's delay, not at the
                        // largest one.
                        String[] cycles = cycleText.split(",");
                        for (String cycle : cycles) {
                            handler.postDelayed(runnable, Integer.parseInt(cycle) * 1000L);
                        }
                        if (cycles.length > 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRequest = false;
                                }
                            }, Integer.parseInt(cycles[cycles.length - 1]) * 1000L);
                        }
                    }
                });
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            fromLogin = false;
            showDialog();
        }
    };

    public void showDialog() {
        HashMap<String, String> data = OperateProvider.get().devBody();
        data.put("state", OperateProvider.get().user().state);
        Request.post()
                .api(API_VIP_NOTICE)
                .body(data)
                .execute(VipUpgradeModel.class, new AlListener<VipUpgradeModel>() {
                    @Override
                    public void onFinished(AlResult<VipUpgradeModel> result) {
                        if (result.success()) {
                            // Removes every pending post of runnable, so one successful notice
                            // ends the schedule; the flag-reset post is a different Runnable and
                            // stays.
                            handler.removeCallbacks(runnable);
                            // Prefers the remembered activity while it is valid; otherwise it
                            // shows on the game activity and clears the stale reference.
                            if (mActivityRef != null && AlChecker.isActivityValid(mActivityRef.get())) {
                                new VipUpgradeDialog(mActivityRef.get(), result.data(), fromLogin).show();
                            } else {
                                new VipUpgradeDialog(OperateProvider.get().gameActivity(), result.data(), fromLogin).show();
                                if (mActivityRef != null) {
                                    mActivityRef.clear();
                                }
                            }
                        } else {
                            if (fromLogin) {
                                // vip会员和优惠券只能弹出一个对话框
                                VipCouponProvider.request();
                            }
                        }
                    }
                });
    }

    static class VipUpgradeModel implements ResponseModel {
        String title;
        String tips;
        String name;
        String url;
        JSONArray content;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Success requires "code" equal to 200 and a non-empty "result".
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            tips = json.optString("tips");
            content = json.optJSONArray("content");
            // Without a button object, name and url stay null, and the dialog's empty-url check
            // then skips opening ViceDialog.
            JSONObject button = json.optJSONObject("button");
            if (null != button) {
                name = button.optString("name");
                url = button.optString("url");
            }
        }
    }
}
