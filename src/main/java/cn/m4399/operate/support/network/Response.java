/*
 * Holds the outcome of one HTTP exchange and turns it into text, JSON or a typed result.
 * URLExecutor and VolleyRawRequest fill it through the package-private chained setters, and
 * callers then read it through content(), json() or interpret(). content() decodes the bytes with
 * the charset taken from the Content-Type header, and json() parses only when the success flag was
 * set. interpret() builds a ResponseModel from that JSON, and its static form is shared with
 * VolleyModelRequest so both request paths build results by the same rules.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    /**
     * Maps a result code to its message string resource; 188 has no entry here, so message() gives
     * it the generic fallback.
     */
    public static final ChainedMap<Integer, Integer> ErrorMessages = new ChainedMap<Integer, Integer>()
            .chain(181, R.string.m4399_network_error_auth_failure)
            .chain(182, R.string.m4399_network_error_client)
            .chain(184, R.string.m4399_network_error_no_connection)
            .chain(183, R.string.m4399_network_error_network)
            .chain(185, R.string.m4399_network_error_parse)
            .chain(186, R.string.m4399_network_error_server)
            .chain(187, R.string.m4399_network_error_timeout);

    /**
     * Result code as set by the filler; message() treats 0 as success and looks up any other value
     * in ErrorMessages.
     */
    private int code;
    /**
     * Raw HTTP status, kept apart from code so interpret() can hand it to the model.
     */
    private int status;
    private boolean success = false;
    private long length = 0;
    private byte[] data = new byte[0];
    private Map<String, String> headers;

    Response code(int code) {
        this.code = code;
        return this;
    }

    Response success(boolean success) {
        this.success = success;
        return this;
    }

    Response data(byte[] data, long length) {
        this.data = data;
        this.length = length;
        return this;
    }

    Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    Response status(int code) {
        this.status = code;
        return this;
    }

    /**
     * Example: code 187 gives the timeout string; 188 or any other unmapped code gives the generic
     * network error string, read through AlContext.appContext().
     */
    public String message() {
        if (this.code == 0) {
            return "success";
        }

        int message = ErrorMessages.opt(this.code, R.string.m4399_network_error_normal);
        return AlContext.appContext().getString(message);
    }

    private String contentType() {
        String type = "";
        if (this.headers != null && !TextUtils.isEmpty(this.headers.get("Content-Type"))) {
            type = this.headers.get("Content-Type");
        }
        return type;
    }

    /**
     * Example: "text/html; charset=GBK" splits into "text/html" and " charset=GBK"; the second
     * trims to "charset=GBK", splits on "=" into two parts and returns "GBK". The first segment is
     * never checked and the key match is case-sensitive, so anything else yields UTF-8.
     */
    String charset() {
        String charset = "UTF-8";
        String type = this.contentType();
        if (type != null && !TextUtils.isEmpty(type)) {
            String[] attrs = type.split(";", 0);
            for (int i = 1; i < attrs.length; i++) {
                String[] typeAndCharset = attrs[i].trim().split("=", 0);
                if (typeAndCharset.length == 2 && typeAndCharset[0].equals("charset")) {
                    return typeAndCharset[1];
                }
            }
        }

        return charset;
    }

    /**
     * Example: 512 bytes read with a reported length of -1 gives 512; any other stored length is
     * returned as is, even if it differs from the byte count.
     */
    public final long length() {
        return this.length == -1 ? this.data.length : this.length;
    }

    public final int code() {
        return this.code;
    }

    public String content() {
        try {
            if (null != this.data) {
                return new String(this.data, this.charset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public final byte[] data() {
        return this.data;
    }

    public final Map<String, String> headers() {
        return this.headers;
    }

    /**
     * Returns null both when the success flag is false and when the content is not a JSON object,
     * so callers cannot tell these cases apart.
     */
    public JSONObject json() {
        if (!this.success()) {
            return null;
        }

        try {
            return new JSONObject(this.content());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    boolean success() {
        return this.success;
    }

    public int status() {
        return status;
    }

    public void print() {
        // Image bodies are logged without content so binary bytes are not decoded as text.
        if (this.contentType().contains("image")) {
            AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    code, length, data.length, headers);
        } else {
            AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    code, length, data.length, headers, content());
        }
    }

    public <T extends ResponseModel> AlResult<T> interpret(Class<T> clazz) {
        return interpret(this.status, this.json(), clazz);
    }

    /**
     * A null model or null body gives 188 with the parse message. If the model accepts the status
     * and body, it parses the "result" object when present, else the whole body, and the code
     * comes from the body (0 if absent). Otherwise the code is the body's, or 188 when missing or
     * null, with the body's message or the generic one.
     */
    static <T extends ResponseModel> AlResult<T> interpret(int status, JSONObject body, Class<T> clazz) {
        T model = Reflect.newInstance(clazz);

        if (null == model || null == body) {
            return new AlResult<T>(188, false, R.string.m4399_network_error_parse);
        }

        if (model.isSuccess(status, body)) {
            JSONObject result = body.optJSONObject("result");
            model.parse(null == result ? body : result);

            return new AlResult<T>(body.optInt("code"), true,
                    body.optString("message", "success"), model);
        }

        return new AlResult<T>(body.isNull("code") ? 188 : body.optInt("code"),
                false, body.optString("message", Res.getString(R.string.m4399_network_error_normal)));
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + code +
                ", mHeaders=" + headers +
                ", mContentLength=" + length +
                '}';
    }
}
