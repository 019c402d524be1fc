/*
 * Installs a process-wide uncaught-exception handler that writes crash traces mentioning
 * "cn.m4399" to .crash files in a crash directory. It then passes every exception on to the
 * handler that was installed before it. On non-debug builds, init also schedules a background task
 * that reads each stored .crash file, submits it through ExpReport and deletes it, so crashes
 * saved in an earlier run are reported later.
 */
package cn.m4399.operate.account.onekey.report;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport implements Thread.UncaughtExceptionHandler {

    static final String CRASH_FILE_EXT = ".crash";
    /**
     * Marker searched for anywhere in the full stack trace text.
     */
    private static final String CRASH_EIGEN = "cn.m4399";
    private final String mCrashDir;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashReport(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        mCrashDir = crashDir;
        mDefaultHandler = defaultHandler;
    }

    /**
     * The handler is installed only if the crash directory can be created. The previous default
     * handler is captured first so it can be chained.
     */
    public static void init() {
        String path = AlContext.options().mainDir() + File.separator + "crash";
        if (!SdkFileIO.mkdirsIfNeed(path)) {
            return;
        }
        CrashReport handler = new CrashReport(path, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Report all exceptions file, esp which failed to send.
        if (!AlContext.isDebugBuildType()) {
            AlContext.executor().submit(new ReportTask(path));
        }
    }

    /**
     * Files are named by crash time in milliseconds, e.g. 12345 gives crashDir/12345.crash, which
     * is the extension the report task's filter picks up.
     */
    private String buildFilepath(long ts) {
        return mCrashDir + File.separator + ts + CRASH_FILE_EXT;
    }

    private String extractTrace(Throwable e) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(stream));
        } finally {
            try {
                stream.close();
            } catch (IOException e1) {
                AlLog.e("Close stream failed: %s", e1.getMessage());
            }
        }
        return stream.toString();
    }

    /**
     * Only traces containing the marker are saved, and the directory is created again if it was
     * removed after init.
     */
    private boolean shouldIntercept(String trace) {
        return trace.contains(CRASH_EIGEN) && SdkFileIO.mkdirsIfNeed(mCrashDir);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String trace = extractTrace(e);

        if (shouldIntercept(trace)) {
            try {
                long ts = System.currentTimeMillis();
                JSONObject exp = new Exp().subject(Exp.SUBJECT_CRASH).putString("stackTrace", trace).build();
                // Passing false to FileWriter overwrites any file with the same millisecond name.
                Writer writer = new FileWriter(buildFilepath(ts), false);
                writer.write(exp.toString());
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                AlLog.e("Write trace message failed, %s", e1.getMessage());
            }
        }

        // Continue the default handler.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    private static class ReportTask implements Runnable {

        private final String crashDir;

        public ReportTask(String crashDir) {
            this.crashDir = crashDir;
        }

        private File[] listFiles(String dir) {
            File parent = new File(dir);
            if (!parent.exists()) {
                AlLog.v("Parent of exception files not exists: %s", dir);
                return new File[0];
            }

            // Filter out the exception files.
            return parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(CRASH_FILE_EXT);
                }
            });
        }

        private void reportCrash(String dir) {
            File[] exceptionFiles = listFiles(dir);
            // listFiles returns null when the directory cannot be listed, and that case is treated
            // like having no files.
            if (exceptionFiles == null || exceptionFiles.length <= 0) {
                return;
            }

            for (File exp : exceptionFiles) {
                String body = SdkFileIO.read(exp);
                try {
                    // A file is deleted only after its body parses as JSON and commit returns. A
                    // body that fails to parse stays on disk and is tried again on the next run.
                    ExpReport.commit(new JSONObject(body));
                    boolean succeed = exp.delete();
                    AlLog.v("Report crash %s, %s", exp.getAbsolutePath(), succeed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            reportCrash(crashDir);
        }
    }
}
