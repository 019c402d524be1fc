/*
 * Parses the achievement list response into AchievementDetail objects. Each list entry contributes
 * its id, name, hidden flag and target step count, plus its rarity counts and, when present, the
 * user's completion time and step progress.
 */
package cn.m4399.operate.service.achievement;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts empty and is replaced only when the response has a list array; otherwise the previous
 * list is kept.
 */
public class AchievementModel implements ResponseModel {
    public List<AchievementDetail> achievementList = new ArrayList<>();

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Success depends only on the HTTP state code being 200, not on any field of the body.
        return 200 == stateCode;
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("list");

        if (null != array) {
            achievementList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                AchievementDetail ad = new AchievementDetail();
                try {
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    if (null == jsonObject) {
                        continue;
                    }

                    ad.id = jsonObject.optString("achievement_id");
                    // Any non-zero is_hide counts as hidden; a missing key reads as 0 and so
                    // counts as visible.
                    ad.isHide = jsonObject.optInt("is_hide") != 0;
                    ad.totalStepCounted = jsonObject.optInt("target_step");

                    JSONObject personStatistics = jsonObject.optJSONObject("achievement_rarity");
                    // Rarity statistics are always created, so readers need no null check; without
                    // an achievement_rarity object both counts stay 0.
                    ad.rarityStatistics = new AchievementDetail.RarityStatistics();

                    if (null != personStatistics) {
                        ad.rarityStatistics.countCompleted = personStatistics.optInt
                                ("count_completed");
                        ad.rarityStatistics.countAll = personStatistics.optInt("count_all");
                    }

                    ad.name = jsonObject.optString("achievement_name");

                    JSONObject personalObject = jsonObject.optJSONObject("user_achievement");

                    if (null != personalObject) {
                        long completeTime = personalObject.optLong("complete_time");
                        String date;
                        int currentStep = personalObject.optInt("step");
                        // personalAchieve is set only when user_achievement exists and stays null
                        // otherwise.
                        ad.personalAchieve = new AchievementDetail.PersonalAchieve();

                        if (completeTime != 0) {
                            // complete_time is in seconds and is scaled to milliseconds, so
                            // 1500000000 becomes 1500000000000 ms. The date is then formatted in
                            // the device's default time zone.
                            Date second = new Date(completeTime * 1000);
                            date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)
                                    .format(second);
                        } else {
                            // The string "0" marks an achievement that is not yet completed;
                            // PersonalAchievementProvider.update checks for it.
                            date = "0";
                        }
                        ad.personalAchieve.achieveTime = date;
                        ad.personalAchieve.currentSteps = String.valueOf(currentStep);
                    }
                    achievementList.add(ad);
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
    }
}
