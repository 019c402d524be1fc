/*
 * Stand-in for the China Unicom one-key login SDK (not served by any registry). cuGetToken
 * answers with an access code hashed from the app key and the time, and a masked number derived
 * from the app key (there is no network and no SIM number to read); with the cache flag on, an
 * unexpired answer is given again. Results are delivered on the main looper.
 */
package com.unicom.online.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import static standin.Carrier.json;
import static standin.Carrier.maskedNumber;
import static standin.Carrier.sha256;

public class UniAccountHelper {
    private static final String TAG = "UniAccountHelper";
    private static final int CODE_SUCCESS = 100;
    private static final int CODE_NOT_INIT = 101;
    /** An access code stays usable this long, in milliseconds. */
    private static final long ACCESS_CODE_LIFETIME_MS = 3 * 60 * 1000;

    private static UniAccountHelper sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Context mContext;
    private String mAppKey;
    private boolean mDebug;
    private boolean mUseCache = true;
    private String mCached;
    private long mCachedExp;

    public static synchronized UniAccountHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UniAccountHelper();
        }
        return sInstance;
    }

    public void setUseCacheFlag(boolean useCache) {
        mUseCache = useCache;
    }

    public void init(Context context, String appKey, boolean debug) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        mDebug = debug;
    }

    public void clearCache() {
        mCached = null;
        mCachedExp = 0;
    }

    /**
     * timeoutMs is ignored in this stub, because no network request is made and the answer is
     * always posted to the main looper; the Unicom SDK bounds its token request by that many
     * milliseconds.
     */
    public void cuGetToken(int timeoutMs, final ResultListener listener) {
        long now = System.currentTimeMillis();
        String seq = sha256(mAppKey + "#" + System.nanoTime()).substring(0, 32);
        final String result;
        if (mUseCache && mCached != null && now < mCachedExp) {
            result = mCached;
        } else if (mContext == null || TextUtils.isEmpty(mAppKey)) {
            result = json("resultCode", CODE_NOT_INIT, "resultMsg", "not initialized", "seq", seq).toString();
        } else {
            long exp = now + ACCESS_CODE_LIFETIME_MS;
            result = json("resultCode", CODE_SUCCESS, "resultMsg", "success", "seq", seq,
                    "resultData", json("accessCode", sha256(mAppKey + ":" + now),
                            "fakeMobile", maskedNumber(mAppKey), "exp", exp, "operator", operator())).toString();
            mCached = result;
            mCachedExp = exp;
        }
        if (mDebug) {
            Log.d(TAG, result);
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    /** 1 mobile, 2 telecom, 3 unicom, 0 unknown, from the SIM's operator code. */
    private int operator() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = tm != null ? tm.getSimOperator() : null;
        if (sim == null) {
            return 0;
        }
        switch (sim) {
            case "46000": case "46002": case "46004": case "46007":
                return 1;
            case "46003": case "46005": case "46011":
                return 2;
            case "46001": case "46006": case "46009":
                return 3;
            default:
                return 0;
        }
    }
}
