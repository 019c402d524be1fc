/*
 * Sends a Request through the shared Volley queue and delivers a parsed ResponseModel to an
 * AlListener. InnerRequest decodes the body to JSON in parseNetworkResponse and keeps the HTTP
 * status. deliverResponse then passes both to Response.interpret, so results follow the same rules
 * as the URLExecutor path. Volley errors, including JSON failures raised as ParseError, go to the
 * error listener, which converts them with interpretVolleyError and reports any HTTP status to
 * NetworkContext.recovery(); VolleyRawRequest reuses that converter.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {

    public <T extends ResponseModel> void request(Request request,
                                                  Class<T> clazz,
                                                  final AlListener<T> listener) {
        request.print();

        NetworkContext.sQueue.add(new InnerRequest<T>(request, clazz, listener));
    }

    /**
     * Internal request implementation with Volley.
     */
    private static class InnerRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {

        final Request req;
        final AlListener<T> listener;
        final Class<T> clazz;

        /**
         * Written by parseNetworkResponse and read by deliverResponse, which Volley calls after a
         * successful parse, so it carries the status from parsing to delivery.
         */
        int statusCode;

        InnerRequest(Request req, Class<T> clazz, final AlListener<T> listener) {
            super(req.method(), req.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The listener receives the failure before any status is reported.
                    listener.onFinished(new AlResult<T>(interpretVolleyError(error)));

                    // report the HTTP status when the server answered.
                    if (null != error.networkResponse) {
                        NetworkContext.recovery().reportHttp(req.mApi, error.networkResponse.statusCode);
                    }
                }
            });

            this.req = req;
            this.clazz = clazz;
            this.listener = listener;

            // Replaces Volley's default retry policy with NetworkContext.NeverRetry for each
            // request of this kind.
            this.setRetryPolicy(NetworkContext.NeverRetry);
        }

        @Override
        protected synchronized void deliverResponse(JSONObject document) {
            if (null != this.listener) {
                AlResult<T> result = Response.interpret(statusCode, document, this.clazz);

                this.listener.onFinished(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Copies req.headers() so Volley works on its own map.
            return new HashMap<String, String>(this.req.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley encodes this map as the request body for methods that carry one.
            return this.req.body();
        }

        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // method 4 (HEAD) has no body.
                String content =
                        this.req.method() == 4 ? "{}" : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                AlLog.v("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, content.length(), response.headers, content);

                statusCode = response.statusCode;

                return com.android.volley.Response.success(new JSONObject(content), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Logs whatever the server sent, then maps the Volley error type to a result code and message
     * resource. Example: a 403, which Volley raises as AuthFailureError, gives 181; an unmatched
     * type gives 188.
     */
    static AlResult<?> interpretVolleyError(VolleyError error) {
        error.printStackTrace();

        if (null != error.networkResponse) {
            try {
                Map<String, String> headers = error.networkResponse.headers;
                String content = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(headers, "UTF-8"));

                AlLog.v("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        error.networkResponse.statusCode, content.length(), error.getNetworkTimeMs(), headers, content);
            } catch (Exception e) {
            }
        } else {
            AlLog.v("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }

        if (error instanceof AuthFailureError) {
            return new AlResult<Object>(181, false, R.string.m4399_network_error_auth_failure);
        }

        // ClientError extends ServerError in Volley, so it must be tested before ServerError to
        // keep code 182.
        if (error instanceof ClientError) {
            return new AlResult<Object>(182, false, R.string.m4399_network_error_client);
        }

        // Tested before NetworkError, which NoConnectionError extends in Volley, so it keeps its
        // own code 184.
        if (error instanceof NoConnectionError) {
            return new AlResult<Object>(184, false, R.string.m4399_network_error_no_connection);
        }

        if (error instanceof NetworkError) {
            return new AlResult<Object>(183, false, R.string.m4399_network_error_network);
        }

        if (error instanceof ParseError) {
            return new AlResult<Object>(185, false, R.string.m4399_network_error_parse);
        }

        if (error instanceof ServerError) {
            return new AlResult<Object>(186, false, R.string.m4399_network_error_server);
        }

        if (error instanceof TimeoutError) {
            return new AlResult<Object>(187, false, R.string.m4399_network_error_timeout);
        }

        return new AlResult<Object>(188, false, R.string.m4399_network_error_normal);
    }
}
