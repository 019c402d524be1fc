/*
 * Builds JSON descriptions of the device and app for request bodies. buildDevStringer gathers
 * identifiers, app and SDK versions, config and user data into an open JSON object; provide closes
 * it with the UID; compatibleDevBody wraps the text either encrypted under "env" or plain under
 * "device". useCrypt is set from outside, by ConfigProvider's Worker. init must run first so that
 * the version fields and identifier providers are filled. In cloud mode, text supplied through
 * syncCloudDevice replaces the built message.
 */
package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.TimedDataSync;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Device information provider for sdk, include: udid, channel id, etc.
 */
class DeviceProvider {
    // Provide: model, version
    @SuppressLint("SdCardPath")
    private static final String FILE_MODEL_INFO = "/mnt/sdcard/model.json";

    final SMIdProvider mSMIdProvider;

    private final ChannelIdProvider mChannelIdProvider;
    private final UdidProvider mUdidProvider;
    private final LocalUdidProvider mLocalUdidProvider;
    private final DeviceCrypto mCrypto;

    /**
     * Assigned by ConfigProvider's Worker after its init call, and read by compatibleDevBody and
     * devCipher.
     */
    boolean useCrypt;

    /**
     * Both fields may be overwritten by supportEmulator during init.
     */
    private String model = Device.Model;
    private String version = Device.SystemVersion;
    /**
     * Holds the network type and refreshes it on a one-minute period, as set in NetworkType.
     */
    private final NetworkType networkType = new NetworkType();
    private String resolution;
    // App version name
    private String gameVersion = "";
    // App version code
    private long gameVersionCode = 0;

    /**
     * When non-empty and the config is in cloud mode, devRaw returns this text as it is.
     */
    private String cloudDevice;

    DeviceProvider() {
        mSMIdProvider = new SMIdProvider();
        mChannelIdProvider = new ChannelIdProvider();
        mUdidProvider = new UdidProvider();
        mLocalUdidProvider = new LocalUdidProvider();
        mCrypto = new DeviceCrypto();
    }

    /**
     * Returns the object still open, so the caller must add any further keys and call endObject. A
     * null config gives "" for GAME_KEY and DEBUG. DEVICE_IDENTIFIER comes from the local UDID
     * provider, while UDID comes from a different provider.
     */
    private JSONStringer buildDevStringer() throws JSONException {
        OperateProvider provider = OperateProvider.get();
        OperateConfig config = OperateCenter.getInstance().getConfig();

        JSONStringer stringer = new JSONStringer();
        stringer.object()

                .key("DEVICE_IDENTIFIER").value(deviceId())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(OperateProvider.version())
                .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(AlContext.appContext().getPackageName())
                .key("RUNTIME").value(App.runtime())
                .key("CANAL_IDENTIFIER").value(mChannelIdProvider.readPref())
                .key("UDID").value(mUdidProvider.provide())
                .key("DEBUG").value(config == null ? "" : String.valueOf(config.isDebugEnabled()))
                .key("VIP_INFO").value(provider.user() == null
                ? "" : provider.user().vipInfo)
                .key("TEAM").value(provider.config() == null || provider.config().basic == null
                ? "" : provider.config().basic.team);
        // The key is added only when the logged-in user has a non-empty server value.
        String server = provider.user() == null ? "" : provider.user().server;
        if (!TextUtils.isEmpty(server)) {
            stringer.key("SERVER_SERIAL").value(server);
        }

        //上报安卓版本号、分辨率、设备型号
        if (!SdkPreference.get("key_need_agree", true)) {
            stringer.key("SCREEN_RESOLUTION").value(resolution())
                    .key("DEVICE_MODEL").value(model)
                    .key("DEVICE_MODEL_VERSION").value(version)
                    .key("SYSTEM_VERSION").value(Device.SystemVersion)
                    .key("GAME_BOX_VERSION").value(App.gameBoxVersionNonRealtime())
                    .key("NETWORK_TYPE").value(networkType.get());

            //模拟smkey参数，未设置时使用真实SM ID
            String mockSMkey = PublicSetting.get("game_mock_sm_key", mSMIdProvider.provide());
            // Leaves the key out entirely when both the setting and the real SM id are empty.
            if (!TextUtils.isEmpty(mockSMkey)) {
                stringer.key("DEVICE_IDENTIFIER_SM").value(mockSMkey);
            }
        }

        return stringer;
    }

    /**
     * Falls back to the plain "device" field when encryption is off or encryptB64 returns null, so
     * the map always holds exactly one entry.
     */
    private ChainedMap<String, String> compatibleDevBody(String raw) {
        ChainedMap<String, String> map = new ChainedMap<>();
        if (useCrypt) {
            String encrypted = mCrypto.encryptB64(raw);
            if (encrypted != null) {
                map.put("env", encrypted);
                return map;
            }
        }

        map.put("device", raw);
        return map;
    }

    /**
     * On a JSONException the result is "{}", so callers always get a string.
     */
    private String provide(String UID) {
        String device;
        try {
            device = buildDevStringer()
                    .key("UID").value(UID)
                    .endObject().toString();
        } catch (JSONException e) {
            device = "{}";
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Computed once and then cached, in the form width*height, for example "1080*2340".
     */
    private String resolution() {
        if (null == resolution) {
            resolution = Res.screenWidth() + "*" + Res.screenHeight();
        }
        return resolution;
    }

    String channelId() {
        return mChannelIdProvider.readPref();
    }

    /**
     * Get encrypted payload device raw message
     *
     * @return compatible payload
     */
    ChainedMap<String, String> devBody() {
        return compatibleDevBody(devRaw());
    }

    /**
     * Get payload of device raw message with the given user ID.
     *
     * @param UID  The user ID, empty before logged in or not
     * @return compatible payload
     */
    ChainedMap<String, String> devBodyUseUid(String UID) {
        // Unlike devBody, this does not apply the cloud-mode override; the message is always built
        // with the given UID.
        String device = provide(UID);
        return compatibleDevBody(device);
    }

    String devCipher() {
        // Gives "" when encryption is off, and may give null if encryption fails.
        return useCrypt ? mCrypto.encryptB64(devRaw()) : "";
    }

    /**
     * Builds a smaller, separate object without device identifiers or user data. ConfigProvider's
     * Worker sends it in the init request. GAME_VERSION is "" and GAME_VERSION_CODE is 0 until
     * init has run.
     */
    String devData() {
        OperateConfig config = OperateCenter.getInstance().getConfig();

        String deviceData;
        try {
            deviceData = new JSONStringer().object()
                    .key("SDK_VERSION").value(OperateProvider.version())
                    .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(AlContext.appContext().getPackageName())
                    .key("RUNTIME").value(App.runtime())
                    .key("CANAL_IDENTIFIER").value(mChannelIdProvider.readPref())
                    .endObject().toString();
        } catch (JSONException e) {
            deviceData = "{}";
            e.printStackTrace();
        }

        return deviceData;
    }

    String devRaw() {
        // The override needs all three conditions: a config exists, it is in cloud mode, and cloud
        // text has been synced.
        if (null != setting() && setting().isForCloud() && !TextUtils.isEmpty(cloudDevice)) {
            return cloudDevice;
        }

        UserModel user = OperateProvider.get().user();
        // With no user, or a user without a uid, UID is sent as "".
        String UID = user == null || user.uid == null ? "" : user.uid;
        return provide(UID);
    }

    /**
     * Get UDID of the device.
     *
     * @return the UDID
     */
    String deviceId() {
        return mLocalUdidProvider.provide();
    }

    String deviceModel() {
        return model;
    }

    /**
     * supportEmulator and the version lookup run before the log line, so the logged message shows
     * their values.
     */
    void init() {
        // Avoid doing this before agree
        if (!SdkPreference.get("key_need_agree", true)) {
            mSMIdProvider.init();
        }

        mChannelIdProvider.init();
        mUdidProvider.init();
        supportEmulator();

        gameVersion = App.versionName();
        gameVersionCode = App.versionCode();

        AlLog.v("DeviceProvider had init: %s", devRaw());
    }

    void refreshUdid(String udid) {
        mUdidProvider.refresh(udid);
    }

    OperateConfig setting() {
        return OperateCenter.getInstance().getConfig();
    }

    void supportEmulator() {
        // The file holds JSON with "model" and "version". Carriage returns, newlines and tabs are
        // removed before parsing. A missing "model" keeps the current value, but a missing
        // "version" becomes "". An empty or unparsable file leaves both fields unchanged.
        if (SdkFileIO.accessible(FILE_MODEL_INFO)) {
            String attr = SdkFileIO.read(FILE_MODEL_INFO);
            if (TextUtils.isEmpty(attr)) {
                return;
            }

            try {
                JSONObject json = new JSONObject(
                        attr
                                .replaceAll("\r", "")
                                .replaceAll("\n", "")
                                .replaceAll("\t", ""));
                model = json.optString("model", model);
                version = json.optString("version", "");
            } catch (JSONException e) {
                AlLog.v(e.getMessage());
            }
        }
    }

    void syncCloudDevice(String raw) {
        cloudDevice = raw;
    }

    String udid() {
        return mUdidProvider.provide();
    }

    /**
     * Passes 60 * 1000 = 60000 ms to TimedDataSync, and sync supplies a fresh value from
     * Device.networkType.
     */
    static class NetworkType extends TimedDataSync<String> {
        public NetworkType() {
            super(60 * 1000);
        }

        @Override
        protected String sync() {
            return Device.networkType();
        }
    }
}
