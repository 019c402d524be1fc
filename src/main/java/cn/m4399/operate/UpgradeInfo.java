/*
 * Holds the result of an upgrade check: a status code and message, download data for a full apk
 * and for a patch (URL, size as text and in bytes, MD5), version details and flags for files
 * already present locally. The fields are protected and the class has only getters, so values are
 * written by subclasses or by code in the same package. Callers read them through the accessors,
 * and two accessors derive values instead of returning a field.
 */
package cn.m4399.operate;

public class UpgradeInfo {
    /**
     * STATUS_ values are kept apart from the UPGRADE_TYPE_ values below, and nothing in this class
     * compares code against them.
     */
    public static final int STATUS_SERVICE_DISABLED = 610;
    public static final int STATUS_UP_TO_DATE = 10501;
    public static final int STATUS_NEED_UPGRADE = 200;
    public static final int STATUS_AUTO_CHECK_ONLY = 199;
    /**
     * upgradeSize() tests only for UPGRADE_TYPE_PATCH, so UPGRADE_TYPE_APK and any other
     * unexpected upgradeType all select the apk byte count.
     */
    public static final int UPGRADE_TYPE_APK = 0;
    public static final int UPGRADE_TYPE_PATCH = 1;
    protected String id;
    protected String apkSize;
    protected String patchSize;
    /**
     * The byte counts feed upgradeSize(); apkSize and patchSize are separate text values and are
     * not computed from them.
     */
    protected long apkSizeByte;
    protected long patchSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String versionName;
    protected String message;
    protected int code;
    protected String upgradeMsg;
    protected boolean isCompel;
    protected int upgradeType;
    protected int versionCode;
    protected String apkPackage;
    protected String apkMd5;
    protected String patchMd5;
    protected long dateline;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;
    protected String downloadDir;
    protected String tempFilePath;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    protected String sourceDir;
    protected String sourceMd5;
    protected String wapUrl;

    public String apkMd5() {
        return apkMd5;
    }

    public String apkSize() {
        return apkSize;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public String apkUrl() {
        return apkUrl;
    }

    /**
     * Exposes versionCode under the apk-prefixed name; likewise apkVersionName() returns
     * versionName.
     */
    public int apkVersionCode() {
        return versionCode;
    }

    public String apkVersionName() {
        return versionName;
    }

    public int code() {
        return code;
    }

    public long dateline() {
        return dateline;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    /**
     * True when either local file exists, e.g. haveLocalApk false and haveLocalPatch true gives
     * true; only both false gives false.
     */
    public boolean havePreparedFile() {
        return haveLocalApk || haveLocalPatch;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public String message() {
        return message;
    }

    public String patchMd5() {
        return patchMd5;
    }

    public String patchSize() {
        return patchSize;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String tempFilePath() {
        return tempFilePath;
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    /**
     * Example: upgradeType 1, patchSizeByte 2048, apkSizeByte 10240 gives 2048.0; upgradeType 0
     * gives 10240.0. The chosen long is widened to float.
     */
    public float upgradeSize() {
        return upgradeType == UPGRADE_TYPE_PATCH ? patchSizeByte : apkSizeByte;
    }

    public int upgradeType() {
        return upgradeType;
    }

    public String wapUrl() {
        return wapUrl;
    }
}
