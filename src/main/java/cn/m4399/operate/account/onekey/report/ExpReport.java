/*
 * Posts exception records as a JSON body to a fixed trace endpoint using Volley. commit groups the
 * records under the current session id and queues a request. The request serializes that body as
 * UTF-8, sends JSON headers, and only logs the body and the response when it completes.
 */
package cn.m4399.operate.account.onekey.report;

import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.network.NetworkContext;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对应异常上报接口，报错格式、URL 都需要单独处理
 */
public class ExpReport extends Request<String> {

    private static final String API_REPORT_EXP =
            "https://stat.trace.example/trace/com.example.quicklogin/v1.0/android/";
    private static final String PROTOCOL_CHARSET = "utf-8";
    JSONObject mRequestBody;

    public ExpReport(JSONObject requestBody) {
        // Errors are only printed; no retry happens here.
        super(Method.POST, API_REPORT_EXP, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        mRequestBody = requestBody;
    }

    /**
     * 提交异常
     */
    public static void commit(JSONObject... jsons) {
        // Builds {"Msgs":{sessionId:{"onekey_report_error":[...]}}} with the records in argument
        // order. Called with no arguments, it still sends an empty array. A JSONException drops
        // the whole batch.
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < jsons.length; i++) {
                array.put(i, jsons[i]);
            }
            JSONObject jObject = new JSONObject().put("Msgs", new JSONObject().put(
                    LoginContext.get().sessionId(),
                    new JSONObject().put("onekey_report_error", array)));

            NetworkContext.addRequest(new ExpReport(jObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void deliverResponse(String response) {
        AlLog.v("****** [report exception] %s", String.valueOf(mRequestBody));
        AlLog.v("****** [report exception] %s", response);
    }

    /**
     * Returns null, meaning no body, when mRequestBody is null or UTF-8 encoding is unavailable.
     */
    @Override
    public byte[] getBody() {
        try {
            return mRequestBody != null ? mRequestBody.toString().getBytes(PROTOCOL_CHARSET) : null;
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    /**
     * Decodes with the charset from Content-Type, falling back to ISO-8859-1 when none is given,
     * and to the platform default if that charset is unsupported.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Replaces Volley's default headers, so only these two are sent.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("User-Agent", Headers.userAgent());
        return params;
    }
}
