/*
 * Watches for the user leaving an activity after a jump. It registers an application-wide
 * lifecycle callback that, on an activity stop, tells the listener the jump succeeded and reports
 * event 203 with "jumpResult" added to the extend object. The callback unregisters itself once the
 * given activity resumes or stops.
 */
package cn.m4399.operate.action;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.component.ActivityLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

class ActionLifecycle {
    static void deal(final Activity activity, final OpeResultListener listener, final JSONObject extend) {
        ActivityLifecycle appLifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity current) {
                super.onActivityResumed(current);
                // If the tracked activity resumes, the callback is removed without reporting
                // anything.
                if (activity == current) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStopped(Activity current) {
                super.onActivityStopped(activity);
                // The success result and event are sent on any activity stop, while unregistering
                // happens only when the stopped activity is the tracked one.
                listener.onResult(0, "success");

                try {
                    // Writes into the caller's extend object itself, so the caller sees the added
                    // key.
                    extend.put("jumpResult", "success");
                    EventReport.reportOnce(203, extend.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (activity == current) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };

        activity.getApplication().registerActivityLifecycleCallbacks(appLifecycle);
    }
}
