/*
 * Downloads a URL to a local file in the background, resuming from the file's current length when
 * the server answers a range request with 206. HEAD requests first follow 301/302 redirects by
 * hand to find the final URL and its Content-Length, and a file already that long counts as
 * finished. The GET then streams into the file, publishing (bytes, total) progress, optionally
 * checks an MD5 given as a third parameter, and hands an AlResult coded SUCCESS, SUCCESS_ALREADY
 * or FAILED to the listener on the UI thread. mUrl and mContentLen are set by the HEAD phase and
 * read by the GET phase.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    public static final int SUCCESS = 0;
    public static final int SUCCESS_ALREADY = -1;
    public static final int FAILED = 3;

    private static final int BUFFER_SIZE_16K = 16 * 1024;
    // Milliseconds of parameters of connection to download.
    private static final int CONNECT_TIMEOUT = 30 * 1000; // Use 30 secs.
    private static final int READ_TIMEOUT = 30 * 1000; // Use 30 secs.
    /**
     * Zero also means unknown length; a HEAD reporting zero fails the download.
     */
    private static final int EMPTY_CONTENT_LEN = 0;

    private final AlProgress<Void> mProgress;
    private final Map<String, String> mHeaders;
    private long mContentLen = EMPTY_CONTENT_LEN;

    private String mUrl;

    public TaskDownload(AlProgress<Void> progress) {
        this(progress, null);
    }

    public TaskDownload(AlProgress<Void> progress, Map<String, String> headers) {
        mProgress = progress;
        mHeaders = headers;
    }

    /**
     * Redirects are turned off so parseSource can read each Location itself and keep the final
     * URL; the HTTPS branch only casts.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        URL uri = new URL(url);

        HttpURLConnection conn;
        if (uri.getProtocol().equalsIgnoreCase("HTTPS")) {
            HttpsURLConnection connsec = (HttpsURLConnection) uri.openConnection();
            conn = connsec;
        } else {
            conn = (HttpURLConnection) uri.openConnection();
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestProperty("Charset", "UTF-8");
        // Do not allow to compress the file, or we won't calculate the `content-length` properly.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Recurses through redirects: A answering 302 with Location B, and B answering 200 with
     * Content-Length 5000, leaves mUrl=B and mContentLen=5000 and returns true. Any other status,
     * an empty Location, or a missing or non-numeric length (the parse throws and is caught)
     * returns false.
     */
    private boolean parseSource(String url) {
        HttpURLConnection conn;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("HEAD");
            int resCode = conn.getResponseCode();

            boolean success;
            if (resCode == HttpURLConnection.HTTP_OK) {
                // Server doesn't give us a redirection, save the parsed url and content length.
                mUrl = url;
                mContentLen =
                        Long.parseLong(conn.getHeaderField("Content-Length"));
                success = true;
            } else if (resCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || resCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // We get a redirection, parse the url then.
                mUrl = conn.getHeaderField("Location");
                success = !TextUtils.isEmpty(mUrl) && parseSource(mUrl);
            } else {
                success = false;
            }

            conn.disconnect();
            return success;
        } catch (Exception e) {
            AlLog.e("Get file content length failed: %s, %s", url, e.getMessage());
        }
        return false;
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // params[0] is the URL, params[1] the destination path, optional params[2] the expected
        // MD5.
        long downloaded = 0;

        File downloadedFile = new File(params[1]);
        if (downloadedFile.exists()) {
            // Calculate the downloaded length
            downloaded = downloadedFile.length();
        }

        // Parse the url which is redirected and get content-length.
        boolean available = parseSource(params[0]);
        AlLog.v("+++++++++: %s, %s, %s, %s", downloadedFile, downloaded, mUrl, mContentLen);
        if (!available || mContentLen == EMPTY_CONTENT_LEN) {
            return new AlResult<>(FAILED, false, R.string.m4399_download_error_head);
        }

        // Equal lengths are taken as a complete file without checking its content or MD5.
        if (mContentLen == downloaded) {
            // Got the file.
            return new AlResult<>(SUCCESS_ALREADY, true,
                    R.string.m4399_download_success_already);
        }

        FileOutputStream out = null;
        InputStream is = null;

        try {
            HttpURLConnection conn = openConnection(mUrl);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Requests the remaining bytes; e.g. 4000 of 10000 present gives bytes=4000-10000.
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-" + mContentLen);
            is = conn.getInputStream();
            // A server that ignores Range replies 200 with the whole body, so the count restarts
            // at zero and the file is overwritten instead of appended.
            boolean partial = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                downloaded = 0;
            }
            // Opened in append mode for a partial response, so bytes from earlier attempts are
            // kept and the new ones follow them; a full body replaces the file.
            out = new FileOutputStream(downloadedFile, partial);
            byte buffer[] = new byte[BUFFER_SIZE_16K];
            int length;

            // The initial 0 makes onProgressUpdate call onStart; later values are running totals,
            // which include bytes from earlier attempts when resuming.
            publishProgress(0L, mContentLen);
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                downloaded += length;
                publishProgress(downloaded, mContentLen);
            }
            if (AlLog.debuggable()) {
                AlLog.v("+++++++++: md5sum: %s", Sign.md5(downloadedFile));
            }
            // On a mismatch the stream is closed and nulled before deletion so the finally block
            // does not close it again.
            if ((params.length == 3) && !Sign.equalMd5(params[1], params[2])) {
                out.close();
                out = null;
                boolean deletion = downloadedFile.delete();
                AlLog.e("Md5 mismatch, delete downloaded file %s %s", downloadedFile,
                        deletion ? "success" : "failed");
                return new AlResult<>(FAILED, false, R.string.m4399_download_error_md5);
            }

            return new AlResult<>(SUCCESS, true, R.string.m4399_download_toast_success);
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e("Download file failed: %s, %s", mUrl, e.getMessage());
            return new AlResult<>(FAILED, false, R.string.m4399_download_error_io);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ie) {
                AlLog.e("Close stream failed: %s, %s", mUrl, ie.getMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (mProgress != null) {
            mProgress.onFinished(result);
        } else {
            AlLog.v("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        Long prgs = values[0];

        // Logs only when the total is a multiple of 100 bytes, thinning the debug output.
        if (AlLog.debuggable() && (prgs % 100) == 0) {
            AlLog.v("Downloading: %s, %s", prgs, values[1]);
        }

        if (mProgress != null) {
            // Zero is only published before the first read, since each read adds at least one
            // byte.
            if (prgs == 0)
                mProgress.onStart();
            else
                mProgress.onProgress(values[0], values[1]);
        }
    }
}
