/*
 * Keeps the seconds left before each delayed coupon can be received, and counts them down during
 * foreground play. request() posts the user's state, merges the per-coupon values from a code 200
 * response into the shared JSON under the current uid prefix, then starts the countdown through
 * init(). A TimeMachine task ticks countDown(), which lowers every positive entry by the elapsed
 * amount and stops at 0. Entries of all users share the one object: getLeastRemainTime() reads
 * only the current user's entries, and removeTimeObserver() stops ticking without clearing them.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delayed coupons: coupons a user can receive after playing for a while.
 * <p>
 * The seconds left for each coupon are kept in one JSON object under "uid-couponId" keys, filled
 * from the server and from the pages that sync it, and counted down while the game is in the
 * foreground.
 */
public class DelayedCouponController {
    private static final String API_DELAY_COUPON = "https://m.api.example/openapiv2/gbcoupon-delay.html";

    /**
     * Shared by the countdown, request() and the pages through getDelayCouponJson(). Keys of all
     * users are mixed, so readers must filter by userPrefix().
     */
    private final JSONObject mDelayCouponJson = new JSONObject();
    private TimeMachine mTimeMachine;
    private TimeMachine.PeriodTask mCountDownTask;

    /**
     * The dash keeps uids apart when one is a prefix of another: uid 12 gives "12-", which does
     * not match the key "123-5".
     */
    private String userPrefix() {
        return OperateProvider.get().user().uid + "-";
    }

    private void countDown(long elapse) {
        // Keys are copied first, so the updates below never run while a key iterator over the same
        // object is open.
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = mDelayCouponJson.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }

        for (String key : keys) {
            // optInt gives 0 for a missing or non-numeric value, so the check below skips such
            // entries.
            int remain = mDelayCouponJson.optInt(key);
            if (remain > 0) {
                try {
                    // elapse is cast to int and the result stops at 0: 3 left with 5 elapsed
                    // becomes 0, not -2.
                    mDelayCouponJson.put(key, Math.max(0, remain - (int) elapse));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hands out the live object, not a copy, so a caller's puts change what is counted down.
     */
    public JSONObject getDelayCouponJson() {
        return mDelayCouponJson;
    }

    /**
     * Starts counting down, once; later calls leave the running countdown as it is.
     */
    public void init() {
        // A non-null mTimeMachine marks a running countdown; removeTimeObserver() sets it back to
        // null so that a later init() starts again.
        if (mTimeMachine != null) {
            return;
        }

        // A period of 1, matching the task's own period of 1 below.
        mTimeMachine = new TimeMachine(1);
        mCountDownTask = new TimeMachine.PeriodTask(1) {
            @Override
            public void onTick(boolean inForeground, long sinceStart, long sinceLast, long elapse) {
                // Only play time counts.
                if (inForeground) {
                    countDown(elapse);
                }
            }
        };
        mTimeMachine.addTimeObserver(mCountDownTask);
        mTimeMachine.start();
    }

    /**
     * Stops the countdown, e.g. on logout. The kept seconds stay for the next init().
     */
    public void removeTimeObserver() {
        if (mTimeMachine != null) {
            mTimeMachine.cancel();
            mTimeMachine.removeTimeObserver(mCountDownTask);
            // Setting both fields to null is what lets a later init() build a new machine and
            // task.
            mTimeMachine = null;
            mCountDownTask = null;
        }
    }

    /**
     * The fewest seconds left among the current user's coupons, 0 when one is ready or none is
     * kept.
     */
    public int getLeastRemainTime() {
        String prefix = userPrefix();
        // -1 stands for none found yet; the first matching key always replaces it.
        int least = -1;
        for (Iterator<String> it = mDelayCouponJson.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                int remain = mDelayCouponJson.optInt(key);
                // E.g. for uid 7, keys "7-a" at 30 and "7-b" at 0 give 0, so a ready coupon wins
                // over one still counting.
                if (least < 0 || remain < least) {
                    least = remain;
                }
            }
        }
        return least < 0 ? 0 : least;
    }

    /**
     * Asks for the current user's delayed coupons. A response with code 200 carries in "result"
     * the seconds left per coupon id, the same shape the pages sync; they are kept and counted
     * down. The listener gets the response as it came.
     */
    public void request(final AlListener<Response> listener) {
        // Adds the user's state to the shared parameters that devBody() supplies.
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);

        Request.post()
                .api(API_DELAY_COUPON)
                .body(body)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A failed request may carry no data, so both the response and its JSON
                        // are checked for null.
                        JSONObject json = result.data() == null ? null : result.data().json();
                        if (json != null && json.optInt("code") == 200) {
                            // E.g. {"code":200,"result":{"15":120}} for uid 7 stores 120 under
                            // "7-15".
                            JSONObject coupons = json.optJSONObject("result");
                            if (coupons != null) {
                                String prefix = userPrefix();
                                for (Iterator<String> it = coupons.keys(); it.hasNext(); ) {
                                    String id = it.next();
                                    try {
                                        // put replaces an existing entry, so a fresh server value
                                        // overrides the local countdown for that coupon.
                                        mDelayCouponJson.put(prefix + id, coupons.optInt(id));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // An empty result object still reaches this and starts the
                                // countdown if it is not already running.
                                init();
                            }
                        }
                        // Always called, after any merge, whether or not the response was usable.
                        listener.onFinished(result);
                    }
                });
    }
}
