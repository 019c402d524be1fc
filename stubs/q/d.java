/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): the auth helper
 * singleton, under the obfuscated name the callers use. g answers a pre-login with a masked
 * number derived from the app id; h opens the auth page (com.cmic.gen.sdk.view.GenLoginAuthActivity)
 * and, once the user taps login, answers with a token hashed from the app id and the time. There
 * is no network and no SIM to read. Results are delivered on the main looper.
 */
package q;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONObject;

import z.LoginListener;
import z.a_2;
import z.c_2;

import standin.Carrier;

import static standin.Carrier.json;
import static standin.Carrier.sha256;

/**
 * Keeps one helper per process, built on the application context, and numbers every g and h call
 * from one shared counter. h keeps the listener and its request number; authorize and cancel each
 * take that listener and clear it before answering, so only the first of them reaches it, while j
 * clears it without answering. A changed app id, or none yet, makes h derive the masked number
 * again before it starts the page. Every answer is posted to the main looper, even the one for a
 * missing app id or key.
 */
public class d {
    private static final int CODE_SUCCESS = 103000;
    private static final int CODE_CANCEL = 200020;
    private static final int CODE_APP_INVALID = 102203;
    private static final String CODE_PAGE_IN = "200087";
    /** A pre-login stays usable this long, in milliseconds. */
    private static final long SCRIP_LIFETIME_MS = 2 * 60 * 1000;
    /** A token stays usable this long, in seconds. */
    private static final long TOKEN_LIFETIME_S = 2 * 60;

    static d sInstance;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mRequests;
    private String mAppId;
    private String mMaskedNumber;
    private a_2 mTheme;
    private c_2 mPageListener;
    private e mLoginListener;
    private int mLoginRequest;
    private Activity mPage;

    private d(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized d f(Context context) {
        if (sInstance == null) {
            sInstance = new d(context);
        }
        return sInstance;
    }

    /** Pre-login: the masked number of this device and how long the pre-login holds. */
    public void g(String appId, String appKey, e listener) {
        int request = ++mRequests;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            deliver(listener, request, json("resultCode", CODE_APP_INVALID, "desc", "appId or appKey missing"));
            return;
        }
        mAppId = appId;
        mMaskedNumber = Carrier.maskedNumber(appId);
        deliver(listener, request, json("resultCode", CODE_SUCCESS, "desc", "success",
                "operatorType", operatorType(), "securityphone", mMaskedNumber,
                "scripExpiresIn", SCRIP_LIFETIME_MS, "traceId", trace(request)));
    }

    /** Login: opens the auth page; the listener hears the token, or the cancel code. */
    public void h(String appId, String appKey, e listener) {
        int request = ++mRequests;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            deliver(listener, request, json("resultCode", CODE_APP_INVALID, "desc", "appId or appKey missing"));
            return;
        }
        if (!appId.equals(mAppId) || mMaskedNumber == null) {
            mAppId = appId;
            mMaskedNumber = Carrier.maskedNumber(appId);
        }
        mLoginListener = listener;
        mLoginRequest = request;
        mContext.startActivity(new Intent(mContext, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Closes the auth page without telling the login listener. */
    public void j() {
        mLoginListener = null;
        if (mPage != null) {
            mPage.finish();
        }
    }

    public void k(a_2 theme) {
        mTheme = theme;
    }

    public void l(c_2 listener) {
        mPageListener = listener;
    }

    // Used by the auth page.

    public a_2 theme() {
        return mTheme;
    }

    public String maskedNumber() {
        return mMaskedNumber;
    }

    public void onPageCreated(Activity page) {
        mPage = page;
        if (mPageListener != null) {
            mPageListener.onLoginPageInComplete(CODE_PAGE_IN, json("resultCode", CODE_PAGE_IN, "desc", "auth page shown"));
        }
    }

    public void onPageDestroyed(Activity page) {
        if (mPage == page) {
            mPage = null;
        }
    }

    /** The login button was tapped with the privacy box ticked. */
    public void authorize(final Context page) {
        final LoginListener clicks = mTheme != null ? mTheme.loginListener : null;
        final e listener = mLoginListener;
        final int request = mLoginRequest;
        mLoginListener = null;
        if (clicks != null) {
            clicks.onLoginClickStart(page, json("resultCode", CODE_SUCCESS, "desc", "authorizing"));
        }
        long now = System.currentTimeMillis();
        final JSONObject result = json("resultCode", CODE_SUCCESS, "desc", "success",
                "token", sha256(mAppId + ":" + now), "tokenExpiresIn", TOKEN_LIFETIME_S,
                "traceId", trace(request));
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (clicks != null) {
                    clicks.onLoginClickComplete(page, result);
                }
                if (listener != null) {
                    listener.onGetTokenComplete(request, result);
                }
            }
        });
    }

    /** The user closed the auth page. */
    void cancel() {
        e listener = mLoginListener;
        mLoginListener = null;
        if (mPage != null) {
            mPage.finish();
        }
        if (listener != null) {
            deliver(listener, mLoginRequest, json("resultCode", CODE_CANCEL, "desc", "user cancelled"));
        }
    }

    private void deliver(final e listener, final int request, final JSONObject result) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(request, result);
            }
        });
    }

    /** 1 mobile, 2 unicom, 3 telecom, 0 unknown, from the SIM's operator code. */
    private String operatorType() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = tm != null ? tm.getSimOperator() : null;
        if (sim == null) {
            return "0";
        }
        switch (sim) {
            case "46000": case "46002": case "46004": case "46007":
                return "1";
            case "46001": case "46006": case "46009":
                return "2";
            case "46003": case "46005": case "46011":
                return "3";
            default:
                return "0";
        }
    }

    private String trace(int request) {
        return sha256(mAppId + "#" + request + "#" + System.nanoTime()).substring(0, 32);
    }
}
