/*
 * Fetches, verifies and loads a native ffmpeg library for the device's primary CPU ABI, and
 * reports the outcome through the listener given to the constructor. start() posts the ABI type
 * and the saved md5 to the server. The reply's sign, RSA-decrypted with the embedded public key,
 * must equal its md5. If the server asks for an upgrade, the file is downloaded, its path, url and
 * md5 are saved to preferences, and it is loaded. Otherwise the saved file is checked against its
 * saved md5 and loaded. Request and download failures go through one retry dialog, which holds
 * back the progress dialog while it is open.
 */
package cn.m4399.operate.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.ApiProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * ffmpeg.so 动态加载器
 */
public class FfmpegDynamicLoad {

    /**
     * Endpoint for the upgrade check, also sent as the Referer header when downloading.
     */
    private static final String URL_FFMPEG_GET =
            "https://sdk-api.example/openapiv2/abiLoad-get.html";
    /**
     * Key passed to ApiProvider.withSign to sign the request parameters.
     */
    private static final String SECRET = "YOUR_APP_SECRET";
    /**
     * Maps Build.CPU_ABI values to the type code sent to the server; any ABI not in this map ends
     * the flow with the not-supported message.
     */
    private static final Map<String, String> sSdkSupportFfmpegAbiTypeMap =
            new LinkedHashMap<>();
    /**
     * PEM text; getPublicKey strips the header, the footer and the newlines before Base64-decoding
     * the rest as an X.509 key.
     */
    private static final String PUBLIC_KEY =
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
                    "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
                    "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
                    "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
                    "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
                    "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
                    "6QIDAQAB\n" +
                    "-----END PUBLIC KEY-----";

    /**
     * Receives OK on a successful load, or a failed result with code 3.
     */
    private final AlListener<Void> mAlListener;

    static {
        sSdkSupportFfmpegAbiTypeMap.put("armeabi", "1");
        sSdkSupportFfmpegAbiTypeMap.put("armeabi-v7a", "2");
        sSdkSupportFfmpegAbiTypeMap.put("arm64-v8a", "3");
        sSdkSupportFfmpegAbiTypeMap.put("x86", "4");
    }

    /**
     * Preference-backed record of the current library file: path, download url, md5 and upgrade
     * time.
     */
    private final Persistence mPersistence = new Persistence();
    /**
     * Per-instance guard, so start() runs the flow at most once for each instance.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * Static, so it is shared by every instance: once any instance has loaded the library in this
     * process, later start() calls report success without a request.
     */
    private static final AtomicBoolean sLoaded = new AtomicBoolean(false);

    private final Activity mActivity;
    /**
     * Created by showProgressDialog and cleared by dismissProgressDialog; download progress
     * updates it. It is read and written only in synchronized methods.
     */
    private ProgressBarDialog mProgressBarDialog;
    /**
     * Non-null while the retry dialog is open and reset by its dismiss listener, so at most one
     * retry dialog exists at a time.
     */
    private ConfirmDialog mRetryDialog;

    public FfmpegDynamicLoad(Activity activity, AlListener<Void> alListener) {
        mActivity = activity;
        mAlListener = alListener;
    }

    /**
     * An empty path or md5 counts as a mismatch, so a device with nothing saved never passes.
     */
    private boolean checkFileMd5(String path, String md5) {
        if (AlText.nonEmpty(path) && AlText.nonEmpty(md5)) {
            // 校验文件 md5
            return Sign.equalMd5(path, md5);
        }
        return false;
    }

    private boolean checkLocalSo() {
        // True only when the saved file still matches the saved md5.
        return checkFileMd5(mPersistence.getPath(), mPersistence.getMd5());
    }

    private void checkUpgrade() {
        // The primary ABI, e.g. "arm64-v8a", which the map turns into type "3".
        final String abi = Build.CPU_ABI;
        String abiType = serverAbiType(abi);
        if (abiType == null) {
            failure(
                    Res.getString(R.string.m4399_ope_video_edit_not_support_abi));
            return;
        }

        Map<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", abiType);
        // Sends the saved md5, or an empty string when nothing is saved, so the server can compare
        // it with the current build.
        params.put("md5", mPersistence.getMd5());
        Map<String, String> requestParams =
                ApiProvider.withSign(URL_FFMPEG_GET, params, SECRET);
        Request.post().api(URL_FFMPEG_GET).body(requestParams)
                .execute(AbiLoadGetModel.class, new AlListener<AbiLoadGetModel>() {
                    @Override
                    public void onFinished(AlResult<AbiLoadGetModel> result) {
                        // A failed request or a sign mismatch falls back to checkUpgradeFailure,
                        // which can still use a valid local copy.
                        if (!result.success() || !verify(result.data())) {
                            checkUpgradeFailure();
                            return;
                        }

                        AbiLoadGetModel responseEntity = result.data();
                        if (responseEntity.isUpgrade()) {
                            // The file name embeds the ABI and the md5, e.g.
                            // ffmpeg_arm64-v8a_<md5>.so, so each build lands in its own file.
                            String path = newLocalSoFilePath(mActivity, abi,
                                    responseEntity.md5())
                                    .getPath();
                            upgrade(responseEntity.url(), path,
                                    responseEntity.md5());
                        } else {
                            loadLocalSo();
                        }
                    }
                });
    }

    /**
     * Decrypting with the public key recovers what was encrypted with the matching private key;
     * verify compares that plaintext with the md5.
     */
    public byte[] publicKeyDecrypt(byte[] holder)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            InvalidKeySpecException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey());

        return cipher.doFinal(holder);
    }

    private PublicKey getPublicKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = Base64.decode(PUBLIC_KEY.replaceAll(
                "(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)",
                ""), Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Any exception, such as an empty or malformed sign or a bad padding, makes verification fail
     * instead of propagating.
     */
    private boolean verify(AbiLoadGetModel responseEntity) {
        try {
            byte[] sourceBytes = publicKeyDecrypt(
                    Base64.decode(responseEntity.sign(), Base64.DEFAULT));
            String source = new String(sourceBytes, "UTF-8");
            return source.equals(responseEntity.md5());
        } catch (Throwable e) {
            AlLog.e(e);
            return false;
        }
    }

    /**
     * Works offline: a saved library that still matches its md5 is loaded without the server.
     * Otherwise Retry repeats the whole check and Close reports failure.
     */
    private void checkUpgradeFailure() {
        if (checkLocalSo()) {
            loadLocalSo();
        } else {
            showRetryDialog(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        checkUpgrade();
                    } else {
                        failure();
                    }
                }
            });
        }
    }

    private void failure() {
        failure("failure");
    }

    private void failure(String message) {
        if (AlLog.debuggable()) {
            AlLog.d("ffmpeg dynamic load failure: %s", message);
        }
        // Failure is code 3 with success false, and the message as the reason.
        mAlListener.onFinished(new AlResult<Void>(3, false, message));
    }

    /**
     * Also the last step after a download, because updateLocalSo has already saved the new path
     * and md5.
     */
    private void loadLocalSo() {
        String path = mPersistence.getPath();
        String md5 = mPersistence.getMd5();
        if (AlLog.debuggable()) {
            AlLog.d("load local so: %s %s", path, md5);
        }
        // 已下载好的文件仍然校验下 md5
        if (checkFileMd5(path, md5)) {
            if (loadSo(path)) {
                success();
                return;
            }
        } else {
            if (AlLog.debuggable()) {
                AlLog.d("local so file corruption");
            }
            // A corrupt file is deleted and every saved value is cleared, so the next check sends
            // an empty md5.
            rmLocalSo();
        }
        // Reached both on an md5 mismatch and when System.load throws.
        failure();
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadSo(String path) {
        try {
            // The path comes from getFilesDir and so is absolute, which System.load requires.
            // Throwable is caught, so link errors also end up as false.
            System.load(path);
            loaded(path);
            return true;
        } catch (Throwable e) {
            AlLog.e(e);
            return false;
        }
    }

    private void loaded(String path) {
        // Sets the process-wide flag that start() checks.
        sLoaded.set(true);
    }

    private File newLocalSoFilePath(Context context, String abi, String md5) {
        // Builds <filesDir>/<SDK_NAME>/ffmpeg, creating the directory when it is missing.
        File dir = new File(context.getFilesDir(), OperateProvider.SDK_NAME);
        dir = new File(dir, "ffmpeg");
        SdkFileIO.mkdirsIfNeed(dir);
        return new File(dir, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * Shows the progress dialog that showProgressDialog held back while the retry dialog was open.
     */
    private synchronized void onRetryDialogDismiss() {
        if (mProgressBarDialog != null) {
            mProgressBarDialog.show();
        }
    }

    /**
     * Uses the total as the bar's max and the bytes so far as its progress, both cast to int.
     */
    private synchronized void progress(long raw, long total) {
        if (mProgressBarDialog != null) {
            mProgressBarDialog.setMax((int) total);
            mProgressBarDialog.setProgress((int) raw);
        }
    }

    /**
     * Deletes the file at the saved path, then clears all four saved values; the upgrade time goes
     * back to 0.
     */
    private void rmLocalSo() {
        String path = mPersistence.getPath();
        if (AlText.nonEmpty(path)) {
            SdkFileIO.rm(path);
        }
        mPersistence.setPath("");
        mPersistence.setDownloadUrl("");
        mPersistence.setMd5("");
        mPersistence.setUpgradeTime(0);
    }

    /**
     * Returns null for ABIs missing from the map, e.g. "x86_64".
     */
    private String serverAbiType(String abi) {
        if (sSdkSupportFfmpegAbiTypeMap.containsKey(abi)) {
            return sSdkSupportFfmpegAbiTypeMap.get(abi);
        }

        return null;
    }

    /**
     * If a retry dialog is already open, the new listener is dropped and never called. If the
     * activity is not usable, the listener gets BAD at once, which the callers turn into failure.
     * Retry passes OK and Close passes BAD.
     */
    private synchronized void showRetryDialog(final AlListener<Void> alListener) {
        if (mRetryDialog != null) {
            return;
        }

        if (!AlChecker.isActivityValid(mActivity)) {
            AlLog.e("activity no valid");
            alListener.onFinished(AlResult.BAD);
            return;
        }

        AbsDialog.Builder builder = (new AbsDialog.Builder())
                .width(R.dimen.m4399_dialog_width_304)
                .title(R.string.m4399_ope_video_edit_upgrade_library_failure_title)
                .cancelable(false)
                .positiveButton(R.string.m4399_action_retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                alListener.onFinished(AlResult.OK);
                            }
                        })
                .negativeButton(R.string.m4399_action_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                alListener.onFinished(AlResult.BAD);
                            }
                        });

        mRetryDialog = new ConfirmDialog(mActivity, builder,
                R.string.m4399_ope_video_edit_upgrade_library_failure_message);
        mRetryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field before onRetryDialogDismiss lets a later failure open a fresh
                // dialog.
                mRetryDialog = null;
                onRetryDialogDismiss();
            }
        });
        mRetryDialog.show();
    }

    private void success() {
        if (AlLog.debuggable()) {
            AlLog.d("ffmpeg dynamic load success");
        }
        mAlListener.onFinished(AlResult.OK);
    }

    /**
     * rmLocalSo must run before setPath: it reads the saved path, so it deletes the old file and
     * not the new download.
     */
    private void updateLocalSo(String url, String path, String md5) {
        rmLocalSo();
        mPersistence.setPath(path);
        mPersistence.setDownloadUrl(url);
        mPersistence.setMd5(md5);
        mPersistence.setUpgradeTime(System.currentTimeMillis());
    }

    private void upgrade(final String url, final String path, final String md5) {
        // Sends the check endpoint as the Referer with the download request.
        Map<String, String> headers = Collections.singletonMap("Referer", URL_FFMPEG_GET);
        TaskDownload task = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                super.onFinished(result);
                boolean success = result.success();
                // A result whose message is the md5-error text counts as a failure even when
                // success is true, and that file is deleted before the retry is offered.
                boolean isMd5Error = Res.getString(R.string.m4399_download_error_md5)
                        .equals(result.message());
                if (success && !isMd5Error) {
                    updateLocalSo(url, path, md5);
                    loadLocalSo();
                } else {
                    if (isMd5Error) {
                        SdkFileIO.rm(path);
                    }
                    upgradeFailure(url, path, md5);
                }
            }

            @Override
            public void onProgress(long... values) {
                super.onProgress(values);
                // values[0] is the amount downloaded so far and values[1] is the total.
                progress(values[0], values[1]);
            }
        }, headers);
        task.execute(url, path, md5);
    }

    /**
     * Retry downloads the same url into the same path again; Close reports failure.
     */
    private void upgradeFailure(final String url, final String path, final String md5) {
        showRetryDialog(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    upgrade(url, path, md5);
                } else {
                    failure();
                }
            }
        });
    }

    /**
     * 关闭进度条
     */
    public synchronized void dismissProgressDialog() {
        if (mProgressBarDialog != null) {
            mProgressBarDialog.dismiss();
            mProgressBarDialog = null;
        }
    }

    /**
     * 显示进度条，只有没有显示且无重试窗口的情况下才会显示
     */
    public synchronized void showProgressDialog() {
        // Only one progress dialog is built at a time; repeat calls do nothing.
        if (mProgressBarDialog != null) {
            return;
        }

        if (!AlChecker.isActivityValid(mActivity)) {
            AlLog.e("activity no valid");
            return;
        }

        AbsDialog.Builder builder = (new AbsDialog.Builder())
                .layout(R.layout.m4399_ope_ffmpeg_upgrade_progress_dialog)
                .width(R.dimen.m4399_dialog_width_304)
                .theme(R.style.m4399_Theme_Dialog_Base)
                .cancelable(false)
                .title(R.string.m4399_ope_loading);
        // The bar starts at 0 of 100 until the first progress callback sets the real max.
        mProgressBarDialog = new ProgressBarDialog(mActivity, builder) {
            @Override
            protected void onViewCreated() {
                super.onViewCreated();
                setMax(100);
                setProgress(0);
            }
        };

        // retry dialog 有更高的优先级
        if (mRetryDialog == null) {
            // While the retry dialog is open, showing is put off until onRetryDialogDismiss.
            mProgressBarDialog.show();
        }
    }

    /**
     * 启动加载流程
     */
    public void start() {
        // compareAndSet turns the second and every later call into a no-op, even when the calls
        // are concurrent.
        if (mStarted.compareAndSet(false, true)) {
            if (sLoaded.get()) {
                success();
            } else {
                checkUpgrade();
            }
        }
    }

    /**
     * Upgrade-check reply. isSuccess accepts it only with code 200 and a non-empty result.
     * optString turns missing fields into empty strings, and isUpgrade is true only for the value
     * 1.
     */
    private static class AbiLoadGetModel implements ResponseModel {

        private String mMd5;
        private String mUrl;
        private String mTime;
        private String mSign;
        private boolean mIsUpgrade;

        public boolean isUpgrade() {
            return mIsUpgrade;
        }

        public String md5() {
            return mMd5;
        }

        @Override
        public void parse(JSONObject json) {
            mMd5 = json.optString("md5");
            mUrl = json.optString("url");
            mIsUpgrade = json.optInt("isUpgrade", 0) == 1;
            mTime = json.optString("time");
            mSign = json.optString("sign");
        }

        public String sign() {
            return mSign;
        }

        public String time() {
            return mTime;
        }

        public String url() {
            return mUrl;
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }
    }

    /**
     * Each getter reads SdkPreference again with no caching; strings default to "" and the upgrade
     * time defaults to "0".
     */
    private static class Persistence {
        private static final String PREF_KEY_FFMPEG_SO_PATH = "ffmpeg_so_path";
        private static final String PREF_KEY_FFMPEG_SO_DOWNLOAD_URL =
                "ffmpeg_so_download_url";
        private static final String PREF_KEY_FFMPEG_SO_MD5 = "ffmpeg_so_md5";
        private static final String PREF_KEY_FFMPEG_SO_UPGRADE_TIME =
                "ffmpeg_so_upgrade_time";

        public String getDownloadUrl() {
            return SdkPreference.get(PREF_KEY_FFMPEG_SO_DOWNLOAD_URL, "");
        }

        public String getMd5() {
            return SdkPreference.get(PREF_KEY_FFMPEG_SO_MD5, "");
        }

        public String getPath() {
            return SdkPreference.get(PREF_KEY_FFMPEG_SO_PATH, "");
        }

        public long getUpgradeTime() {
            // Stored as a string and parsed back to a long.
            return Long.parseLong(
                    SdkPreference.get(PREF_KEY_FFMPEG_SO_UPGRADE_TIME, "0"));
        }

        public void setDownloadUrl(String url) {
            SdkPreference.set(PREF_KEY_FFMPEG_SO_DOWNLOAD_URL, url);
        }

        public void setMd5(String md5) {
            SdkPreference.set(PREF_KEY_FFMPEG_SO_MD5, md5);
        }

        public void setPath(String path) {
            SdkPreference.set(PREF_KEY_FFMPEG_SO_PATH, path);
        }

        public void setUpgradeTime(long time) {
            SdkPreference.set(PREF_KEY_FFMPEG_SO_UPGRADE_TIME, String.valueOf(time));
        }
    }
}
