/*
 * Uploads crash record files from a directory in the background and deletes each file the server
 * accepts with HTTP 200. doInBackground takes the directory and endpoint, lists the .crash files,
 * posts each file's raw bytes in its own request and publishes each accepted file as progress.
 * onProgressUpdate then deletes it on the UI thread, so a file that fails to upload stays for a
 * later run.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.AlLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Exception file uploading and handler mainly.
 * <p/>
 * It MUST run in background thread.
 */
class CrashUploadTask extends AsyncTask<String, File, Void> {
    private static final int BUFFER_SIZE_16K = 16 * 1024;

    /**
     * Returns an empty array when the directory is missing; File.listFiles can still return null
     * on an I/O error, which the caller checks.
     */
    private File[] listFiles(String parent) {
        File dir = new File(parent);
        if (!dir.exists()) {
            AlLog.v("Parent of exception files not exists: %s", parent);
            return new File[0];
        }

        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(CrashInterceptor.CRASH_FILE_EXT);
            }
        });
    }

    /**
     * The body is sent as a plain byte stream with no multipart framing; both timeouts are 45
     * seconds.
     */
    private HttpsURLConnection openConnection(String api) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(api).openConnection();
        conn.setConnectTimeout(45 * 1000);
        conn.setReadTimeout(45 * 1000);

        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");

        return conn;
    }

    private boolean uploadFile(String api, File file) {
        DataInputStream in = null;
        OutputStream out = null;
        HttpsURLConnection conn = null;

        try {
            conn = openConnection(api);
            out = conn.getOutputStream();

            in = new DataInputStream(new FileInputStream(file));
            byte buffer[] = new byte[BUFFER_SIZE_16K];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            // Reading the response makes the request complete; an error status throws or fails the
            // 200 check, and both count as failure.
            conn.getInputStream();
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AlLog.v("Upload exception failed: %s, %s", api, e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (conn != null)
                    conn.disconnect();
            } catch (IOException ie) {
                AlLog.e("Close stream failed: %s, %s", api, ie.getMessage());
            }
        }

        return false;
    }

    @Override
    // dir, api
    protected Void doInBackground(String... params) {
        // params[0] is the crash directory, params[1] the upload endpoint.
        File[] needUpload = listFiles(params[0]);
        if (needUpload != null) {
            for (File file : needUpload) {
                if (uploadFile(params[1], file)) {
                    publishProgress(file);
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        boolean deletion = values[0].delete();
        AlLog.v("Delete exception record file %s %s", values[0].getAbsoluteFile(),
                deletion ? "success" : "failed");
    }
}
