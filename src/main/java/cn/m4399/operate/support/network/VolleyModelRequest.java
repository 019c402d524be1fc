package cn.m4399.operate.support.network;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.android.volley.a_2;
import com.android.volley.k;
import com.android.volley.l;
import com.android.volley.m;
import com.android.volley.n;
import com.android.volley.o_2;
import com.android.volley.q_2;
import com.android.volley.t_2;
import com.android.volley.toolbox.e;
import com.android.volley.u_2;
import com.android.volley.v_2;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request through the shared queue and hands the interpreted model result to the listener.
 */
public class VolleyModelRequest {

    public <T extends ResponseModel> void request(Request request,
                                                  Class<T> clazz,
                                                  final AlListener<T> listener) {
        request.print();

        NetworkContext.sQueue.a(new InnerRequest<T>(request, clazz, listener));
    }

    /**
     * Internal request implementation with Volley.
     */
    private static class InnerRequest<T extends ResponseModel> extends o_2<JSONObject> {

        final Request req;
        final AlListener<T> listener;
        final Class<T> clazz;

        /**
         * Written in parseNetworkResponse, then passed to Response.interpret as the status in
         * deliverResponse.
         */
        int statusCode;

        InnerRequest(Request req, Class<T> clazz, final AlListener<T> listener) {
            super(req.method(), req.url(), new q_2.a_2() {
                @Override
                public void onErrorResponse(v_2 error) {
                    // The listener hears of the failure before the status is reported.
                    listener.onFinished(new AlResult<T>(interpretVolleyError(error)));

                    // report the HTTP status when the server answered.
                    if (null != error.b) {
                        NetworkContext.recovery().reportHttp(req.mApi, error.b.a);
                    }
                }
            });

            this.req = req;
            this.clazz = clazz;
            this.listener = listener;

            // Every request is sent once, with no retry.
            this.setRetryPolicy(NetworkContext.NeverRetry);
        }

        @Override
        protected synchronized void deliverResponse(JSONObject document) {
            if (null != this.listener) {
                // A null document, or a model class that cannot be instantiated, gives 188.
                AlResult<T> result = Response.interpret(statusCode, document, this.clazz);

                this.listener.onFinished(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a copy, so changes made to the returned map do not touch the request's
            // headers.
            return new HashMap<String, String>(this.req.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            return this.req.body();
        }

        @Override
        protected q_2<JSONObject> parseNetworkResponse(l response) {
            try {
                // method 4 (HEAD) has no body.
                String content =
                        this.req.method() == 4 ? "{}" : new String(response.b, e.c(response.c, "UTF-8"));

                AlLog.v("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        response.a, content.length(), response.c, content);

                statusCode = response.a;

                // A body that is not JSON ends up in the catches below, whose error type
                // interpretVolleyError maps to 185.
                return q_2.b(new JSONObject(content), e.b(response));
            } catch (UnsupportedEncodingException e) {
                return q_2.a(new n(e));
            } catch (JSONException je) {
                return q_2.a(new n(je));
            }
        }
    }

    /**
     * Maps an error to a result code and message id, using the same codes as
     * Response.ErrorMessages. The first matching type wins, and anything else gives 188.
     */
    static AlResult<?> interpretVolleyError(v_2 error) {
        error.printStackTrace();

        if (null != error.b) {
            // This block only logs. Any failure in it is swallowed, so it never changes the
            // result.
            try {
                Map<String, String> headers = error.b.c;
                String content = new String(error.b.b,
                        e.c(headers, "UTF-8"));

                AlLog.v("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        error.b.a, content.length(), error.a(), headers, content);
            } catch (Exception e) {
            }
        } else {
            AlLog.v("VolleyError: NetworkTime %s ms", error.a());
        }

        if (error instanceof a_2) {
            return new AlResult<Object>(181, false, R.string.m4399_network_error_auth_failure);
        }

        if (error instanceof com.android.volley.e) {
            return new AlResult<Object>(182, false, R.string.m4399_network_error_client);
        }

        if (error instanceof m) {
            return new AlResult<Object>(184, false, R.string.m4399_network_error_no_connection);
        }

        if (error instanceof k) {
            return new AlResult<Object>(183, false, R.string.m4399_network_error_network);
        }

        if (error instanceof n) {
            return new AlResult<Object>(185, false, R.string.m4399_network_error_parse);
        }

        if (error instanceof t_2) {
            return new AlResult<Object>(186, false, R.string.m4399_network_error_server);
        }

        if (error instanceof u_2) {
            return new AlResult<Object>(187, false, R.string.m4399_network_error_timeout);
        }

        return new AlResult<Object>(188, false, R.string.m4399_network_error_normal);
    }
}
