/*
 * Forwards lifecycle events of one watched activity, and size changes of its content view, to a
 * single OnLifeCycleCallbacks listener. register() stores the listener and hooks both the content
 * view's layout changes and the application's activity callbacks; unregister() undoes both, and
 * each call does nothing when already in that state. Events from other activities are ignored, and
 * a stop followed by a resume of the watched activity is reported through onBrowseDuration as a
 * pause and then a resume. Destroying the watched activity notifies the listener and then
 * unregisters.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.component.notch.NotchScreenCompat;

/**
 * Controller to manage sphere lifecycle.
 */
class AssistLifeCycleManger implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final View mAndroidContent;
    private final Activity mActivity;
    private OnLifeCycleCallbacks mListener;
    /**
     * mJump is set on stop and cleared on the next resume, so a resume is reported only after a
     * stop.
     */
    private boolean isListening, mJump;

    AssistLifeCycleManger(Activity activity) {
        mActivity = activity;
        mAndroidContent = mActivity.findViewById(android.R.id.content);
        // The layout listener is hooked from construction, but its calls are dropped until
        // register() sets mListener.
        mAndroidContent.addOnLayoutChangeListener(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mListener != null && activity == mActivity) {
            mListener.onActivityStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // mJump is set when the watched activity stops. The next resume of the watched activity
        // reports browsing as resumed.
        if (mJump && mListener != null && activity == mActivity) {
            mJump = false;
            mListener.onBrowseDuration(true, true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The browse pause is reported before onActivityStop, and mJump is set so the next resume
        // is reported.
        if (mListener != null && activity == mActivity) {
            mListener.onBrowseDuration(false, true);
            mJump = true;
            mListener.onActivityStop(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mListener != null && activity == mActivity) {
            mListener.onActivityDestroy(activity);
            // Unregistering here drops the listener, so no further events reach it once the
            // watched activity is destroyed.
            unregister();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, final int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        // Layout changes are dropped once the activity is finishing.
        if (mListener != null && !mActivity.isFinishing()) {
            // Without a notch the size is right - left by bottom - top; with one, right and bottom
            // include the left and top offsets, e.g. left 80 and right 2160 report 2160 instead of
            // 2080.
            if (NotchScreenCompat.notchWidth() == 0) {
                mListener.onLayoutChanged(right - left, bottom - top);
            } else {
                mListener.onLayoutChanged(right, bottom);
            }
        }
    }

    /**
     * A second call while listening is ignored and keeps the first observer.
     */
    void register(OnLifeCycleCallbacks observer) {
        if (isListening) {
            return;
        }
        mListener = observer;
        isListening = true;

        mAndroidContent.addOnLayoutChangeListener(this);
        ((Application) mActivity.getApplication()).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Does nothing when not listening, so the destroy path and an explicit call can both run.
     */
    void unregister() {
        if (!isListening) {
            return;
        }
        isListening = false;
        mListener = null;

        mAndroidContent.removeOnLayoutChangeListener(this);
        ((Application) mActivity.getApplication()).unregisterActivityLifecycleCallbacks(this);
    }

    interface OnScreenChangedObserver {
        void onLayoutChanged(int width, int height);
    }

    interface OnLifeCycleCallbacks extends OnScreenChangedObserver {
        void onActivityStart(Activity activity);

        void onActivityStop(Activity activity);

        void onBrowseDuration(boolean resume, boolean auto);

        void onActivityDestroy(Activity activity);
    }
}
