/*
 * Fixed set of HTTP methods, each pairing an int code with its verb name. The static joinParams
 * builds query strings. openConnection turns a Request into a configured HttpURLConnection and
 * uses joinParams again to form the POST body, so the query and the body share one encoding.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP request methods. The values are Volley's Request.Method ones, so they can be handed to
 * Volley as they are.
 */
public final class Method {

    public static final Method GET = new Method(0, "GET");
    public static final Method POST = new Method(1, "POST");
    public static final Method HEAD = new Method(4, "HEAD");

    private final int value;
    public final String name;

    /**
     * Private, so GET, POST and HEAD are the only instances and the identity check in
     * openConnection is enough.
     */
    private Method(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    /**
     * Appends the params to the api as an url-encoded query, after "&amp;" when the api already
     * has one. Null or empty params leave the api as it is.
     */
    public static String joinParams(String api, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return api;
        }

        StringBuilder url = new StringBuilder(api);
        // For example, api "/a?x=1" with {k: "v w"} gives "/a?x=1&k=v+w"; an api without "?" gives
        // "/a?k=v+w".
        char separator = api.contains("?") ? '&' : '?';
        // Parameters follow the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator)
                    .append(encode(param.getKey()))
                    .append('=')
                    .append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            // URLEncoder throws on a null string, so a null parameter key or value fails the whole
            // call.
            return URLEncoder.encode(s, Charsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a connection to the request's url with this method, its headers and timeouts. A POST
     * writes its url-encoded body, which connects; the others are returned unconnected.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        connection.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        connection.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        // Caches off and input on for every method.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // Set before any header or body is written.
        connection.setRequestMethod(name);
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        Map<String, String> body = request.body();
        // Only a POST with a non-empty body writes one. For example, {a: "1", b: "2"} becomes the
        // bytes of "a=1&b=2".
        if (this == POST && body != null && !body.isEmpty()) {
            // The body is the form query, with no leading "?".
            byte[] content = joinParams("", body).substring(1).getBytes(Charsets.UTF_8);
            connection.setDoOutput(true);
            // The content type comes from the request; it is not derived from the form encoding
            // used above.
            connection.setRequestProperty("Content-Type", request.bodyContentType());
            // getOutputStream connects, so any header must be set before this point.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(content);
            } finally {
                // Closed in finally even when the write fails; the IOException still reaches the
                // caller.
                out.close();
            }
        }
        return connection;
    }
}
