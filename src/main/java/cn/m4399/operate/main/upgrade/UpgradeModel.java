/*
 * Extends the public UpgradeInfo with parsing and with where the upgrade file goes on disk.
 * UpgradeProvider fills it from the answer, stamps the code and message, and then calls locate.
 * After that, postDownload and preInstall move the have-local flags on as the file is downloaded
 * and merged. usePatch picks a patch or a full apk, and the three use methods pick the native
 * route or a game-box route.
 */
package cn.m4399.operate.main.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

import org.json.JSONObject;

/**
 * The upgrade check answer, plus where the new apk or patch goes on this device and whether a
 * verified copy of it is already there.
 */
public class UpgradeModel extends UpgradeInfo implements ResponseModel {

    /**
     * These setters return the model so they can be chained. This lets the provider stamp the
     * request's code and message on a model even when parse never ran.
     */
    public UpgradeModel code(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel message(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Success rests only on the body's code, not on the HTTP status, so any answer that does
        // not ask for an upgrade counts as a failure.
        return json.optInt("code") == STATUS_NEED_UPGRADE;
    }

    /**
     * Reads the "result" object of the answer.
     */
    @Override
    public void parse(JSONObject json) {
        id = json.optString("id");
        versionName = json.optString("version_name");
        versionCode = json.optInt("version_code");
        apkPackage = json.optString("package");
        upgradeMsg = json.optString("upgrade_msg");
        isCompel = json.optInt("is_compel") == 1;
        dateline = json.optLong("dateline");
        // upgrade_type defaults to the apk type when missing, so a patch is used only when the
        // answer asks for one.
        upgradeType = json.optInt("upgrade_type", UPGRADE_TYPE_APK);
        apkUrl = json.optString("apk_url");
        apkMd5 = json.optString("apk_md5");
        apkSize = json.optString("apk_size");
        apkSizeByte = json.optLong("apk_size_byte");
        patchUrl = json.optString("patch_url");
        patchMd5 = json.optString("patch_md5");
        patchSize = json.optString("patch_size");
        patchSizeByte = json.optLong("patch_size_byte");
        gameBoxUpgrade = json.optInt("game_box_upgrade") == 1;
        gameBoxButtonVisibility = json.optInt("game_box_button") == 1;
        wapUrl = json.optString("wap_url");
    }

    /**
     * Places the download in downloadDir: the patch path ends in ".apk.patch", so the merge writes
     * the apk beside it. A file already there counts only when its md5 matches.
     */
    void locate(String sourceDir, String sourceMd5, String downloadDir) {
        this.sourceDir = sourceDir;
        this.sourceMd5 = sourceMd5;
        this.downloadDir = downloadDir;

        // Example: package com.a.game, versionCode 12 and downloadDir /d give
        // /d/com.a.game_12.apk, and /d/com.a.game_12.apk.patch when a patch is used.
        String apkPath = downloadDir + File.separator + apkPackage + "_" + versionCode + ".apk";
        tempFilePath = usePatch() ? apkPath + ".patch" : apkPath;
        // At most one of the two flags can be true, because each needs the opposite usePatch
        // outcome. A file whose md5 differs is treated as absent.
        haveLocalApk = !usePatch() && SdkFileIO.accessible(apkPath) && Sign.equalMd5(apkPath, apkMd5);
        haveLocalPatch = usePatch() && SdkFileIO.accessible(tempFilePath)
                && Sign.equalMd5(tempFilePath, patchMd5);
    }

    /**
     * Only a server-side upgrade to a version newer than the installed one is worth asking about.
     */
    public boolean needCheck() {
        // An answer for the same or an older versionCode than the installed one is not worth
        // asking about.
        return code == STATUS_NEED_UPGRADE && versionCode > App.versionCode();
    }

    public boolean usePatch() {
        // A patch upgrade that has no patch url falls back to the full apk.
        return upgradeType == UPGRADE_TYPE_PATCH && !TextUtils.isEmpty(patchUrl);
    }

    public boolean haveLocalApk() {
        return haveLocalApk;
    }

    public boolean haveLocalPatch() {
        return haveLocalPatch;
    }

    public boolean useNative() {
        return !gameBoxUpgrade;
    }

    /**
     * When the game box handles the upgrade, the presence of a wap url decides between the mixed
     * route and the game box alone.
     */
    public boolean useGameBoxAndUrl() {
        return gameBoxUpgrade && !TextUtils.isEmpty(wapUrl);
    }

    public boolean useGameBoxOnly() {
        return gameBoxUpgrade && TextUtils.isEmpty(wapUrl);
    }

    public String sourceDir() {
        return sourceDir;
    }

    /**
     * The download has been checked against its md5, so the file at tempFilePath is ready.
     */
    public void postDownload() {
        // Sets the flag that matches the same usePatch choice locate made, so tempFilePath and the
        // flag refer to the same file.
        if (usePatch()) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    /**
     * The patch has been merged into the apk beside it, which is installed from now on.
     */
    public void preInstall() {
        // With the path built by locate, dropping ".patch" gives the apk beside it, e.g.
        // /d/com.a.game_12.apk.patch becomes /d/com.a.game_12.apk.
        tempFilePath = tempFilePath.replace(".patch", "");
        haveLocalPatch = false;
        haveLocalApk = true;
    }
}
