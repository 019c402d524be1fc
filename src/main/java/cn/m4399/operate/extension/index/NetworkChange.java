/*
 * Forwards connectivity broadcasts to a single static observer, calling it only when the network
 * type string differs from the last one reported. registerReceiver installs the observer and
 * registers one shared receiver on the application context. unRegisterReceiver removes that
 * receiver and swallows any exception it raises.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.Device;

public class NetworkChange {

    private static NetStateChangeObserver sListener;
    private static String sNetworkType;
    private static boolean sIsRegister;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Example: repeated broadcasts while the type stays the same are dropped, but the
                // first one passes because the stored type starts null.
                if ((sNetworkType != null) && (sNetworkType.equals(Device.networkType()))) {
                    return;
                }
                if (null != sListener) {
                    sListener.onChange(Device.networkType());
                    // The type is recorded only when an observer exists, so without one every
                    // broadcast keeps passing the check above.
                    sNetworkType = Device.networkType();
                }
            }
        }
    };

    public static void registerReceiver(Context context, NetStateChangeObserver listener) {
        // A later call replaces the previous observer, because only one is stored.
        sListener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(sReceiver, filter);
        sIsRegister = true;
    }

    public static void unRegisterReceiver(Context context) {
        try {
            if (sIsRegister) {
                context.getApplicationContext().unregisterReceiver(sReceiver);
            }
        } catch (Exception ignore) {
        }
    }


    public interface NetStateChangeObserver {
        void onChange(String network);
    }
}
