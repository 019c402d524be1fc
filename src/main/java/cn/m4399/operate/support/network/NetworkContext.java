/*
 * Holds the process-wide Volley queue, the retry policy and the domain recovery service used for
 * network requests. One of the init overloads must run first. It creates the queue once,
 * optionally registers domain groups, and installs the default HTTPS socket factory. addRequest
 * then gives every request a tag and the no-retry policy before queueing it.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 网络上下文类，提供 Volley 的上下文对象，提供安全域名获取服务，提供多域名选择的接口
 */
public class NetworkContext {

    /**
     * 不重试
     */
    static DefaultRetryPolicy NeverRetry = new DefaultRetryPolicy(15000, 0, 1);
    /**
     * Null until init runs; addRequest and NetworkImageLoader.newInstance both read it.
     */
    static RequestQueue sQueue;
    static DomainRecovery sDomainRecovery = new DomainRecovery();

    /**
     * 此方法每次请求后被调用，用于设置 Volley 请求参数，进行统一化管制
     *
     * @param request 即将被 Volley 管理执行的请求
     */
    public static void addRequest(Request<?> request) {
        // Tagging with the class name lets all requests of one class be cancelled together through
        // the queue's cancelAll(tag).
        request.setTag(request.getClass().getName());
        // Replaces any per-request policy with a 15000 ms timeout, zero retries and a backoff
        // multiplier of 1.
        request.setRetryPolicy(NeverRetry);
        sQueue.add(request);
    }

    public static void init(Context ctx) {
        // A later init keeps the existing queue; the Context passed then is not used for it.
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(ctx, new HurlStack());
        }
        // Failures while setting up TLS are only printed, so init still returns normally.
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化，传入一些配置信息
     *
     * @param ctx      上下文
     * @param observer 域名恢复观察者接口
     */
    public static void init(Context ctx, String[][] groups, String[] primary,
                            String standby, DomainRecovery.Listener observer) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(ctx, new HurlStack());
        }
        // Registers on every call to this overload, even when the queue already exists.
        sDomainRecovery.register(groups, primary, standby, observer);
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 提供域名服务
     *
     * @return {@link DomainRecovery} 对象
     */
    public static DomainRecovery recovery() {
        return sDomainRecovery;
    }

    /**
     * Installs a default HTTPS socket factory that validates certificates with the platform's trust store.
     */
    public static void trustHttpsHost() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // null trust managers select the platform's default certificate validation
        sc.init(null, null, new SecureRandom());
        // Process-wide: applies to every HttpsURLConnection created afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
