/*
 * Answers screen questions from the game activity's configuration, window or display metrics,
 * falling back to the application's resources when no game activity is set, and builds strings by
 * plain concatenation. Each call reads the current state again, so results follow rotation and
 * configuration changes.
 */
package util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;

/**
 * Static helpers for the screen state and for building strings.
 */
public class OperateUtils {

    /**
     * The game activity's configuration, or the application's while no game activity is set.
     */
    private static Configuration configuration() {
        Activity game = OperateProvider.get().gameActivity();
        return (game != null ? game.getResources() : Res.resource()).getConfiguration();
    }

    private static int screenSize() {
        // The mask keeps only the size class: 0 undefined, 1 small, 2 normal, 3 large, 4 xlarge.
        return configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The current orientation, not the one the game requested (see {@link #orientationPortrait()}).
     */
    public static boolean isPortrait() {
        // An undefined orientation makes both isPortrait and isLandscape false.
        return configuration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The orientation set in the SDK config, or requested by the game activity.
     */
    public static boolean orientationPortrait() {
        // Reads the SDK config, not the live configuration, so it keeps its value while the device
        // rotates.
        return OperateCenter.getInstance().getConfig().isPortrait();
    }

    /**
     * Judged from the display metrics: the screen is wider than high.
     */
    public static boolean isLandscapeScreen() {
        // A square display counts as not landscape.
        return Res.screenWidth() > Res.screenHeight();
    }

    /**
     * The screen is in the small size class.
     */
    public static boolean isSmallScreen() {
        return screenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * The screen is at most in the normal size class, i.e. not a large or xlarge screen.
     */
    public static boolean isCompact() {
        // An undefined size, value 0, also counts as compact.
        return screenSize() <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * The game window hides the status bar, by its window flag or by the decor view's UI flag.
     * False while no game activity is set.
     */
    public static boolean isFullScreen() {
        Activity game = OperateProvider.get().gameActivity();
        if (game == null) {
            return false;
        }
        Window window = game.getWindow();
        // Either check is enough, since the status bar can be hidden through the window attributes
        // or through the decor view.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Pages slide in from the bottom only in portrait.
     */
    public static boolean isSlideInEnabled() {
        // Follows the live orientation, so it changes when the device rotates.
        return isPortrait();
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // A null part is appended as the text null.
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Appends both parts to the builder and returns its text.
     */
    public static String join(StringBuilder builder, String first, String second) {
        // Changes the caller's builder, which keeps the two parts afterwards.
        return builder.append(first).append(second).toString();
    }

    public static String join(String first, String second, String third) {
        return concat(first, second, third);
    }

    public static String appendTail(StringBuilder builder, String last, String tail) {
        // Same result as join(builder, last, tail), so the builder is changed too.
        return join(builder, last, tail);
    }

    public static String addSuffix(String name, String suffix) {
        // A null suffix is appended as the text null, as with any string concatenation.
        return name + suffix;
    }

    public static String appendSuffix(String name, String suffix) {
        return addSuffix(name, suffix);
    }

    /**
     * The signature follows the body directly, with no separator.
     */
    public static String withSign(String body, String sign) {
        return body + sign;
    }

    public static StringBuilder builderOf(String head, String tail) {
        // new StringBuilder(null) throws NullPointerException, so head must not be null; a null
        // tail becomes the text null.
        return new StringBuilder(head).append(tail);
    }
}
