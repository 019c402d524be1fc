package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.provider.OperateProvider;

/**
 * The OperateConfig.Builder helps to build an instance of {@link OperateConfig}.
 */
public class OperateConfig {
    private final boolean mDebugEnabled;
    private final int mOrientation;
    private final String mGameKey;
    private final boolean mForCloud;
    private final PopLogoStyle mPopLogoStyle;
    private final PopWinPosition mPopWinPosition;
    private final boolean mSMEnable;
    private final boolean mCheckEnable;
    private final int mLoginOrientation;
    private final boolean mCompatNotch;
    private final Context mAppContext;
    /**
     * Not final and package-visible, so classes in this package can change it after build.
     */
    boolean mSupportExcess;

    /**
     * Copies the builder's values. Later builder changes do not reach this config.
     */
    public OperateConfig(OperateConfig.Builder builder) {
        mAppContext = builder.appContext;
        mDebugEnabled = builder.debugEnabled;
        mOrientation = builder.orientation;
        mLoginOrientation = builder.loginOrientation;
        mSupportExcess = builder.supportExcess;
        mGameKey = builder.gameKey;
        mForCloud = builder.forCloud;
        mPopLogoStyle = builder.popLogoStyle;
        mPopWinPosition = builder.popWinPosition;
        mSMEnable = builder.mSMEnable;
        mCheckEnable = builder.mCheckEnable;
        mCompatNotch = builder.compatNotch;
    }

    public boolean compatNotch() {
        return mCompatNotch;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public String getGameKey() {
        return mGameKey;
    }

    public int getLoginOrientation() {
        // -1 is the builder's "unset" marker. Example: setOrientation(PORTRAIT) with no
        // setLoginOrientation gives PORTRAIT for login too.
        return mLoginOrientation == -1 ? mOrientation : mLoginOrientation;
    }

    public int getOrientation() {
        // Cloud configs are always portrait. Otherwise the orientation the game activity currently
        // requests wins, and the configured value applies only when no game activity is known.
        Activity game = OperateProvider.get().gameActivity();
        return isForCloud() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                game == null ? mOrientation : game.getRequestedOrientation();
    }

    public int getPopLogoStyle() {
        // Maps the enum to 0..3 in declared order, ONE=0 through FOUR=3. Switching on a null style
        // throws NullPointerException; the builder defaults to POPLOGOSTYLE_ONE.
        switch (mPopLogoStyle) {
            case POPLOGOSTYLE_FOUR:
                return 3;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_ONE:
            default:
                return 0;
        }
    }

    public PopWinPosition getPopWinPosition() {
        return mPopWinPosition;
    }

    public boolean getSMEnable() {
        return mSMEnable;
    }

    public boolean isCheckEnable() {
        return mCheckEnable;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public boolean isForCloud() {
        return mForCloud;
    }

    public boolean isPortrait() {
        // Only the plain and sensor portrait constants count as portrait.
        int ori = getOrientation();
        return ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isSupportExcess() {
        return mSupportExcess;
    }

    @Override
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + mDebugEnabled +
                ", mOrientation=" + mOrientation +
                ", mGameKey='" + mGameKey + '\'' +
                ", mForCloud=" + mForCloud +
                ", mPopLogoStyle=" + mPopLogoStyle +
                ", mPopWinPosition=" + mPopWinPosition +
                ", mSMEnable=" + mSMEnable +
                ", mCheckEnable=" + mCheckEnable +
                ", mLoginOrientation=" + mLoginOrientation +
                ", mCompatNotch=" + mCompatNotch +
                ", mSupportExcess=" + mSupportExcess +
                '}';
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE,
        POPLOGOSTYLE_FOUR
    }

    public enum PopWinPosition {
        /**
         * Middle left
         */
        POS_LEFT,
        /**
         * Bottom
         */
        POS_BOTTOM,
        /**
         * Middle right
         */
        POS_RIGHT,
        /**
         * Top.
         */
        POS_TOP
    }

    public static class Builder {
        Context appContext;
        boolean debugEnabled;
        int orientation;
        /**
         * -1 means "follow orientation" in getLoginOrientation.
         */
        int loginOrientation = -1;
        String gameKey;
        boolean forCloud;
        PopLogoStyle popLogoStyle;
        boolean compatNotch;
        boolean supportExcess;
        PopWinPosition popWinPosition;
        boolean mSMEnable;
        boolean mCheckEnable;

        /**
         * The {@link Builder} constructor.
         *
         * @param context The context.
         */
        public Builder(Context context) {
            // A null context leaves appContext null. Only the application context is kept, so the
            // config does not hold an Activity.
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            initDefaultValues();
        }

        private void initDefaultValues() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            mSMEnable = true;
            mCheckEnable = true;
        }

        /**
         * Only these four constants are accepted. The setters ignore any other value and keep the
         * previous one.
         */
        private boolean validOrientation(int ori) {
            return ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                    ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * Build the config.
         *
         * @return The {@link OperateConfig} object.
         */
        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        /**
         * Set whether checking is enabled.
         *
         * @param checkEnable true(default)
         * @return The OperateConfig.Builder object.
         */
        public Builder setCheckEnable(boolean checkEnable) {
            mCheckEnable = checkEnable;
            return this;
        }

        /**
         * Set whether debug mode is enabled.
         *
         * @param debugEnabled false(default)
         * @return The OperateConfig.Builder object.
         */
        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * Set to true if the project is running with 4399 cloud gaming.
         *
         * @param forCloud The flag for that. true if for cloud android gaming else false.
         * @return The OperateConfig.Builder object.
         */
        public Builder setForCloud(boolean forCloud) {
            this.forCloud = forCloud;
            // Sets portrait whatever the flag value. An earlier setOrientation is overwritten and
            // a later one replaces this, though getOrientation still returns portrait while
            // forCloud is true.
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * Game orientation for login.
         * Attention: using {@link #setOrientation(int)} to set orientation.
         *
         * @param orientation For login:{@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}
         *                    or {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}
         * @return The OperateConfig.Builder object.
         */
        public Builder setLoginOrientation(int orientation) {
            if (validOrientation(orientation)) {
                // An unaccepted value is ignored, leaving -1 or the last accepted one.
                this.loginOrientation = orientation;
            }
            return this;
        }

        /**
         * Set current screen orientation.
         * Attention: using {@link #setLoginOrientation(int)} to set login orientation.
         *
         * @param orientation {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}
         *                    Or {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}
         * @return The OperateConfig.Builder object.
         */
        public Builder setOrientation(int orientation) {
            if (validOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        /**
         * Set supports to calculate the exceeding part of the order.
         *
         * @param supportExcess True to support.
         * @return The {@link OperateConfig.Builder} object.
         * @see Order#supportExcess()
         */
        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        /**
         * Set whether SM is enabled. Default is true.
         *
         * @param SMEnable true(default)
         * @return The OperateConfig.Builder object.
         */
        public Builder setSMEnable(boolean SMEnable) {
            mSMEnable = SMEnable;
            return this;
        }
    }
}
