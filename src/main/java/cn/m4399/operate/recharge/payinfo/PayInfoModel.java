/*
 * Holds the pay-info reply. isSuccess requires code 200 and a non-empty "result". parse then reads
 * the same object twice, once into CouponModel and once into VipModel. Fields that are absent keep
 * their defaults: null strings, 0 numbers and false flags, except interruptEmpty, which starts
 * true.
 */
package cn.m4399.operate.recharge.payinfo;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.status.PaySuccessModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrap full response data from getting payInfo.
 */
public class PayInfoModel implements ResponseModel {
  CouponModel couponModel;
  VipModel vipModel;

  @Override
  public boolean isSuccess(int status, JSONObject json) {
    return new JSONLint().same(200, "code")
        .notEmpty("result")
        .on(json);
  }

  @Override
  public void parse(JSONObject json) {
    couponModel = new CouponModel();
    couponModel.parse(json);

    vipModel = new VipModel();
    vipModel.parse(json);
  }

  /**
   * Coupon model.
   */
  public static class CouponModel {
    public BaseCouponModel best;
    public BaseCouponModel delayed;

    /**
     * Both entries are always created, even when their JSON object is missing, so callers can read
     * best and delayed without a null check; their fields are then left null or 0.
     */
    public void parse(JSONObject json) {
      best = new BaseCouponModel();
      best.parse(json.optJSONObject("best"));
      delayed = new BaseCouponModel();
      delayed.parse(json.optJSONObject("delayed"));
    }

    public static class BaseCouponModel {
      public String id;
      String name;
      public String quota;
      String minRecharge;
      String expireTime;
      String expire;
      String useTime;
      String limitGames;
      String status;
      int useAble;
      int iconType;
      String iconTitle;
      int type;

      public void parse(JSONObject json) {
        if (json == null) {
          return;
        }
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optString("quota");
        minRecharge = json.optString("min_recharge");
        expireTime = json.optString("expire_time");
        expire = json.optString("expire");
        useTime = json.optString("use_time");
        limitGames = json.optString("limit_games");
        status = json.optString("status");
        iconTitle = json.optString("icon_title");
        useAble = json.optInt("useable");
        type = json.optInt("type");
        iconType = json.optInt("icon_type");
      }
    }
  }

  /**
   * VIP model
   */
  public static class VipModel {
    /**
     * Filled from "vipInfo" and "interrupt". When either object is absent, its fields keep their
     * defaults; upgradeField and levels can then be null.
     */
    String text;
    String url;
    boolean show;
    public String addCurrentPayMoneyVipLevel;
    String vipLevel;
    String content;
    String linkName;
    String title;
    String leftBtnName;
    String rightBtnName;
    int needScore;
    int score;
    int nextLevel;
    int rate;
    String maxText;
    String noVipText;
    String upgradeText;
    boolean highest;
    JSONArray upgradeField;
    JSONObject levels;
    /**
     * Stays true unless the reply contains an "interrupt" object.
     */
    boolean interruptEmpty = true;
    int level;
    PaySuccessModel.PaySuccessVipModel vipContents;


    public void parse(JSONObject json) {
      // VIP state.
      addCurrentPayMoneyVipLevel = json.optString("vipLevel");
      JSONObject vipInfo = json.optJSONObject("vipInfo");
      if (vipInfo != null) {
        level = vipInfo.optInt("level");
        // A level of 0 or below formats with an empty string instead of a number.
        vipLevel = Res.getString(R.string.m4399_ope_pay_vip_info_level,
                                 level > 0 ? level : "");
        text = vipInfo.optString("text");
        nextLevel = vipInfo.optInt("nextLevel");
        needScore = vipInfo.optInt("needScore");
        score = vipInfo.optInt("score");
        rate = vipInfo.optInt("rate");
        show = vipInfo.optInt("show") == 1;
        noVipText = vipInfo.optString("noVipText");
        maxText = vipInfo.optString("maxText");
        upgradeText = vipInfo.optString("upgradeText");
        upgradeField = vipInfo.optJSONArray("upgradeField");
        levels = vipInfo.optJSONObject("levels");
        highest = vipInfo.optInt("highest", 0) == 1;
      }

      // VIP up info
      JSONObject interrupt = json.optJSONObject("interrupt");
      if (interrupt != null) {
        interruptEmpty = false;
        title = interrupt.optString("title");
        // "content" is read both as text and, when it is an object, as a PaySuccessVipModel. Only
        // one of the two holds real data.
        content = interrupt.optString("content");
        if (interrupt.optJSONObject("content") != null) {
          vipContents = new PaySuccessModel.PaySuccessVipModel();
          vipContents.parse(interrupt.optJSONObject("content"));
        }
        JSONArray arrayBtn = interrupt.optJSONArray("buttons");
        if (arrayBtn != null) {
          // The first button gives the left label and the second the right label; a missing entry
          // leaves that label null.
          JSONObject left = arrayBtn.optJSONObject(0);
          if (left != null) {
            leftBtnName = left.optString("name");
          }
          JSONObject right = arrayBtn.optJSONObject(1);
          if (right != null) {
            rightBtnName = right.optString("name");
          }
        }
        JSONObject link = interrupt.optJSONObject("link");
        if (link != null) {
          linkName = link.optString("name");
          url = link.optString("url");
        }
      }
    }
  }
}
