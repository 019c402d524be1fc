/*
 * Sends a Request through the shared Volley queue and returns the raw Response instead of a parsed
 * model. parseNetworkResponse wraps status, headers and bytes in a Response, and deliverResponse
 * wraps that in an AlResult. Errors are converted with VolleyModelRequest.interpretVolleyError,
 * and their HTTP status is reported to NetworkContext.recovery().
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {

    public void request(Request request, final AlListener<Response> listener) {
        request.print();

        NetworkContext.sQueue.add(new InnerRequest(request, listener));
    }

    private static class InnerRequest extends com.android.volley.Request<Response> {

        final Request req;
        final AlListener<Response> listener;

        InnerRequest(Request req, final AlListener<Response> listener) {
            super(req.method(), req.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onFinished(new AlResult<Response>(VolleyModelRequest.interpretVolleyError(error)));

                    // report the HTTP status when the server answered.
                    if (null != error.networkResponse) {
                        NetworkContext.recovery().reportHttp(req.mApi, error.networkResponse.statusCode);
                    }
                }
            });

            this.req = req;
            this.listener = listener;

            this.setRetryPolicy(NetworkContext.NeverRetry);
        }

        @Override
        protected synchronized void deliverResponse(Response response) {
            // Only status 200 counts as success; for example, a 204 that reaches this point is
            // delivered as AlResult.BAD with the Response still attached.
            AlResult<Response> result = response.success() ?
                    new AlResult<Response>(AlResult.OK, response)
                    :
                    new AlResult<Response>(AlResult.BAD, response);

            this.listener.onFinished(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<String, String>(this.req.headers());
        }

        @Override
        protected Map<String, String> getParams() {
            return this.req.body();
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
            // Here code holds the HTTP status itself, not a result code, and length is the real
            // byte count, so length() never uses its -1 fallback.
            Response result = new Response()
                    .code(response.statusCode)
                    .success(response.statusCode == 200)
                    .headers(response.headers)
                    .data(response.data, response.data.length);
            result.print();

            return com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
