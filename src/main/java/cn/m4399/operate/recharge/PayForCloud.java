/*
 * Handles cross-app cloud pay in two directions. recharge checks an incoming argument map for
 * order fields, user state and uid, and device JSON. It then replaces the local device and user
 * with the supplied ones and, once the user sync succeeds, hands the order to
 * ApiRecharge.prepareRecharge. forward does the reverse: it packs an order, the current user, game
 * config and the raw device string into a broadcast for the game box package. Failed checks report
 * through the shared callback.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PayForCloud {
    /**
     * Broadcast action set by forward; setPackage limits delivery to the game box package.
     */
    private static final String ACTION_CLOUD_PAY = "PayForCloud.ACTION_CLOUD_PAY";

    final OperateCenter.OnRechargeFinishedListener callback;

    public PayForCloud(OperateCenter.OnRechargeFinishedListener callback) {
        this.callback = callback;
    }

    /**
     * Reports failure with success false and code 5, using the resource id as a localized message.
     */
    private void abort(int message) {
        callback.onRechargeFinished(false, 5, Res.getString(message));
    }

    /**
     * Empty or malformed input falls back to a fresh object, so the result is always a JSON object
     * string. For example "" becomes {"source":8002}, and {"a":1} becomes {"a":1,"source":8002}.
     * An existing source key is overwritten.
     */
    private String buildPassthrough(String passthrough) {
        JSONObject o = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                o = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        o = o == null ? new JSONObject() : o;
        // Mark the order as coming from a cloud pay request
        try {
            o.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o.toString();
    }

    /**
     * Passes only when device parses as JSON with a non-empty DEVICE_MODEL. A parse error returns
     * false without calling abort.
     */
    private boolean checkDevice(String device) {
        try {
            JSONObject dev = new JSONObject(device);
            String model = dev.optString("DEVICE_MODEL", "");
            if (TextUtils.isEmpty(model)) {
                abort(R.string.m4399_ope_pay_cloud_error_device_error);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Both state and uid must pass AlText.nonEmpty.
     */
    private boolean checkUser(String state, String uid) {
        if (!AlText.nonEmpty(state, uid)) {
            abort(R.string.m4399_ope_pay_cloud_error_user_args);
            return false;
        }
        return true;
    }

    /**
     * Returns null after calling abort when money or mark is unusable, so the caller only needs a
     * null check.
     */
    private Order createOrder(Map<String, String> args) {
        int money = 0;
        // Money
        String moneyArg = args.get("money");
        if (moneyArg != null) {
            try {
                money = Integer.parseInt(moneyArg);
            } catch (Throwable ignore) {
                money = 0;
            }
        }
        // A missing value, a non-numeric value like "abc", and "0" all end at 0 and abort.
        // Negative numbers pass.
        if (money == 0) {
            abort(R.string.m4399_ope_pay_cloud_error_order_args);
            return null;
        }
        // Mark
        String mark = args.get("mark");
        if (TextUtils.isEmpty(mark)) {
            abort(R.string.m4399_ope_pay_cloud_error_order_args);
            return null;
        }
        Order order = new Order(money, mark);
        // Jelock
        String supportExcess = args.get("support_excess");
        boolean excess = false;
        if (supportExcess != null) {
            try {
                // parseBoolean yields true only for "true" in any case, so "yes" or "1" give
                // false.
                excess = Boolean.parseBoolean(supportExcess);
            } catch (Throwable ignore) {
            }
        }
        order.supportExcess(excess);
        // Commodity
        String commodity = args.get("commodity");
        if (!TextUtils.isEmpty(commodity)) {
            order.commodity(commodity);
        }
        // Passthrough
        order.passthrough(buildPassthrough(args.get("passthrough")));

        return order;
    }

    /**
     * Sends money and support_excess as strings, the same form createOrder parses on the receiving
     * side.
     */
    public void forward(Order order) {
        AlLog.v("Operate SDK: recharge forward to game box client");

        Intent intent = new Intent(ACTION_CLOUD_PAY);
        intent.setPackage(AlChecker.PKG_GAME_BOX);

        // Forward order args and others
        intent.putExtra("money", String.valueOf(order.money()));
        intent.putExtra("mark", order.mark());
        intent.putExtra("commodity", order.commodity());
        intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
        intent.putExtra("passthrough", order.passthrough());
        // Forward user info
        OperateProvider op = OperateProvider.get();
        UserModel user = op.user();
        // Only state, uid and server are forwarded from the user; recharge needs state and uid to
        // be non-empty.
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);
        // Forward game info
        OperateConfig config = OperateCenter.getInstance().getConfig();
        intent.putExtra("orientation", String.valueOf(config.getOrientation()));
        intent.putExtra("game_key", config.getGameKey());
        intent.putExtra("game_union", ApiRecharge.singleton().config().gameUnion);
        // Forward raw device info string
        intent.putExtra("device", op.devRaw());

        // sendBroadcast does not wait for a receiver, so the result below means sent, not paid.
        AlContext.appContext().sendBroadcast(intent);
        AlLog.v("Forward pay request: %s", intent.getExtras());

        // The forwarded result goes to ApiRecharge rather than to this object's callback.
        ApiRecharge.singleton().onFinished(new AlResult<Void>(42, true,
                R.string.m4399_ope_pay_cloud_message_forward));
    }

    /**
     * 替换设备信息，接受跨应用的充值请求
     *
     * @param activity 展示充值界面
     * @param args     充值参数
     */
    public void recharge(final Activity activity, final Map<String, String> args) {
        AlLog.v("Handle cloud pay request: %s", args);

        final String state = args.get("state");
        final String uid = args.get("uid");
        String dev = args.get("device");

        // Shown before any check, so every early return below must dismiss it.
        final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_pay_cloud_message_processing);

        // Check order args
        final Order origin = createOrder(args);
        // The || short-circuits. When createOrder fails, the user and device checks are skipped,
        // so only one abort is reported.
        if (origin == null || !checkUser(state, uid) || !checkDevice(dev)) {
            progress.dismiss();
            return;
        }
        // Patch SDK_VERSION to local SDK_VERSION
        try {
            // This parse matched in checkDevice, so dev is normally rewritten with the local
            // SDK_VERSION. On failure the original string is kept.
            JSONObject devObj = new JSONObject(dev);
            devObj.putOpt("SDK_VERSION", OperateProvider.version());
            dev = devObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Use the to-be-paid device save to OperateProvider and refresh related things
        final OperateProvider op = OperateProvider.get();
        // The patched device goes into both OperateProvider and ApiRecharge before the user sync
        // starts.
        op.syncCloudDevice(dev);

        final ApiRecharge ar = ApiRecharge.singleton();
        ar.resetForCloud(dev, uid);

        op.syncCloudUser(state, uid, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    op.gameActivity(activity);
                    // server_id is applied after the sync returns the user model. It is null when
                    // the map has no server_id.
                    op.user().server = args.get("server_id");
                    // Start pay
                    ar.prepareRecharge(activity, progress, origin, callback);
                } else {
                    abort(R.string.m4399_ope_pay_cloud_error_user);
                    progress.dismiss();
                }
            }
        });
    }
}
