/*
 * Parses the response to a single achievement update: the rarity counts and the user's progress,
 * each left null when its object is absent. The completion time is turned from seconds into a
 * formatted date, or "0" when not completed, matching AchievementModel.
 */
package cn.m4399.operate.service.achievement;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PersonalAchievementModel implements ResponseModel {
    /**
     * PersonalAchievementProvider.update applies this model only when both fields are non-null.
     */
    public AchievementDetail.PersonalAchieve personalAchieve;
    public AchievementDetail.RarityStatistics rarityStatistics;

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        return 200 == stateCode;
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject jsonObject = json.optJSONObject("achievement_rarity");

        if (null != jsonObject) {
            rarityStatistics = new AchievementDetail.RarityStatistics();
            // Missing count fields read as 0.
            rarityStatistics.countAll = jsonObject.optInt("count_all");
            rarityStatistics.countCompleted = jsonObject.optInt("count_completed");
        }

        JSONObject personalObject = json.optJSONObject("user_achievement");
        if (null != personalObject) {
            personalAchieve = new AchievementDetail.PersonalAchieve();
            long completeTime = personalObject.optLong("complete_time");
            String date;
            int currentStep = personalObject.optInt("step");

            if (completeTime != 0) {
                Date second = new Date(completeTime * 1000);
                date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)
                        .format(second);
            } else {
                date = "0";
            }
            personalAchieve.achieveTime = date;
            personalAchieve.currentSteps = String.valueOf(currentStep);
        }
    }
}
