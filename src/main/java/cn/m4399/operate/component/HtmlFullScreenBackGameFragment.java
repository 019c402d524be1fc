/*
 * Applies notch-screen handling to the host activity around an HTML page, and finishes that
 * activity when a broadcast matching UserCenterUiHandler's intent filter arrives. initView sets
 * the static compact mode from forceNotchCompact and registers the receiver on the host activity.
 * onDestroy unregisters the receiver and turns compact mode back off before the parent teardown.
 * Notch support is applied again after the view is created and after each orientation change.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    private BroadcastReceiver receiver;

    /**
     * Subclasses return true to force compact notch mode; initView applies the value and onDestroy
     * resets it to false.
     */
    protected boolean forceNotchCompact() {
        return false;
    }

    @Override
    protected void initView() {
        super.initView();
        NotchScreenCompat.forceCompact(forceNotchCompact());
        NotchScreenCompat.supportActivity(getActivity());
        // With no host activity, no receiver is registered, receiver stays null and onDestroy
        // skips unregistering.
        if (getActivity() != null) {
            initBroadCast(getActivity());
        }
    }

    private void initBroadCast(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Throwable is caught so that a failure while finishing is printed instead of
                    // escaping onReceive.
                    finishActivity();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, UserCenterUiHandler.getIntentFilter());
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        // Reset here so the forced mode set in initView does not outlive this fragment.
        NotchScreenCompat.forceCompact(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchScreenCompat.applyOn(getActivity());
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        NotchScreenCompat.supportActivity(getActivity());
    }
}
