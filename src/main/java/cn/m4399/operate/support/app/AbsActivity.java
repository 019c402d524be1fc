/*
 * Hosts a fragment that is named by class in the launching Intent. Launcher builds that Intent:
 * the fragment class, an optional layout and theme, and an argument Bundle that is attached when
 * start runs. onCreate reads these extras and aborts when the application context is gone, when
 * the intent or fragment name is missing, or when the fragment can't be built. Otherwise it
 * applies the theme, the optional notch adaptation and the layout, then puts the fragment into the
 * container. addFragment and replaceFragment push further fragments with the configured
 * animations, and back presses and finish are forwarded to AbsFragment instances.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Reflect;

import java.io.Serializable;
import java.util.List;

/**
 * This class acts as the container activity which wraps the fragments.
 * Create the {@link Intent} with the args supported here.
 */

public abstract class AbsActivity extends FragmentActivity {
    /**
     * Intent extra keys that Launcher writes and initModel reads back.
     */
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";

    private String mFirstEntry;
    private Bundle mPassthrough;

    private int mLayoutId;
    private int mThemeId;

    public static AbsActivity.Launcher Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
        return new Launcher(activity, clazz);
    }

    private boolean initModel() {
        // If the application has terminated, try to do nothing.
        if (AlContext.appContext() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        // The layout defaults to the support layout, and the theme defaults to
        // AlContext.activityTheme().
        mLayoutId = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, R.layout.m4399_ope_support_activity);
        mThemeId = intent.getIntExtra(KEY_ACTIVITY_THEME, AlContext.activityTheme());
        mFirstEntry = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        mPassthrough = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

        // A missing or empty fragment name fails initialization, and onCreate then aborts.
        return !TextUtils.isEmpty(mFirstEntry);
    }

    public final void addFragment(Fragment addFragment) {
        AlContext.Options config = AlContext.options();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager
                .beginTransaction()
                .setCustomAnimations(
                        config.startInAnim, config.startOutAnim,
                        config.finishInAnim, config.finishOutAnim
                );
        // Adding to the back stack, named by the fragment class, lets a back press undo this add.
        transaction.addToBackStack(addFragment.getClass().getName());
        transaction
                .add(R.id.m4399_ope_fragment_container, addFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow finish directly to replace the exit animation.
        super.finish();

        AlContext.Options config = AlContext.options();
        if (config != null) {
            overridePendingTransition(config.finishInAnim, config.finishOutAnim);
        }

        // Only one AbsFragment is notified: the first visible one, or the fragment that is the
        // only entry. The size check counts every fragment, not only AbsFragments.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Notify the visible fragment, or the only one.
            if (fragment instanceof AbsFragment) {
                if (fragment.isVisible() || fragments.size() == 1) {
                    ((AbsFragment) fragment).onActivityFinish();
                    break;
                }
            }
        }
    }

    protected void onAborted() {
        if (AlContext.appContext() != null) {
            ActivityExt.toast(R.string.m4399_error_broken_state);
        }

        // This calls the superclass finish directly, so there is no exit animation and no
        // onActivityFinish notification.
        super.finish();
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Let a visible fragment consume the back press first.
            if (fragment instanceof AbsFragment) {
                // The first visible AbsFragment that returns true consumes the press; otherwise
                // the default handling pops the back stack or finishes the activity.
                if (fragment.isVisible() && ((AbsFragment) fragment).onBackPressed()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init data and args.
        if (!initModel()) {
            // Aborting shows an error toast only while the application context exists, then
            // finishes.
            onAborted();
            return;
        }

        AlLog.v("%s, %s", mFirstEntry, String.valueOf(mPassthrough));
        // The class named in the intent is built by reflection as a Fragment; a failure returns
        // null and aborts the launch.
        Fragment fragment = Reflect.newInstance(mFirstEntry, Fragment.class);
        if (fragment == null) {
            onAborted();
            return;
        }
        // Launcher always supplies this bundle, so an intent built by Launcher gives the fragment
        // at least an empty Bundle.
        fragment.setArguments(mPassthrough);

        // set theme
        if (mThemeId != 0) {
            // A theme of 0 is skipped. The theme is set before setContentView so that the inflated
            // layout uses it.
            setTheme(mThemeId);
        }

        // Adapt to notch screens.
        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportActivity(this);
        }

        // The layout must contain the fragment container id that the transactions below target.
        setContentView(mLayoutId);
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.m4399_ope_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    public final void replaceFragment(
            Fragment replaceFragment,
            boolean backable
    ) {
        AlContext.Options config = AlContext.options();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager
                .beginTransaction()
                .setCustomAnimations(
                        config.startInAnim, config.startOutAnim,
                        config.finishInAnim, config.finishOutAnim
                );

        if (backable) {
            // Without a back-stack entry, the replaced fragment is gone for good, and a back press
            // skips past it.
            transaction.addToBackStack(replaceFragment.getClass().getName());
        }
        transaction
                .replace(R.id.m4399_ope_fragment_container, replaceFragment)
                .commitAllowingStateLoss();
    }

    public static final class Launcher {
        private final Activity activity;
        private final Intent intent;
        private Bundle args;

        Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
            this.activity = activity;
            // Starts empty; args(Bundle) replaces it, so earlier arg calls are dropped and later
            // ones write into the given bundle.
            this.args = new Bundle();
            this.intent = new Intent(activity, clazz);
        }

        public Launcher arg(String key, Serializable value) {
            args.putSerializable(key, value);
            return this;
        }

        /**
         * The value is unboxed, so it must not be null; the same holds for the Integer overload.
         */
        public Launcher arg(String key, Boolean value) {
            args.putBoolean(key, value);
            return this;
        }

        public Launcher arg(String key, Integer value) {
            args.putInt(key, value);
            return this;
        }

        public Launcher arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Launcher args(Bundle args) {
            this.args = args;
            return this;
        }

        public Launcher fragment(Class<? extends AbsFragment> clazz) {
            // Only the class name is stored; onCreate recreates it by reflection, so the class
            // needs a no-argument constructor.
            intent.putExtra(KEY_ENTRY_FRAGMENT, clazz.getName());
            return this;
        }

        public Launcher layout(int layoutId) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layoutId);
            return this;
        }

        public void start() {
            // An invalid activity makes start do nothing. Arguments are attached only here, so arg
            // calls made after start don't reach the fragment.
            if (AlChecker.isActivityValid(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, args);

                ActivityExt.start(activity, intent);
            }
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }
    }
}
