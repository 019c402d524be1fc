/*
 * Keeps a web view's pause state in step with chosen activities. Once registered with the
 * application, it pauses the web view when an entered activity pauses and resumes it when that
 * activity resumes, ignoring all other activities. Callers pair register with unregister and enter
 * with exit, as UserCenterDialog does in onStart and onStop.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Helper used to handle lifeCycle of web view video.
 */
public class WebViewVideoLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    private final AlWebView mAlWebView;
    /**
     * Backed by a WeakHashMap, so an activity that is entered but never exited is not kept alive
     * by this set.
     */
    private final Set<Activity> mActivitySet;

    public WebViewVideoLifecycleHelper(Application app, AlWebView webView) {
        mApplication = app;
        mAlWebView = webView;
        mActivitySet = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void enter(Activity activity) {
        mActivitySet.add(activity);
    }

    public void exit(Activity activity) {
        mActivitySet.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!mActivitySet.contains(activity)) {
            return;
        }
        mAlWebView.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!mActivitySet.contains(activity)) {
            return;
        }
        mAlWebView.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * The application keeps this helper, and with it the web view, until unregister() is called,
     * so each register needs a matching unregister.
     */
    public void register() {
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }
}
