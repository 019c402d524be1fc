package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP request with its method, headers, params and body
 */
public class Request {

    /**
     * The value of how long would it takes before giving up trying for
     * a connection, in milliseconds.
     */
    public static final int TIMEOUT_CONNECTION = 45000;

    /**
     * Same as #TIMEOUT_CONNECTION, but about reading stream.
     */
    public static final int TIMEOUT_READ_STREAM = 45000;

    /**
     * Empty keys are dropped, and null or empty values are stored as "". A null map is replaced by
     * a new one, so callers must keep the returned map.
     */
    static Map<String, String> add(Map<String, String> params, String key, String value) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        if (!TextUtils.isEmpty(key)) {
            params.put(key, TextUtils.isEmpty(value) ? "" : value);
        }

        return params;
    }

    /**
     * A null oldMap is replaced and a null newMap is ignored. On duplicate keys the new value
     * wins.
     */
    static Map<String, String> addAll(Map<String, String> oldMap, Map<String, String> newMap) {
        if (oldMap == null) {
            oldMap = new HashMap<>();
        }
        if (newMap != null) {
            oldMap.putAll(newMap);
        }

        return oldMap;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    /**
     * Builds JSON-style text used only by print. The body's declared content type is
     * form-urlencoded.
     */
    private static String jsonfy(Request request) {
        Map<String, String> map = request.mBody;
        if (map == null) {
            return "{}";
        }

        Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
        if (!entries.hasNext()) {
            return "{}";
        }

        StringBuilder jb = new StringBuilder("{");
        for (; ; ) {
            Map.Entry<String, String> e = entries.next();
            String k = e.getKey();
            String v = e.getValue();
            // Empty is checked first because TextUtils.isDigitsOnly("") is true and would leave
            // nothing after the colon.
            if (TextUtils.isEmpty(v)) {
                v = "\"\"";
            } else if (!TextUtils.isDigitsOnly(v)) {
                v = "\"" + v + "\"";
            }

            jb.append('"').append(k).append("\":").append(v);
            // The check above guarantees at least one entry, so a separator is added only when
            // another entry follows.
            if (!entries.hasNext()) {
                return jb.append('}').toString();
            }
            jb.append(", ");
        }
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    final Headers mHeaders;
    final Method mMethod;

    /**
     * When true, url() passes the api through domain recovery before building the URL.
     */
    boolean mRecoverable = true;

    protected Request(Method method) {
        mMethod = method;
        mHeaders = Headers.create();
    }

    String mApi;
    Map<String, String> mParams;
    Map<String, String> mBody;

    /**
     * The url of the api, excluding the params.
     */
    public Request api(String api) {
        mApi = api;
        return this;
    }

    protected String api() {
        return mApi;
    }

    /**
     * Put data in POST body
     */
    public Request body(String key, String value) {
        // A null value is skipped here, while an empty value is kept as "".
        if (TextUtils.isEmpty(key) || value == null) {
            return this;// prevent NullPointer
        }
        mBody = add(mBody, key, value);
        return this;
    }

    /**
     * Put all key-value data into POST body.
     */
    public Request body(Map<String, String> body) {
        mBody = addAll(mBody, body);
        return this;
    }

    public Map<String, String> body() {
        return mBody;
    }

    String bodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + Charsets.UTF_8;
    }

    /**
     * Commit the request asynchronously, ignoring the response.
     */
    public void commit() {
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
            }
        });
    }

    public <T extends ResponseModel> AlResult<T> execute(Class<T> clazz) {
        // Returns the interpreted result directly, unlike the listener overloads.
        Response body = new URLExecutor().execute(this);
        return body.interpret(clazz);
    }

    public Response execute() {
        return new URLExecutor().execute(this);
    }

    /**
     * Execute this request in a async way.
     *
     * @param listener listener
     */
    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
        new VolleyModelRequest().request(this, clazz, listener);
    }

    /**
     * Put more headers.
     *
     * @param headers extra headers
     */
    public Request header(Headers headers) {
        // Later values replace earlier ones with the same key, including the default User-Agent.
        mHeaders.addAll(headers.map());
        return this;
    }

    /**
     * Put a header into the request.
     *
     * @param key   key of the header
     * @param value value of the header
     */
    public Request header(String key, String value) {
        mHeaders.add(key, value);
        return this;
    }

    /**
     * Put more headers.
     *
     * @param headers extra headers
     */
    public Request header(Map<String, String> headers) {
        mHeaders.addAll(headers);
        return this;
    }

    /**
     * Get all headers of this request.
     */
    public Map<String, String> headers() {
        return mHeaders.map();
    }

    public int method() {
        return mMethod.value();
    }

    /**
     * Put a param into the request. The param will be appended on the url.
     *
     * @param key   key of the param
     * @param value value of the param
     */
    public Request params(String key, String value) {
        mParams = add(mParams, key, value);
        return this;
    }

    /**
     * Put more params into the request. The params will be appended on the url.
     */
    public Request params(Map<String, String> params) {
        mParams = addAll(mParams, params);
        return this;
    }

    /**
     * Logs the method, url, headers and, for POST, the body
     */
    public void print() {
        // Calls url(), so logging has the same recovery side effect on mApi as sending.
        HashMap<String, String> headers = mHeaders.map();
        if (mMethod.equals(Method.POST)) {
            AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: %s",
                    mMethod.name, url(), headers, jsonfy(this));
        } else {
            AlLog.v("\n%s %s\n \tHeaders:%s",
                    mMethod.name, url(), headers);
        }
    }

    public Request recoverable(boolean raw) {
        mRecoverable = raw;
        return this;
    }

    /**
     * Get the url to connect
     */
    public String url() {
        if (mRecoverable) {
            // mApi is overwritten with the looked-up value, so each later call looks up the api
            // that was already rewritten.
            mApi = NetworkContext.recovery().lookup(mApi);
        }
        return Method.joinParams(mApi, mParams);
    }
}
