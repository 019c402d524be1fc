/*
 * Parses the response received after a successful payment into a VIP block, an activity block, a
 * claimable coupon box and two coupon lists, and answers whether any of them should be shown.
 * parse fills the pre-built sub-models from the top-level keys vip, activity, coupon_box and
 * coupons. Each nested class reads its own JSONObject with opt getters, so absent keys give empty
 * strings or zeros instead of throwing. hasRecommend and couponContainerVisible read the parsed
 * state afterwards.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaySuccessModel implements ResponseModel {

    // 按钮
    static class ButtonEntity {
        String name; // 按钮名称：立即使用、去微信领取
        String func; // 按钮功能标识，如 exit
        boolean obtainStyle; // 按钮样式：当值为0的时候，显示为领取按钮样式

        /**
         * A null object leaves name and func null and obtainStyle false.
         */
        private void parse(JSONObject json) {
            if (json == null) return;

            name = json.optString("name");
            func = json.optString("func");
            // A missing style defaults to 0, so an absent key also yields the claim style.
            obtainStyle = json.optInt("style", 0) == 0;
        }

        /**
         * Overwrites whatever parse set with the use-coupon label, the exit function and the
         * non-claim style.
         */
        void resetStatus() {
            name = Res.getString(R.string.m4399_ope_coupon_use);
            func = "exit";
            obtainStyle = false;
        }
    }

    // 优惠券集合
    static class PaySuccessCouponModel {
        String id; // 优惠券 id
        String name; // 优惠券名称
        String quota; // 优惠券金额
        String minRecharge; // 最少充值金额
        String expireTime; // 过期时间
        String useTime; // 使用时间
        String limitGames; // 限制游戏
        String status; // 状态
        String iconTitle; // icon标题
        int iconType; // icon图标样式类型

        ButtonEntity buttonEntity;

        /**
         * A ButtonEntity is created whenever json is non-null, even without a button key; its
         * fields then stay null and false.
         */
        private void parse(JSONObject json) {
            if (json == null) return;

            this.id = json.optString("id");
            this.name = json.optString("name");
            this.quota = json.optString("quota");
            this.minRecharge = json.optString("min_recharge");
            this.expireTime = json.optString("expire_time");
            this.useTime = json.optString("use_time");
            this.limitGames = json.optString("limit_games");
            this.status = json.optString("status");
            this.iconTitle = json.optString("icon_title");
            this.iconType = json.optInt("icon_type");
            this.buttonEntity = new ButtonEntity();
            buttonEntity.parse(json.optJSONObject("button"));
        }
    }

    // 优惠券领取集合
    static class PaySuccessBoxCouponObtain {
        /**
         * Only title starts as an empty string, so it is non-null even when no coupon_box arrived.
         */
        String title = ""; // 领取box title：coupon标题
        String quota; // 领取box quota：coupon 优惠券金额
        String minRecharge; // 领取box min recharge：最少充值金额
        String buttonText; // 领取box button：button名称

        private void parse(JSONObject json) {
            if (json == null) return;

            this.title = json.optString("title");
            this.quota = json.optString("quota");
            this.minRecharge = json.optString("min_recharge");
            JSONObject buttonObj = json.optJSONObject("button");
            // buttonText stays null without a button object, and that is the field hasRecommend
            // and couponContainerVisible test.
            if (buttonObj != null) {
                this.buttonText = buttonObj.optString("name");
            }
        }
    }

    // 推荐活动集合
    public static class PaySuccessActivitiesModel {
        public String title; // 活动名称
        public String url; // 跳转 url
        JSONObject enter; // 点击"进入"按钮，需要传递的参数
        /**
         * Set only when parse receives null; an instance whose parse was never called reports
         * false, that is, not empty.
         */
        boolean empty;

        public void parse(JSONObject object) {
            if (object == null) {
                this.empty = true;
                return;
            }

            this.title = object.optString("title");
            this.url = object.optString("url");
            this.enter = object.optJSONObject("enter");
        }
    }

    // vip推荐集合
    public static class PaySuccessVipModel {
        public String content; // 介绍内容
        public String title; // 特权：
        public String text; // 升级按钮
        public int score; // 用户当前成长值
        public int nextScore; // 用户等级升级
        public int type; // 样式显示：0为特权首充1为vip等级提升
        /**
         * Same rule as the activity model: true only after parse(null).
         */
        boolean empty;

        public void parse(JSONObject object) {
            if (object == null) {
                this.empty = true;
                return;
            }

            this.title = object.optString("title");
            this.content = object.optString("content");
            this.text = object.optString("text");
            this.score = object.optInt("score");
            this.nextScore = object.optInt("nextScore");
            this.type = object.optInt("type");
        }
    }

    // === 业务数据

    // vip
    public PaySuccessVipModel paySuccessVipModel = new PaySuccessVipModel();
    // 立即领券
    public PaySuccessBoxCouponObtain paySuccessBoxCouponObtain = new PaySuccessBoxCouponObtain();
    // 活动
    public PaySuccessActivitiesModel paySuccessActivitiesModel = new PaySuccessActivitiesModel();

    // 优惠券列表 1
    public ArrayList<PaySuccessCouponModel> paySuccessCompletedCouponList = new ArrayList<>();
    // 优惠券列表 2
    public ArrayList<PaySuccessCouponModel> paySuccessIncompleteCouponList = new ArrayList<>();

    public String paySuccessCompletedCouponTitle = "";
    public String paySuccessIncompleteCouponTitle = "";

    /**
     * Accepts only when the JSONLint checks pass: the code field must equal 200 and result must be
     * non-empty. The code argument itself is not consulted.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // vip
        paySuccessVipModel.parse(json.optJSONObject("vip"));
        // 活动
        paySuccessActivitiesModel.parse(json.optJSONObject("activity"));
        // 立即领券 box
        paySuccessBoxCouponObtain.parse(json.optJSONObject("coupon_box"));
        // 优惠券列表
        JSONArray couponsArray = json.optJSONArray("coupons");

        // Only the first two groups are read. Index 0 fills the completed list and its title,
        // index 1 the incomplete list and its title, and later groups are ignored. A null group
        // returns from the whole parse, so a null at index 0 leaves both lists empty.
        if (couponsArray != null) {
            for (int i = 0; i < couponsArray.length(); ++i) {
                JSONObject obj = couponsArray.optJSONObject(i);
                if (obj == null) return;

                if (i == 0) {
                    // 优惠券列表 1 Title
                    paySuccessCompletedCouponTitle = obj.optString("title");
                    // 优惠券列表 1 Data
                    JSONArray coupons1Array = obj.optJSONArray("coupons");
                    if (coupons1Array != null) {
                        for (int j = 0; j < coupons1Array.length(); ++j) {
                            // Entries are appended without clearing, so parsing twice into one
                            // instance duplicates the lists. A null entry still adds a coupon
                            // whose fields are all unset.
                            PaySuccessCouponModel coupon = new PaySuccessCouponModel();
                            coupon.parse(coupons1Array.optJSONObject(j));
                            paySuccessCompletedCouponList.add(coupon);
                        }
                    }
                } else if (i == 1) {
                    // 优惠券列表 2 Title
                    paySuccessIncompleteCouponTitle = obj.optString("title");
                    // 优惠券列表 2 Data
                    JSONArray coupons2Array = obj.optJSONArray("coupons");
                    if (coupons2Array != null) {
                        for (int j = 0; j < coupons2Array.length(); ++j) {
                            PaySuccessCouponModel coupon = new PaySuccessCouponModel();
                            coupon.parse(coupons2Array.optJSONObject(j));
                            paySuccessIncompleteCouponList.add(coupon);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any block has content: a coupon-box button text, either coupon list non-empty, or
     * an activity or VIP object present. For example, a response with only a vip object gives
     * true, while one with none of the keys gives false.
     */
    boolean hasRecommend() {
        return !TextUtils.isEmpty(paySuccessBoxCouponObtain.buttonText)
                || paySuccessCompletedCouponList.size() > 0
                || paySuccessIncompleteCouponList.size() > 0
                || !paySuccessActivitiesModel.empty
                || !paySuccessVipModel.empty;
    }

    /**
     * Narrower than hasRecommend because the activity and VIP blocks are ignored; a response with
     * only vip gives false here.
     */
    public boolean couponContainerVisible() {
        // 只有 立即领券 与 优惠券列表 不为空时显示几个 view
        return !TextUtils.isEmpty(paySuccessBoxCouponObtain.buttonText)
                ||
                paySuccessCompletedCouponList.size() > 0
                || paySuccessIncompleteCouponList.size() > 0;
    }
}
