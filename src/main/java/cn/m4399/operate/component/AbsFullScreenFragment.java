/*
 * Base for full-screen fragments: once the view is created, it applies NotchScreenCompat's notch
 * handling to the host activity.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * 全面屏界面基类
 */
public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchScreenCompat.applyOn(getActivity());
    }

}
