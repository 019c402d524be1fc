/*
 * Runs a Request synchronously over HttpURLConnection and packs the outcome into a Response.
 * execute() opens the connection through the request's method, maps the HTTP status with
 * resultCode(), reports that status to NetworkContext.recovery(), then copies the headers and
 * reads the body into memory. Failures end up as a result code on the Response instead of an
 * exception. Once a connection is open, it is released in finally, even on early returns.
 */
package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class URLExecutor {
    /**
     * Lower bound of the informational 1xx range used by hasResponseBody.
     */
    private static final int HTTP_CONTINUE = 100;
    private static final int BUFFER_SIZE_16K = 16 * 1024;

    private InputStream getInputStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

    /**
     * HEAD requests and 1xx, 204 and 304 responses carry no body.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return (requestMethod != Method.HEAD.value()
                && !(HTTP_CONTINUE <= responseCode && responseCode < HttpURLConnection.HTTP_OK)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED);
    }

    /**
     * Example: 404 gives 182, 403 gives 181 and 503 gives 186; 200, 1xx and 3xx give 0, which
     * execute() treats as success. -1, from a missing or invalid status line, gives 183.
     */
    private static int resultCode(int httpStatus) {
        if (httpStatus == -1) {
            return 183;
        }

        // authentication failure.
        if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED
                || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
            return 181;
        }

        if (httpStatus >= 400 && httpStatus <= 499) {
            return 182;
        }

        if (httpStatus >= 500 && httpStatus <= 599) {
            return 186; // server error.
        }

        return 0;
    }

    // Maps the status line and I/O failures to a result code.
    public Response execute(Request request) {
        request.print();

        HttpURLConnection connection = null;
        // Any exception while opening is swallowed; a null connection is reported as 184, the same
        // code as an unknown host.
        try {
            connection = request.mMethod.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == connection) {
            return new Response().code(184);
        }

        Response response = new Response();
        InputStream inputStream = null;
        ByteArrayOutputStream outStream = null;
        try {

            // the status code line.
            int status = connection.getResponseCode();
            int resultCode = resultCode(status);

            // Reported before the branch, so error statuses are counted as well as successes.
            NetworkContext.recovery().reportHttp(request.mApi, status);

            // error code.
            if (0 != resultCode) {
                return response.code(resultCode).status(status);
            }

            // success code.
            Map<String, String> headers = new HashMap<String, String>();
            // Only the first value of each header is kept; the null-key entry, which
            // HttpURLConnection uses for the status line, is skipped.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }

            response.headers(headers).status(status);

            // no body expected, but the response is a success.
            if (!hasResponseBody(request.mMethod.value(), status)) {
                // No data is set, so data stays an empty array and length() returns 0.
                response.code(0).success(true);
                response.print();
                return response;
            }

            // Falls back to the error stream when getInputStream throws; a null stream is reported
            // as 183.
            inputStream = this.getInputStream(connection);
            if (null == inputStream) {
                return response.code(183);
            }

            // response body.
            outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE_16K];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            // code is not set on this path and keeps its default 0, which message() reports as
            // success; getContentLength() returns -1 when unknown, which Response.length()
            // replaces with the byte count.
            response.data(outStream.toByteArray(), connection.getContentLength())
                    .success(true);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.code(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.code(187);
        } catch (IOException e) {
            e.printStackTrace();
            response.code(185);
        } finally {
            // Also runs for the returns inside the try; a failure while closing is only printed
            // and leaves the response unchanged.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                connection.disconnect();
                if (null != outStream) {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        response.print();

        return response;
    }
}
