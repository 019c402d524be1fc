/*
 * Wraps activity launches and short toasts so callers get a boolean or a silent no-op instead of
 * an exception. Launches from an activity apply the enter and exit animations held in AlContext
 * options. Launches and toasts without an activity go through AlContext.appContext(), so they
 * depend on a context having been installed first.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * The extension helpers for activity.
 */
public class ActivityExt {
    /**
     * Returns false when startActivity throws, for example when nothing resolves the intent; the
     * transition is applied only after a successful start.
     */
    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            final AlContext.Options options = AlContext.options();
            if (options != null) {
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * NEW_TASK is added because Android requires it when an activity is started from a
     * non-activity context such as the application context.
     */
    public static boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AlContext.appContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void toast(int resId) {
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skipped when there is no context, and also when the text is null or empty.
     */
    public static void toast(CharSequence text) {
        if (AlContext.appContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
