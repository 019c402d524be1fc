/*
 * Builds the signed form body for a payment order, posts it, and turns the server's reply into a
 * single result for the caller's listener. doPost must run first: it stores the request that
 * doRequest, the failure reports and the captcha retry all reuse. A transport failure is reported
 * and passed on unchanged. Otherwise onStat reads the "stat" field and picks one path: success, a
 * captcha and then a resend, test-mode notice, the identity-verification dialog, or a generic
 * failure. The verification dialog can later unlock the order's coupon and close the activity.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.aga.anti.AuthDialogProvider;
import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fire a payment request to server, and listen to the response message.
 */
public class OrderPoster {
  /**
   * Result code for the identity-verification case; that result also carries the server's response
   * data so the caller can inspect it.
   */
  public static final int ERROR_AGA = 256;

  /**
   * Has no branch of its own in onStat, so it is treated like any unknown stat value.
   */
  public static final String MARK_REPEAT = "mark_repeat";
  /**
   * This stat makes onStat show a captcha and, unless the captcha reports 1, resend the same
   * request.
   */
  public static final String UNUSUAL = "request_unusual";

  // BZ mode.
  private static final String BZ_SUCCESS = "bz_success";
  // AGA
  private static final String IDCARD_NONE = "idcard_none";
  /**
   * These four stat values all show the verification dialog and end with an ERROR_AGA result.
   */
  private static final String IDCARD_LESS_8 = "idcard_less_8";
  private static final String IDCARD_LESS_16 = "idcard_less_16";
  private static final String IDCARD_LESS_18 = "idcard_less_18";

  /**
   * Set only by doPost; a later doPost replaces it, and a captcha retry resends it with the same
   * body.
   */
  private Request request;

  /**
   * Later puts overwrite earlier ones, so devBody is the base, order.extra may override it, and
   * every fixed key written afterwards overrides extra.
   */
  public static Map<String, String> buildBody(final OrderModel order) {
    final String commodity = order.getCommodity().value();
    String channelId = order.channelId();

    Map<String, String> body = OperateProvider.get().devBody();
    body.putAll(order.extra);
    body.put("ac", "api");
    body.put("mark", order.mark());
    body.put("cp_mark", order.origin.mark());
    body.put("pay_money", String.valueOf(order.payable()));
    body.put("jelock", "1");

    CouponEntity couponEntity = order.coupon();
    // Coupon keys are sent only when the order has a coupon; otherwise they are absent, not empty.
    if (couponEntity != null) {
      body.put("coupon_id", order.couponId());
      body.put("coupon_quota", String.valueOf(couponEntity.quota));
    }

    body.put("subject", Encode.urlEncode(commodity));
    body.put("pay_type", channelId);

    // section: user
    UserModel user = OperateProvider.get().user();
    body.put("uid", user.uid);
    body.put("uname", user.name);
    body.put("token", user.accessToken);
    body.put("server", user.server);
    // section: signature
    String identity = ApiRecharge.singleton().config().gameUnion;
    ConfigModel config = OperateProvider.get().config();

    body.put("game_union", identity);
    body.put("game_name", config.basic.gameName);
    // Base64-encodes seven values in a fixed order, hashes them with MD5 and keeps characters 8 to
    // 23, which is 16 characters. The name is URL-encoded here as well, so changing any value or
    // its order changes the signature.
    body.put("sdk_sign", Sign.md5(Encode.base64(
        identity, channelId, order.payable(),
        order.mark(),
        user.uid, Encode.urlEncode(user.name), user.accessToken)
    ).substring(8, 24));

    // passthrough value from CP.
    body.put("backupInfo", buildExtra(order.origin.passthrough()));
    return body;
  }

  /**
   * Returns the pass-through as compact JSON object text: "{ \"a\": 1 }" gives "{\"a\":1}". Null,
   * empty, invalid JSON or JSON that is not an object gives "{}".
   */
  private static String buildExtra(String passThrough) {
    try {
      if (!TextUtils.isEmpty(passThrough)) {
        return new JSONObject(passThrough).toString();
      }
    } catch (JSONException e) {
      // Fall back to an empty JSON object.
      e.printStackTrace();
    }
    return new JSONObject().toString();
  }

  /**
   * Sends the stored request. A failed call is reported with the request body and status code, and
   * the original failed result reaches the listener unchanged.
   */
  private void doRequest(
      final FragmentActivity activity, final OrderModel order,
      final AlListener<JSONModel> listener) {
    request.execute(
        JSONModel.class, new AlListener<JSONModel>() {
          @Override
          public void onFinished(AlResult<JSONModel> result) {
            if (!result.success()) {
              new OpeExpReport().action("pay.order")
                  .params(request.body())
                  .errorResponse(String.valueOf(result))
                  .statusCode(result.code())
                  .report();

              listener.onFinished(result);
              return;
            }

            onStat(activity, order, result, listener);
          }
        });
  }

  /**
   * Converts a reply that arrived into one listener call. Each branch calls the listener once and
   * returns, except the captcha branch, which calls it later.
   */
  private void onStat(final FragmentActivity activity, final OrderModel order,
                      AlResult<JSONModel> result, AlListener<JSONModel> listener) {
    JSONObject json = result.data().json();

    // fields: stat / msg / error_msg
    final String stat = json.optString("stat", "error");
    // The two fields are joined. If both are absent the text becomes the parse-error string. If
    // the joined text is exactly "null", for example an empty msg with error_msg "null", the
    // data-error string is used instead.
    String msg = json.optString("msg", "") + json.optString("error_msg", "");
    if (TextUtils.isEmpty(msg)) {
      msg = Res.getString(R.string.m4399_network_error_parse);
    } else if (TextUtils.equals(msg, "null")) {
      msg = Res.getString(R.string.m4399_ope_pay_status_failed_details_e_data);
    }

    switch (stat) {
      case "success":
        listener.onFinished(result);
        return;
      case UNUSUAL:
        // Captcha
        requestCaptcha(activity, order, listener);
        return;
      // Test-mode success is still reported as not successful, with code 41 and its own message,
      // so callers do not treat it as a paid order.
      case BZ_SUCCESS:
        listener.onFinished(
            new AlResult<JSONModel>(
                41, false, R.string.m4399_ope_pay_status_bz_mode_details));
        return;
      case IDCARD_LESS_8:
      case IDCARD_LESS_16:
      case IDCARD_LESS_18:
      case IDCARD_NONE:
        // Show aga dialog.
        showPayAuthDialog(activity, order, json, msg);
        listener.onFinished(new AlResult<JSONModel>(
            ERROR_AGA, false, R.string.m4399_ope_pay_status_failed_details_aga, result.data()));
        return;
      case MARK_REPEAT:
      default:
        // Every other stat, including MARK_REPEAT, is reported with status 3, and the server's
        // message is forwarded with the response data.
        new OpeExpReport().action("pay.order")
            .params(request.body())
            .errorResponse(String.valueOf(json))
            .statusCode(3)
            .report();

        listener.onFinished(new AlResult<JSONModel>(3, false, msg,
                                                    result.data()));
    }
  }

  /**
   * Runs the verification flow from the dialog's positive button. Only on success, and only while
   * the activity is still valid, is the coupon unlocked and the activity finished. Unlocking comes
   * first because it needs the order before the screen goes away.
   */
  private void positiveClick(final Activity activity, final AgaDialog dialog,
                             final OrderModel orderModel) {
    AuthDialogProvider.showPayAuthDialog(
        activity, dialog, new AlListener<Void>() {
          @Override
          public void onFinished(AlResult<Void> result) {
            if (result.success() && AlChecker.isActivityValid(activity)) {
              // Unlock the coupon if needed.
              if (orderModel.hasCoupon()) {
                orderModel.coupon().unlockIfNeed(
                    orderModel.origin.mark(), orderModel.payable(), orderModel.status());
              }
              // Finish this activity at once after the aga auth dialog succeeds.
              activity.finish();
            }
          }
        }
    );
  }

  /**
   * A captcha result of 1 ends the order with a non-success code 1 and the "evaded" message. Any
   * other value resends the stored request, which may again lead back here.
   */
  private void requestCaptcha(final FragmentActivity activity, final OrderModel order,
                              final AlListener<JSONModel> listener) {
    OrderCaptcha captcha = new OrderCaptcha(activity) {
      @Override
      protected void onFinished(int success) {
        if (success == 1) {
          listener.onFinished(
              new AlResult<JSONModel>(
                  1, false, R.string.m4399_ope_pay_captcha_msg_evaded));
          return;
        }

        OrderPoster.this.doRequest(activity, order, listener);
      }
    };
    captcha.show();
  }

  /**
   * Fills an AddictionModel from the same reply. The link button opens the game-box page using its
   * detailUrl and forumsId, and the positive button leads to positiveClick.
   */
  private void showPayAuthDialog(
      final Activity activity, final OrderModel order, JSONObject json, String tip) {
    final AddictionModel model = new AddictionModel();
    model.parse(json);

    final AgaDialog dialog = new AgaDialog(
        activity, model, tip, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Start game box page.
        startGameBoxPage(activity, model.detailUrl, model.forumsId);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        positiveClick(activity, (AgaDialog) dialog, order);
      }
    });

    dialog.show();
  }

  /**
   * An empty tid is logged and ignored. When the router action exists, the thread id is the number
   * after the last '-', so "t-123" gives 123. No '-' or a non-numeric tail gives 0. Otherwise tid
   * is opened as a URL in a full-screen forum page.
   */
  private void startGameBoxPage(final Activity activity, String tid, int fid) {
    if (TextUtils.isEmpty(tid)) {
      AlLog.e("WARNING:  error for url isEmpty");
      return;
    }
    if (GameBoxAction.support("com.m4399.gamecenter.action.ROUTER")) {
      int threadId = 0;
      if (tid.contains("-")) {
        String threadIdString = tid.substring(tid.lastIndexOf("-") + 1);
        try {
          threadId = Integer.parseInt(threadIdString);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_recharge)
          .post(
              threadId,
              fid,
              "extra_pay_anti")
          .start(activity);
    } else {
      HtmlFullScreenFragment54.Creator().clazz(BBSFragment.class)
          .url(tid)
          .navigation(1).start(
          activity, OperateActivity.class
      );
    }
  }

  /**
   * The snapshot is applied after buildBody, so its entries win over any built key. In test mode
   * both the "ac" value and the target URL are replaced.
   */
  public void doPost(
      FragmentActivity activity, OrderModel order, Map<String, String> snapshot,
      AlListener<JSONModel> listener) {
    ApiRecharge ape = ApiRecharge.singleton();
    Map<String, String> body = buildBody(order);
    body.putAll(snapshot);

    String api = ApiProvider.API_PAY;
    if (ape.isBzTestMode()) {
      body.put("ac", "department");
      api = ape.config().bzTestUrl;
    }

    request = Request.post().api(api).body(body);
    doRequest(activity, order, listener);
  }
}
