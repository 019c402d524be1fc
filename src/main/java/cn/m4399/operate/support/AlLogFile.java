/*
 * Keeps a per-session log file and uploads it as a multipart HTTP POST. initLogFile opens the file
 * under the SDK main directory, and appendLog then writes timestamped lines or stack traces to it,
 * with AlLog feeding every built message here. sendLog flushes the file and posts it on a
 * background thread through PostMultiPart. Nothing is written or sent until initLogFile has opened
 * the writer.
 */
package cn.m4399.operate.support;

import android.util.Log;

import cn.m4399.operate.support.persist.PublicSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class AlLogFile {
    private static final String FILE_NAME = "operate_log";

    /**
     * Shared by all appends. While it is null, every append and sendLog does nothing.
     */
    static FileWriter writer;
    static String localFilepath;

    static void appendLog(CharSequence text) {
        if (writer != null) {
            try {
                // Each entry is "yyyy-MM-dd HH:mm:ss text" on its own line; write errors are
                // printed and dropped.
                String time = AlText.toDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                writer.append(String.format("%s %s", time, text)).append("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void appendLog(Throwable e) {
        if (writer != null && e != null) {
            // When verbose logging is on, the AlLog.v call writes its own timestamped line into
            // this file through buildMessage before the stack trace.
            AlLog.v("this is a exception: %s", e.getMessage());
            e.printStackTrace(new PrintWriter(writer));
        }
    }

    /**
     * For example, usgId u1 at millis 1000 gives <mainDir>/operate_log_u1_1000. Each call opens a
     * new file and replaces the writer; if opening fails, the previous writer is kept.
     */
    public static void initLogFile(String usgId) {
        String mainDir = AlContext.options().mainDir();
        try {
            localFilepath =
                    String.format("%s/%s_%s_%d", mainDir, FILE_NAME, usgId, System.currentTimeMillis());
            writer = new FileWriter(localFilepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sendLog() {
        if (writer != null) {
            try {
                // Flushing first puts buffered entries on disk, because the upload reads the file
                // by path rather than through this writer.
                writer.flush();
                uploadFile(localFilepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a new thread so the network call stays off the caller's thread. The URL comes from
     * PublicSetting with a built-in default, and failures are only printed.
     */
    private static void uploadFile(String localFilepath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PostMultiPart multipart = new PostMultiPart(
                            PublicSetting.get("log_upload_url_key", "http://203.0.113.4:3003/dll/files"),
                            new HashMap<String, String>());

                    // Sends the bare file name as a text field before the file itself.
                    multipart.addFormField("filename", new File(localFilepath).getName());
                    multipart.addFilePart("file", new File(localFilepath));

                    multipart.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a multipart/form-data request body by hand. Calls must go in this order: the
     * constructor, then any addFormField and addFilePart calls, then finish exactly once, because
     * finish writes the closing boundary and closes the stream.
     */
    static class PostMultiPart {

        private static final String charset = "utf-8";
        private static final String boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
        /**
         * Multipart framing requires CRLF line endings.
         */
        private static final String LINE_FEED = "\r\n";
        private HttpURLConnection connection;
        private PrintWriter writer;
        private OutputStream outputStream;


        PostMultiPart(String url, Map<String, String> headers) throws IOException {
            URL urlObj = new URL(url);
            this.connection = (HttpURLConnection)urlObj.openConnection();
            this.connection.setUseCaches(false);
            this.connection.setDoOutput(true);
            this.connection.setDoInput(true);

            this.connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            // Extra headers must be set here, before getOutputStream, because opening the output
            // stream commits the request headers.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    this.connection.setRequestProperty(key, headers.get(key));
                }
            }
            this.outputStream = this.connection.getOutputStream();
            // Auto-flush fires only on println, so the append calls below flush explicitly.
            this.writer =
                    new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);
        }

        void addFilePart(String fieldName, File uploadFile) throws IOException {
            String fileName = uploadFile.getName();
            // Each part starts with --boundary, then its headers and a blank line. The writer is
            // flushed before raw bytes go to outputStream so that headers and file content reach
            // the stream in order.
            this.writer.append("--").append(boundary).append(LINE_FEED);
            this.writer
                    .append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                            + fileName + "\"")
                    .append(LINE_FEED);
            this.writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                    .append(LINE_FEED);
            this.writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            this.writer.append(LINE_FEED);
            this.writer.flush();

            // Copies the file in 4 KB blocks straight to the underlying stream, bypassing the
            // character writer so the bytes are not re-encoded.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                this.outputStream.write(buffer, 0, bytesRead);
            }

            this.outputStream.flush();
            inputStream.close();

            // The CRLF after the content ends the part before the next boundary.
            this.writer.append(LINE_FEED);
            this.writer.flush();
        }

        void addFormField(String name, String value) {
            this.writer.append("--").append(boundary).append(LINE_FEED);
            this.writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                    .append(LINE_FEED);
            this.writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
            this.writer.append(LINE_FEED);
            this.writer.append(value).append(LINE_FEED);
            this.writer.flush();
        }

        void finish() throws IOException {
            this.writer.flush();
            // The closing delimiter is the boundary followed by a trailing --. Closing the writer
            // also closes the request stream.
            this.writer.append("--").append(boundary).append("--").append(LINE_FEED);
            this.writer.close();

            // getResponseCode completes the request and waits for the status. The body is read
            // into a UTF-8 string only on 200; otherwise the status is logged and the result stays
            // empty.
            int status = this.connection.getResponseCode();
            String resultStr = "";
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] readBuf = new byte[1024];
                int readLen = -1;
                InputStream inputStream = this.connection.getInputStream();
                while ((readLen = inputStream.read(readBuf)) != -1) {
                    baos.write(readBuf, 0, readLen);
                }
                resultStr = baos.toString(charset);

                this.connection.disconnect();
            } else {
                Log.i("OPERATE", "send file error: " + status);
            }

            Log.i("OPERATE", "send file: " + resultStr);
        }
    }
}
