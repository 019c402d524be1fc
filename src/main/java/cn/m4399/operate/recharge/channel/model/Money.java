package cn.m4399.operate.recharge.channel.model;

import cn.m4399.operate.support.Prediction;

import java.util.Arrays;

/**
 * The wrapper for range strings of money.
 * e.g., 10-20 in continuous indicates [10,20], and 10,20 in discrete represents 10 and 20.
 */
abstract class Money {
    /**
     * A marker for no match. Callers test for "> NONE", so real amounts must be 0 or more.
     */
    final static int NONE = -1;

    /**
     * Build {@link Discrete} or {@link Continuous} by their respective pattern.
     *
     * @param money Money description which consists of numbers.
     * @return {@link Discrete} or {@link Continuous}.
     */
    static Money create(String money) {
        // Spaces are removed first. Any comma makes it Discrete; otherwise it is split on "-". "10
        // - 20" gives [10,20], and "5" gives min = max = 5.
        String moneyStr = money.replace(" ", "");
        return moneyStr.contains(",") ? new Discrete(moneyStr.split(",")) : new Continuous(moneyStr.split("-"));
    }

    int max;
    int min;

    boolean inRange(int money) {
        return min <= money && money <= max;
    }

    /**
     * The minimum money that can be chosen for `money`.
     *
     * @param money The original money wanted to buy.
     * @return For continuous money, the larger of `money` and `min`, or -1 if `money` is larger
     * than `max`. For discrete money, the smallest amount not less than `money`, or -1 if none.
     * @see Continuous#minMatched(int)
     * @see Discrete#minMatched(int)
     */
    abstract int minMatched(int money);

    /**
     * The maximum money that can be chosen for `money`.
     *
     * @param money The original money wanted to buy.
     * @return For continuous money, `money` itself, or -1 if `money` is larger than `max`.
     * For discrete money, the largest amount not less than `money`, or -1 if none.
     * @see Continuous#maxMatched(int)
     * @see Discrete#maxMatched(int)
     */
    abstract int maxMatched(int money);

    /**
     * It hits the original money? In discrete, that is you should accurate inquiry your order.
     *
     * @param originMoney The original money you wanted to buy.
     * @return True if original money you wanted to buy is hit, otherwise false.
     * @see Continuous#isHit(int)
     * @see Discrete#isHit(int)
     */
    abstract boolean isHit(int originMoney);

    /**
     * Continuous of numbers.
     */
    public static class Continuous extends Money {
        Continuous(String[] money) {
            this.min = Integer.parseInt(money[0]);
            // Only the first and last pieces are read, so "10-15-20" gives min 10 and max 20.
            this.max = Integer.parseInt(money[money.length - 1]);
        }

        @Override
        int minMatched(int money) {
            // For 10-20: 5 gives 10, 15 gives 15 and 25 gives -1.
            return money > max ? Money.NONE : Math.max(money, min);
        }

        @Override
        int maxMatched(int money) {
            // This is not raised to min. For 10-20, 5 gives 5.
            return money > max ? Money.NONE : money;
        }

        @Override
        boolean isHit(int originMoney) {
            return inRange(originMoney);
        }

        @Override
        public String toString() {
            return "Continuous{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }

    /**
     * Discrete of numbers.
     */
    public static class Discrete extends Money {
        final private int[] range;

        Discrete(String[] money) {
            range = new int[money.length];
            for (int i = 0; i < money.length; i++) {
                range[i] = Integer.parseInt(money[i]);
            }
            // The ascending order is required. findOne and findReverse depend on it, and min and
            // max are read from the ends.
            Arrays.sort(range);
            min = range[0];
            max = range[range.length - 1];
        }

        /**
         * Find one that matched condition `predicate`.
         *
         * @param predicate Condition.
         * @return Money matched.
         */
        private int findOne(Prediction<Integer> predicate) {
            for (int moneyLevel : range) {
                if (predicate.test(moneyLevel)) return moneyLevel;
            }
            return NONE;
        }

        /**
         * Find in reverse way.
         *
         * @param predicate Condition.
         * @return Money matched.
         */
        private int findReverse(Prediction<Integer> predicate) {
            for (int i = range.length - 1; i > -1; i--) {
                if (predicate.test(range[i])) return range[i];
            }
            return NONE;
        }

        @Override
        int minMatched(final int money) {
            // For [10,30,50], 20 gives 30 and 60 gives -1.
            return findOne(new Prediction<Integer>() {
                @Override
                public boolean test(Integer single) {
                    return money <= single;
                }
            });
        }

        @Override
        int maxMatched(final int money) {
            // This scans from the top, so it gives max whenever money <= max. For [10,30,50], 20
            // gives 50.
            return findReverse(new Prediction<Integer>() {
                @Override
                public boolean test(Integer single) {
                    return money <= single;
                }
            });
        }

        @Override
        boolean isHit(final int originMoney) {
            return findOne(new Prediction<Integer>() {
                @Override
                public boolean test(Integer single) {
                    return originMoney == single;
                }
            }) != NONE;
        }

        @Override
        public String toString() {
            return "Discrete{" +
                    "range=" + Arrays.toString(range) +
                    '}';
        }
    }
}
