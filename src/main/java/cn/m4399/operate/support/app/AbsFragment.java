package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

/**
 * This template class of {@link Fragment}, has only a layout id field.
 */

public abstract class AbsFragment extends DialogFragment {
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected View mRootView;

    /**
     * Returns null when the class cannot be instantiated, so callers must check it.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clazz, Bundle args) {
        AbsFragment fragment = Reflect.newInstance(clazz);

        if (fragment != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Valid only after onCreateView inflated a layout. Before that, or when getLayoutId returns 0,
     * mRootView is null.
     */
    protected final <T extends View> T findViewById(int resId) {
        return mRootView.findViewById(resId);
    }

    protected final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * <p> Tells the layout id of view's associate with this fragment. Also, will inflate
     * {@link View} by this id. </>
     *
     * @return view's layout id.
     */
    protected abstract int getLayoutId();

    /**
     * Returns the title of this fragment, which comes from 'args' or default 'getTitleText()'.
     *
     * @return The title of this fragment.
     */
    protected final String getTitle() {
        // The title argument may be a non-zero string resource id or a non-empty String. Anything
        // else, including 0 or "", falls back to getTitleText().
        Bundle args = getArguments();
        if (args != null) {
            Object title = args.get(KEY_FRAGMENT_TITLE);
            if (title instanceof Integer) {
                int resId = (Integer) title;
                if (resId != 0) {
                    return getString(resId);
                }
            } else if (title instanceof String) {
                String text = (String) title;
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }

        return getTitleText();
    }

    protected String getTitleText() {
        return "";
    }

    /**
     * Inits model when this fragment has just been inflated out of the resources. You can
     * parse your parameters in this function to initialize your model.
     *
     * @return Returns true, if initializes successfully.
     */
    protected boolean initModel() {
        return true;
    }

    /**
     * Init view visualized, here we can do any initialization of view content, such as
     * setting text, binding click scripts and so on.
     */
    protected abstract void initView();

    /**
     * Throws instead of returning null once the fragment is detached.
     */
    public final Activity nonNullActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("no attached to an Activity");
        }

        return activity;
    }

    protected void onActivityBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public void onActivityFinish() {
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On failure, the toast is shown and the host activity is finished. The layout is not
        // inflated and initView never runs.
        if (!initModel()) {
            /*
                If init model failed, show a toast and close activity.
             */
            Toast.makeText(getActivity(), Res.getString(R.string.m4399_error_broken_state),
                    Toast.LENGTH_SHORT).show();
            finishActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int layoutId = getLayoutId();
        // With layout id 0, no view is created, and mRootView stays null for the helpers below.
        if (layoutId == 0) {
            return null;
        } else {
            // The null parent means the root's layout_* attributes are not resolved against the
            // container.
            mRootView = inflater.inflate(layoutId, null, false);
            // The clickable root absorbs touches, so fragments stacked by addFragment do not pass
            // taps to the one beneath.
            mRootView.setClickable(true);
            initView();
            return mRootView;
        }
    }

    protected final void replaceFragment(Fragment toFragment, boolean backable) {
        // The cast throws ClassCastException when the host is not an AbsActivity.
        AbsActivity activity = (AbsActivity) getActivity();

        if (activity != null && toFragment != null) {
            activity.replaceFragment(toFragment, backable);
        } else {
            AlLog.wtf("WARNING: Activity or fragment is null? ");
        }
    }

    /**
     * Clickable and focusable are forced on, so plain views respond to clicks too.
     */
    protected final void setAction(int viewId, View.OnClickListener listener) {
        View view = mRootView.findViewById(viewId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    protected final void setInflatable(int reference, boolean needed) {
        View view = findViewById(reference);
        if (view != null) {
            view.setVisibility(needed ? View.VISIBLE : View.GONE);
        }
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected final void setText(int reference, int resId) {
        TextView textView = (TextView) mRootView.findViewById(reference);
        if (textView != null) {
            textView.setText(resId);
        }
    }

    protected final void setText(int reference, CharSequence text) {
        TextView textView = (TextView) mRootView.findViewById(reference);
        if (textView != null) {
            textView.setText(text);
        }
    }

    protected final void setVisible(int reference, boolean visible) {
        View view = findViewById(reference);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The back button goes through the activity's onBackPressed, so visible AbsFragments get the
     * first chance to consume it.
     */
    protected final void useDefaultNavigation() {
        new Navigation(mRootView)
                .title(getTitle())
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActivityBackPressed();
                    }
                });
    }
}
