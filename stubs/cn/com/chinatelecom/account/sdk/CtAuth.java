/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry). A pre-login
 * answers with an access code and a masked number derived from the app id (there is no network
 * and no SIM number to read); openAuthActivity shows the caller's layout in
 * cn.com.chinatelecom.account.sdk.ui.AuthActivity, and a login there answers with the access code
 * and an auth code hashed from the app id and the time. Results are delivered on the main looper.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.json.JSONObject;

import static standin.Carrier.json;
import static standin.Carrier.maskedNumber;
import static standin.Carrier.sha256;

public class CtAuth {
    private static final String TAG = "CtAuth";
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_NOT_INIT = -8001;
    private static final int CODE_NO_PRE_LOGIN = -8002;
    public static final int CODE_CANCEL = 80200;
    public static final int CODE_OTHER_LOGIN = 80201;
    /** An access code stays usable this long, in milliseconds. */
    private static final long ACCESS_CODE_LIFETIME_MS = 10 * 60 * 1000;

    private static CtAuth sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Context mContext;
    private String mAppId;
    private String mSecret;
    private boolean mDebug;
    private String mAccessCode;
    private long mExpiredTime;
    private String mNumber;
    private AuthPageConfig mPageConfig;
    private AuthViewConfig mViewConfig;
    private ResultListener mAuthListener;
    private Activity mAuthPage;

    public static synchronized CtAuth getInstance() {
        if (sInstance == null) {
            sInstance = new CtAuth();
        }
        return sInstance;
    }

    public void init(Context context, String appId, String secret, boolean debug) {
        mContext = context.getApplicationContext();
        mAppId = appId;
        mSecret = secret;
        mDebug = debug;
    }

    /**
     * The setting's timeouts are never read here, unlike the SDK, which applies them to its
     * pre-login network request.
     */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        JSONObject result;
        if (mContext == null || TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mSecret)) {
            result = json("result", CODE_NOT_INIT, "msg", "not initialized");
        } else {
            long now = System.currentTimeMillis();
            mAccessCode = sha256(mAppId + ":" + mSecret + ":" + now);
            mExpiredTime = now + ACCESS_CODE_LIFETIME_MS;
            mNumber = maskedNumber(mAppId);
            result = json("result", CODE_SUCCESS, "msg", "success", "reqId", reqId(),
                    "data", json("accessCode", mAccessCode, "expiredTime", mExpiredTime,
                            "operatorType", operatorType(), "number", mNumber));
        }
        deliver(listener, result, null);
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        mPageConfig = pageConfig;
        mViewConfig = viewConfig;
        mAuthListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
        activity.overridePendingTransition(pageConfig.startEnterAnim, pageConfig.startExitAnim);
    }

    public void finishAuthActivity() {
        mAuthListener = null;
        if (mAuthPage != null) {
            mAuthPage.finish();
        }
    }

    // Used by the stand-in's pages.

    public AuthPageConfig pageConfig() {
        return mPageConfig;
    }

    public AuthViewConfig viewConfig() {
        return mViewConfig;
    }

    public String number() {
        return mNumber;
    }

    /** The operator that serves the SIM, named as the page's brand line shows it. */
    public String brand() {
        switch (operatorType()) {
            case "CM":
                return "中国移动提供认证服务";
            case "CU":
                return "中国联通提供认证服务";
            case "CT":
                return "中国电信提供认证服务";
            default:
                return "";
        }
    }

    public void onPageCreated(Activity page) {
        mAuthPage = page;
    }

    public void onPageDestroyed(Activity page) {
        if (mAuthPage == page) {
            mAuthPage = null;
        }
    }

    /** The user confirmed the login; done runs on the main looper before the listener. */
    public void authorize(Runnable done) {
        JSONObject result;
        long now = System.currentTimeMillis();
        if (mAccessCode == null || now >= mExpiredTime) {
            result = json("result", CODE_NO_PRE_LOGIN, "msg", "pre-login missing or expired");
        } else {
            result = json("result", CODE_SUCCESS, "msg", "success", "reqId", reqId(),
                    "data", json("accessCode", mAccessCode, "authCode", sha256(mAppId + ":" + now),
                            "expiredTime", String.valueOf(mExpiredTime), "operatorType", operatorType()));
        }
        deliver(mAuthListener, result, done);
    }

    /** The user left the page, by back or nav return (CODE_CANCEL) or the other login way. */
    public void leave(int code) {
        if (mAuthListener == null) {
            finishAuthActivity();
            return;
        }
        deliver(mAuthListener, json("result", code,
                "msg", code == CODE_CANCEL ? "user cancelled" : "other login way chosen"), null);
    }

    private void deliver(final ResultListener listener, final JSONObject result, final Runnable done) {
        if (mDebug) {
            Log.d(TAG, result.toString());
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (done != null) {
                    done.run();
                }
                if (listener != null) {
                    listener.onResult(result.toString());
                }
            }
        });
    }

    /** "CM", "CU" or "CT" from the SIM's operator code, "" when unknown. */
    private String operatorType() {
        TelephonyManager tm = mContext == null ? null
                : (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = tm != null ? tm.getSimOperator() : null;
        if (sim == null) {
            return "";
        }
        switch (sim) {
            case "46000": case "46002": case "46004": case "46007":
                return "CM";
            case "46001": case "46006": case "46009":
                return "CU";
            case "46003": case "46005": case "46011":
                return "CT";
            default:
                return "";
        }
    }

    private String reqId() {
        return sha256(mAppId + "#" + System.nanoTime()).substring(0, 32);
    }
}
