/*
 * Reads the Android ID once and caches it as the SM device identifier.
 * OperateProvider.onPrivacyAgreement starts init, and provide returns the cached value to whoever
 * builds device data.
 */
package cn.m4399.operate.provider;

import android.provider.Settings;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

/**
 * The device identifier sent as DEVICE_IDENTIFIER_SM.
 * <p>
 * It reads a system identifier, so init() may run only after the user agreed to the privacy
 * terms, and only when the game left SM enabled. Until then provide() gives an empty string.
 */
class SMIdProvider {
    private String mSMId = "";

    void init() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // Returns early when no config is set, SM is off, or an id is already held, so the system
        // setting is read at most once after a successful read.
        if (config == null || !config.getSMEnable() || !TextUtils.isEmpty(mSMId)) {
            return;
        }

        try {
            String id = Settings.Secure.getString(AlContext.appContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null answer from the system keeps the value an empty string, never null.
            mSMId = id == null ? "" : id;
        } catch (Exception e) {
            // A failed read leaves the empty value in place, so a later init tries again.
            AlLog.v("Read SM id failed: %s", e.getMessage());
        }
    }

    String provide() {
        return mSMId;
    }
}
