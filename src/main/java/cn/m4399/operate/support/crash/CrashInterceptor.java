/*
 * Installs a process-wide uncaught exception handler that writes a crash record file when the
 * printed stack trace contains a fixed marker, then passes the exception on to the handler that
 * was the default before it. init must run first: it creates the crash directory, puts the new
 * handler in front of the previous default and, outside debug builds, starts a background upload
 * of records left from earlier runs. Each record holds one key=value pair per line and is named by
 * its epoch-millisecond time plus the extension the upload task filters on.
 */
package cn.m4399.operate.support.crash;

import util.OperateUtils;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This interceptor replaces the default uncaught exception handler to report the exception to our
 * server. Crash file saves and uploads async.
 */
public class CrashInterceptor implements Thread.UncaughtExceptionHandler {
    /**
     * Substring the printed trace must contain for a crash to be recorded; traces without it go
     * straight to the previous handler.
     */
    private static final String CRASH_EIGEN = "cn.m4399";
    private static final String CRASH_UPLOAD_API = "https://crash-report.example/openapiv2/report-index.html";

    static final String CRASH_FILE_EXT = ".crash";

    private static String abiList;

    private final String mExceptionDir;
    /**
     * The default handler captured in init; it may be null, and then the crash is only recorded.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public static void init() {
        String dir = OperateUtils.join(new StringBuilder().append(AlContext.options().mainDir()), File.separator, "crash");
        // If the directory cannot be created, no handler is installed and no upload starts.
        if (SdkFileIO.mkdirsIfNeed(dir)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashInterceptor(dir, Thread.getDefaultUncaughtExceptionHandler()));

            // Upload the crash files saved in last launch.
            if (!AlContext.isDebugBuildType()) {
                // Runs on the shared thread pool instead of the default serial executor; the
                // arguments are the directory then the endpoint, the order the task reads them in.
                new CrashUploadTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, dir, CRASH_UPLOAD_API);
            }
        }
    }

    private CrashInterceptor(String dir, Thread.UncaughtExceptionHandler defaultHandler) {
        mExceptionDir = dir;
        mDefaultHandler = defaultHandler;
    }

    /**
     * Joins the ABIs with single spaces, e.g. {arm64-v8a, armeabi-v7a} gives "arm64-v8a
     * armeabi-v7a"; before Lollipop it yields CPU_ABI and CPU_ABI2 around a "+".
     */
    private String abiList() {
        if (!TextUtils.isEmpty(abiList)) {
            return abiList;
        }

        String[] abiList;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abiList = Build.SUPPORTED_ABIS;
        } else {
            abiList = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < abiList.length; i++) {
            builder.append(i > 0 ? (" " + abiList[i]) : abiList[i]);
        }
        return CrashInterceptor.abiList = builder.toString();
    }

    /**
     * E.g. now=1234 gives <dir>/1234.crash; since files are opened without append, a second crash
     * in the same millisecond replaces the first.
     */
    private String buildFilepath(long now) {
        return mExceptionDir + File.separator + now + CRASH_FILE_EXT;
    }

    private String extractTrace(Throwable ex) {
        ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream();
        try {
            ex.printStackTrace(new PrintStream(traceBuffer));
        } finally {
            try {
                traceBuffer.close();
            } catch (IOException ie) {
                AlLog.e("Close stream failed: %s", ie.getMessage());
            }
        }

        return traceBuffer.toString();
    }

    /**
     * Also re-creates the directory in case it was removed after init; if that fails, the crash is
     * not written.
     */
    private boolean interceptable(String trace) {
        return trace.contains(CRASH_EIGEN) && SdkFileIO.mkdirsIfNeed(mExceptionDir);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Dump the crash if it is triggered by us, into the exception dir.
        String trace = extractTrace(ex);
        if (interceptable(trace)) {
            try {
                long now = System.currentTimeMillis();
                AlContext.UserContainer user = AlContext.user();
                AlContext.Options options = AlContext.options();
                // The keys and their order define the record format the upload sends; error_time
                // repeats the file name's timestamp.
                ChainedMap<String, Object> exception = new ChainedMap<String, Object>()
                        .chain("device_id", OperateProvider.get().deviceId())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", Device.networkType())
                        .chain("device_abi_list", abiList())
                        .chain("app_game_key", options.appId)
                        .chain("app_version", App.versionName() + "+" + App.versionCode())
                        .chain("app_pkg_name", AlContext.appContext().getPackageName())
                        .chain("app_runtime", App.runtime())
                        .chain("sdk_name", options.sdkDisplayName)
                        .chain("sdk_version", options.sdkVersion)
                        .chain("user_id", user.id())
                        .chain("user_name", user.name())
                        .chain("user_state", user.state())
                        .chain("error_time", String.valueOf(now))
                        .chain("error_msg", trace);
                FileWriter w = new FileWriter(buildFilepath(now), false);
                // Written as key=value lines joined by newlines; the error_msg value itself spans
                // several lines.
                w.write(exception.string("%s=%s", "\n"));
                w.close();
            } catch (IOException ie) {
                ie.printStackTrace();
                AlLog.e("Write trace message failed, %s", ie.getMessage());
            }
        }

        // Runs after the record is written, so the file is on disk before the previous handler,
        // which may end the process, takes over.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, ex);
        }
    }
}
