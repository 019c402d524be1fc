/*
 * Application class for the Robolectric runs: on create it starts GameServer and stores, in the
 * default shared preferences, a loopback URL on that server's port for the SDK's log upload.
 */
package cn.m4399.operate.samples;

import android.app.Application;
import android.preference.PreferenceManager;

import standin.GameServer;

/**
 * The host's application in every test and run under Robolectric (robolectric.properties): starts
 * the server stand-in and points the SDK's log upload setting at it, on this machine.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        int port = GameServer.start();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("log_upload_url_key", "http://127.0.0.1:" + port + "/dll/files").apply();
    }
}
