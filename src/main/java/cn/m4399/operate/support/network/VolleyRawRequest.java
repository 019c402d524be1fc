package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.l;
import com.android.volley.o_2;
import com.android.volley.q_2;
import com.android.volley.toolbox.e;
import com.android.volley.v_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Like VolleyModelRequest, but delivers the Response itself, with no JSON interpretation.
 */
public class VolleyRawRequest {

    public void request(Request request, final AlListener<Response> listener) {
        request.print();

        NetworkContext.sQueue.a(new InnerRequest(request, listener));
    }

    private static class InnerRequest extends o_2<Response> {

        final Request req;
        final AlListener<Response> listener;

        InnerRequest(Request req, final AlListener<Response> listener) {
            super(req.method(), req.url(), new q_2.a_2() {
                @Override
                public void onErrorResponse(v_2 error) {
                    // Errors map to the same codes that model requests use.
                    listener.onFinished(new AlResult<Response>(VolleyModelRequest.interpretVolleyError(error)));

                    // report the HTTP status when the server answered.
                    if (null != error.b) {
                        NetworkContext.recovery().reportHttp(req.mApi, error.b.a);
                    }
                }
            });

            this.req = req;
            this.listener = listener;

            // Every request is sent once, with no retry.
            this.setRetryPolicy(NetworkContext.NeverRetry);
        }

        @Override
        protected synchronized void deliverResponse(Response response) {
            // Only a Response flagged as success gets OK. The Response is passed on in both cases.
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
        protected q_2<Response> parseNetworkResponse(l response) {
            // success is true only when the code value is exactly 200, so any other value, 201
            // included, is delivered as BAD. The length passed is the array length, so length()
            // never uses its -1 fallback.
            Response result = new Response()
                    .code(response.a)
                    .success(response.a == 200)
                    .headers(response.c)
                    .data(response.b, response.b.length);
            result.print();

            return q_2.b(result, e.b(response));
        }
    }
}
