/*
 * A plain, mutable data holder for one achievement. Its nested types carry the user's own progress
 * and the completion counts across all players.
 */
package cn.m4399.operate.api;

/**
 * One achievement of the game, with the user's progress on it.
 */
public class AchievementDetail {
    public String id;
    public String name;
    public boolean isHide;
    /**
     * The steps needed to complete the achievement.
     */
    public int totalStepCounted;
    /**
     * The user's progress, null when the user has none.
     */
    public PersonalAchieve personalAchieve;
    public RarityStatistics rarityStatistics;

    public static class PersonalAchieve {
        /**
         * The completion time as "yyyy/MM/dd HH:mm:ss", or "0" while not completed.
         */
        public String achieveTime;
        /**
         * A string, while totalStepCounted is an int, so comparing the two needs a parse.
         */
        public String currentSteps;
    }

    /**
     * How many players completed the achievement, out of all.
     */
    public static class RarityStatistics {
        /**
         * countCompleted out of countAll gives the rarity; e.g. 25 of 200 is 12.5%.
         */
        public int countAll;
        public int countCompleted;
    }
}
