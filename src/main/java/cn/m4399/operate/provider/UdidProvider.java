/*
 * Supplies a device identifier, preferring the value cached in SdkPreference. When the cache is
 * empty and the companion app is installed, it binds that app's service, registers a callback and
 * asks for the identifier, which arrives later. The callback path ends in onReadRemoteFinished,
 * which stores a usable result in mUdid and the preference and then unbinds. Until that happens
 * provide returns an empty string, so init must run before provide can return a real value.
 */
package cn.m4399.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkPreference;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

/**
 * The UDID provider.
 * <p>
 * It returns the locally cached udid, otherwise reads it from the game box service.
 */
class UdidProvider {
    private static final String ACTION_UDID_SERVICE = "com.m4399.gamecenter.aidl.channel.service";
    private static final String KEY_LOCAL_UDID = "UdidProvider.KEY_LOCAL_UDID";
    private static final String DEPRECATED_UDID = "1000";
    private static final String EMPTY_UDID = "";
    /**
     * Held so the read can unbind it once finished; null while not bound.
     */
    private ChannelServiceConnection mConnection;
    /**
     * Null until init, a remote read or refresh sets it; provide maps null to an empty string.
     */
    private String mUdid;

    /**
     * A value that is empty or starts with DEPRECATED_UDID becomes empty and is not cached, so the
     * next init tries the remote read again. Unbinding happens on both paths, and an unbind
     * failure is only logged.
     */
    private void onReadRemoteFinished(String remote) {
        if (TextUtils.isEmpty(remote) || remote.startsWith(DEPRECATED_UDID)) {
            mUdid = EMPTY_UDID;
        } else {
            mUdid = remote;
            SdkPreference.set(KEY_LOCAL_UDID, remote);
        }

        try {
            if (mConnection != null) {
                AlContext.appContext().unbindService(mConnection);
                mConnection = null;
            }
        } catch (Exception e) {
            AlLog.v("Unbind udid service failed: %s", e.getMessage());
        }
    }

    /**
     * mUdid is set to empty at once when the app is missing or binding fails; otherwise the result
     * comes later through ChannelServiceConnection.
     */
    private void readRemote() {
        if (!AlChecker.isGameBoxInstalled()) {
            mUdid = EMPTY_UDID;
            return;
        }

        mConnection = new ChannelServiceConnection();

        Intent intent = new Intent(ACTION_UDID_SERVICE);
        // Naming the package makes the intent explicit, which bindService requires on current
        // Android.
        intent.setPackage("com.m4399.gamecenter");

        try {
            if (!AlContext.appContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                AlLog.wtf("Setup udid service failed: %s", "bind service failed");
                mUdid = EMPTY_UDID;
            }
        } catch (Exception e) {
            AlLog.wtf("Setup udid service failed: %s", e.getMessage());
            mUdid = EMPTY_UDID;
        }
    }

    /**
     * A cached value wins with no binding at all; for example, a stored "abc" becomes mUdid
     * directly.
     */
    public void init() {
        String cached = SdkPreference.get(KEY_LOCAL_UDID, EMPTY_UDID);
        if (TextUtils.isEmpty(cached)) {
            readRemote();
        } else {
            mUdid = cached;
        }
    }

    public String provide() {
        return mUdid == null ? EMPTY_UDID : mUdid;
    }

    /**
     * Never overwrites a non-empty mUdid: with mUdid "" and executed "xyz", both the field and the
     * cache become "xyz", while a value starting with DEPRECATED_UDID is ignored.
     */
    void refresh(String executed) {
        if (TextUtils.isEmpty(executed) || executed.startsWith(DEPRECATED_UDID)) {
            return;
        }

        if (TextUtils.isEmpty(mUdid)) {
            mUdid = executed;
            SdkPreference.set(KEY_LOCAL_UDID, executed);
        }
    }

    private class ChannelServiceConnection implements ServiceConnection {
        private ITaskBinder mChannelService;

        private final ISdkTaskCallback sdkCallback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String s) throws RemoteException {
                onReadRemoteFinished(s);
                // Removes the callback from the service once the result has been handled.
                mChannelService.unregisterCallback(sdkCallback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mChannelService = ITaskBinder.Stub.asInterface(service);
                mChannelService.registerCallback(sdkCallback);
                // The identifier is not returned here; the service delivers it to onGetUdId.
                mChannelService.getGameBoxUdId();
            } catch (Exception e) {
                AlLog.wtf("Read remote UDID failed: %s", e.getMessage());
                // A failure still completes the read, so the connection gets unbound.
                onReadRemoteFinished(EMPTY_UDID);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
