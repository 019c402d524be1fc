/*
 * Fills pay-screen views from coupon and VIP data. inflateCoupon fills a coupon card.
 * inflateVipMain shows, before payment, which VIP level this payment would reach, using the cached
 * pay info and the current order's payable amount. inflateVipSuccess runs after payment: it writes
 * the new level and score into the user's vipInfo, then delegates to inflateVip, which also lays
 * out the card when the VIP data has not changed. All of them read ApiRecharge's singleton
 * providers, so those must already hold data.
 */
package cn.m4399.operate.recharge.payinfo;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.coupon.CouponEntity;
import cn.m4399.operate.recharge.status.PaySuccessModel;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PayInfoInflator {

  // Update user's max vip level and integral after pay.
  private void updateVipLevel(PaySuccessModel.PaySuccessVipModel vip) {
    try {
      String vipInfo = new JSONStringer().object()
          .key("level").value(
              ApiRecharge.singleton().payInfo().provideVip().addCurrentPayMoneyVipLevel)
          .key("score").value(vip.score)
          .endObject().toString();
      OperateProvider.get().user().vipInfo = vipInfo;
    } catch (JSONException e) {
      // This should never happen!
      throw new RuntimeException(e);
    }
  }

  /**
   * A null coupon leaves the card untouched. iconType 0 hides the icon, 1 picks the exclusive
   * background and any other value picks the VIP one.
   */
  public void inflateCoupon(ViewGroup cardView, CouponEntity coupon) {
    if (coupon == null) {
      return;
    }

    TextView tvIcon = (TextView) cardView.findViewById(R.id.m4399_ope_pay_retain_coupon_tv_icon);
    TextView tvMoney = (TextView) cardView.findViewById(R.id.m4399_ope_pay_retain_coupon_tv_money);
    TextView tvLimit = (TextView) cardView.findViewById(
        R.id.m4399_ope_pay_retain_coupon_tv_min_recharge);
    TextView tvName = (TextView) cardView.findViewById(R.id.m4399_ope_pay_retain_coupon_tv_name);
    TextView tvPeriod = (TextView) cardView.findViewById(
        R.id.m4399_ope_pay_retain_coupon_tv_period);

    tvIcon.setVisibility(coupon.iconType == 0 ? View.GONE : View.VISIBLE);
    tvIcon.setText(coupon.iconTitle);
    tvIcon.setBackgroundResource(coupon.iconType == 1 ?
        R.drawable.m4399_ope_coupon_shape_icon_available_exclusive
        : R.drawable.m4399_ope_coupon_shape_icon_available_vip);

    tvMoney.setText(String.valueOf(coupon.quota));
    // A minimum recharge of 0 shows the no-threshold text instead of a condition amount.
    tvLimit.setText(coupon.minRecharge == 0 ?
        Res.getString(R.string.m4399_ope_pay_retain_coupon_no_threshold)
        : Res.getString(R.string.m4399_ope_message_pay_success_condition, coupon.minRecharge));
    tvName.setText(Html.fromHtml(coupon.name));
    tvPeriod.setText(Res.getString(R.string.m4399_ope_message_coupon_period, coupon.expireTime));
  }

  /**
   * When isVipUpdated is true, the view shows the update content and reports a one-time click
   * event whose id depends on vip.type. When false, it shows the plain text with smaller fonts and
   * tighter spacing. The text sizes set by inflateVipSuccess survive because only the false branch
   * resizes the level text.
   */
  void inflateVip(ViewGroup vipCardView, final PaySuccessModel.PaySuccessVipModel vip,
                  boolean isVipUpdated) {
    TextView tvVipLevel = (TextView) vipCardView.findViewById(R.id.m4399_ope_pay_vip_level);
    tvVipLevel.setText(String.format("%s ", vip.title));

    TextView tvIntegralTip = (TextView) vipCardView.findViewById(
        R.id.m4399_ope_pay_vip_level_integral);
    TextView tvTotalIntegral =
        (TextView) vipCardView.findViewById(R.id.m4399_ope_pay_vip_level_integral_score);
    tvTotalIntegral.setText(String.valueOf(vip.score));
    TextView tvNeedIntegral =
        (TextView) vipCardView.findViewById(R.id.m4399_ope_pay_vip_level_integral_need_score);
    tvNeedIntegral.setText(
        Res.getString(R.string.m4399_ope_pay_vip_info_score_prop, vip.nextScore));

    if (isVipUpdated) {
      tvIntegralTip.setText(vip.content);
      vipCardView.findViewById(R.id.m4399_ope_pay_vip_rl).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // This event is reported only once.
              EventReport.reportOnce(vip.type == 2 ? 143 : 142);
            }
          });
    } else {
      tvIntegralTip.setText(vip.text);
      tvVipLevel.setTextSize(24f);
      tvIntegralTip.setTextSize(10f);
      tvTotalIntegral.setTextSize(10f);
      tvNeedIntegral.setTextSize(10f);

      LinearLayout integralContainer = (LinearLayout) vipCardView.findViewById(
          R.id.m4399_ope_pay_vip_card_integral_ll);
      LinearLayout.LayoutParams containerLp =
          (LinearLayout.LayoutParams) integralContainer.getLayoutParams();
      containerLp.topMargin = Res.dip2px(10f);
      containerLp.bottomMargin = Res.dip2px(6);
      integralContainer.setLayoutParams(containerLp);

      LinearLayout vipInfoContainer = (LinearLayout) vipCardView.findViewById(
          R.id.m4399_ope_pay_vip_container_inner);
      vipInfoContainer.setPadding(
          vipInfoContainer.getPaddingLeft(), Res.dip2px(6f),
          vipInfoContainer.getPaddingRight(), Res.dip2px(10f)
      );
    }

    ProgressBar pb = (ProgressBar) vipCardView.findViewById(R.id.m4399_ope_upd_progress);
    // The percentage is truncated: a score of 30 against nextScore 120 gives 25.
    pb.setProgress((int) (vip.score * 1.0 / vip.nextScore * 100));
    boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
    // Only an updated card in landscape uses the landscape background; every other case uses the
    // portrait one. Corners are rounded to 8dp.
    RoundedBitmapDrawable roundedDrawable =
        RoundedBitmapDrawableFactory.create(Res.resource(), BitmapFactory.decodeResource(
            Res.resource(), isVipUpdated
                && !portrait ?
                R.drawable.m4399_ope_pay_vip_card_bg
                : R.drawable.m4399_ope_pay_vip_card_bg_port));
    roundedDrawable.setCornerRadius(Res.dip2px(8));
    ((ImageView) vipCardView.findViewById(R.id.m4399_ope_pay_vip_iv_card))
        .setBackground(roundedDrawable);
  }

  /**
   * Returns without touching any view when the VIP data is missing or hidden.
   */
  public void inflateVipMain(ViewGroup vipContainer, final PayInfoModel.VipModel vip) {
    if (vip == null || !vip.show) {
      return;
    }

    String text = null;
    // Skips the level logic when the level is empty or the literal "null"; text stays null and the
    // container is hidden below.
    if (!TextUtils.isEmpty(vip.addCurrentPayMoneyVipLevel)
        && !vip.addCurrentPayMoneyVipLevel.equals("null")) {
      int curVipLevel = Integer.parseInt(vip.addCurrentPayMoneyVipLevel);
      // Level 0 shows the no-VIP text. A level equal to the number of keys in levels counts as the
      // top level and shows the max text.
      if (curVipLevel == 0) {
        // 0 VIP
        text = vip.noVipText;
      } else if (curVipLevel == vip.levels.length()) {
        // The highest VIP
        text = vip.maxText;
      } else {
        // Points after this payment are the current score plus rate times the order's payable
        // amount.
        int totalIntegral = vip.score + vip.rate * ApiRecharge.singleton().order().payable();
        // Calculate the VIP level reachable with this payment
        for (int i = curVipLevel + 1; i <= vip.levels.length(); i++) {
          JSONObject item = vip.levels.optJSONObject(String.valueOf(i));
          // Only when the total points are larger than upgrade rules, we then turn to next level.
          if (item == null || totalIntegral < item.optInt("score")) {
            break;
          }
          // upgradeField names one or two keys of the level item, and their integer values fill
          // the upgradeText format.
          if (vip.upgradeField.length() > 1) {
            text = String.format(vip.upgradeText, item.optInt(vip.upgradeField.optString(0)),
                                 item.optInt(vip.upgradeField.optString(1)));
          } else {
            text = String.format(vip.upgradeText, item.optInt(vip.upgradeField.optString(0)));
          }
        }
      }
    }

    LinearLayout vipContainerLayout =
        (LinearLayout) vipContainer.findViewById(R.id.m4399_ope_pay_vip_container_ll);
    // If no next level is reachable, text is still null and the whole block is hidden.
    vipContainerLayout.setVisibility(text == null ? View.GONE : View.VISIBLE);
    if (text == null) {
      return;
    }

    TextView tvVipLevel = (TextView) vipContainer.findViewById(R.id.m4399_ope_pay_vip_level);
    // Add a trailing space on vivo devices.
    tvVipLevel.setText("vivo".equals(Build.BRAND) ?
        String.format("%s ", vip.vipLevel) : vip.vipLevel);
    ((TextView) vipContainer.findViewById(R.id.m4399_ope_pay_vip_desc)).setText(text);

    // The one-time event id depends on whether the user is already at the highest level.
    vipContainerLayout.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Click this hyperlink.
            EventReport.reportOnce(
                vip.highest ?
                    141
                    : 140);
          }
        });
  }

  /**
   * With no success VIP data or an empty title, the VIP block is hidden and the user's vipInfo is
   * left unchanged.
   */
  public void inflateVipSuccess(ViewGroup root) {
    PaySuccessModel.PaySuccessVipModel vipContents =
        ApiRecharge.singleton().paySuccessProvider().provide().paySuccessVipModel;
    if (vipContents == null || TextUtils.isEmpty(vipContents.title)) {
      root.findViewById(R.id.m4399_ope_pay_vip_rl).setVisibility(View.GONE);
      return;
    }
    // Update user's present vip level.
    updateVipLevel(vipContents);

    TextView tvVipLevel = (TextView) root.findViewById(R.id.m4399_ope_pay_vip_level);
    // Type 2 shows the upgrade icon and a bold 15sp level text.
    if (vipContents.type == 2) {
      root.findViewById(R.id.m4399_ope_pay_vip_upgrade_icon_iv).setVisibility(View.VISIBLE);
      tvVipLevel.setTextSize(15f);
      tvVipLevel.setTypeface(Typeface.DEFAULT_BOLD);
    }
    inflateVip(root, vipContents, true);
  }
}
