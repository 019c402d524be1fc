/*
 * Receives broadcasts for the check fragment that owns it and asks that fragment to redraw; it
 * also opens the system wireless settings page.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Redraws the check steps when the network or an installed package changes, since both the
 * network step and the game box step depend on them.
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment mFragment;

    NetworkCheck(CheckFragment fragment) {
        mFragment = fragment;
    }

    static void openNetworkSetting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never examined, so every broadcast this receiver is registered for causes
        // a full redraw.
        mFragment.reDraw();
    }
}
