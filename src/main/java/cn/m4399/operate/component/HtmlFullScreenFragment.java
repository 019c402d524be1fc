/*
 * An HTML fragment that, while isFullScreen returns true, applies notch-screen handling to its
 * host activity once the view is created and again after each orientation change. Subclasses
 * return false to skip both steps. translucentActivity clears the window and decor backgrounds and
 * then calls Activity's non-public convertToTranslucent through reflection. Any failure in that
 * path is printed and swallowed.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

public class HtmlFullScreenFragment extends HtmlFragment {

    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFullScreen()) {
            NotchScreenCompat.applyOn(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (isFullScreen()) {
            NotchScreenCompat.supportActivity(getActivity());
        }
    }

    /**
     * On Android 8.0 only, turns the activity translucent through reflection.
     */
    protected void translucentActivity(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            // The backgrounds are cleared first so the window can show through after the
            // conversion.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            // getActivityOptions and convertToTranslucent are not public on Activity, so
            // reflection with setAccessible is used; the options fetched here are passed on to the
            // conversion.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The listener parameter type is a nested Activity class, found by its simple name; if
            // no class matches, the variable stays null.
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // A null listener is passed, so no callback reports when the conversion finishes.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
