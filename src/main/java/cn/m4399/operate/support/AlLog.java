/*
 * Sends SDK logging to logcat under one tag, prefixing every message with the thread id and the
 * calling class and method. Each built message is also copied to the log file through
 * AlLogFile.appendLog. initLog sets the tag and enables verbose output, and AlContext.init calls
 * debuggable to choose the level that gates d(). e, i and wtf are not gated, v is gated only by
 * the DEBUG flag, and long verbose messages are split into chunks.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 根据发布/调试版本选择性的进行 log。
 */
public class AlLog {
    private static final int LEN_MAX_CHARS = 2048;
    // 日志等级
    private static int LogLevel;
    // Log tag
    private static String TAG;
    private static boolean DEBUG;

    private static String buildMessage(String msg, Object... args) {
        // Formatting happens only when arguments are given, so a message with a literal % and no
        // arguments passes through unchanged.
        if (args != null && args.length > 0) {
            msg = String.format(Locale.US, msg, args);
        }

        String caller = "<unknown>";
        // Walk up the stack looking for the first caller
        final StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        // Index 0 is buildMessage and index 1 is the public log method, so index 2 is the code
        // that called AlLog.
        for (int i = 2; i < trace.length; i++) {
            final Class<?> clazz = trace[i].getClass();
            if (!clazz.equals(AlLog.class)) {
                String callingClass = trace[i].getClassName();
                // For example, a.b.Foo$Bar gives Bar.method, while a.b.Foo$1 keeps Foo$1.method.
                callingClass =
                        callingClass.substring(callingClass.lastIndexOf('.') + 1);
                final String innerClass =
                        callingClass.substring(callingClass.lastIndexOf('$') + 1);
                // Anonymous classes only have a number, so keep the outer class name
                if (TextUtils.isDigitsOnly(innerClass)) {
                    caller = callingClass + "." + trace[i].getMethodName();
                } else {
                    caller = innerClass + "." + trace[i].getMethodName();
                }
                break;
            }
        }

        // For example, thread 12, caller Foo.run and text hi give "[12] Foo.run: hi". The same
        // string is written to the log file, if one is open, before logcat receives it.
        final String result =
                String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, msg);
        AlLogFile.appendLog(result);
        return result;
    }

    public static void d(Object object) {
        // LogLevel starts at 0, so d() logs even before debuggable() has been called.
        if (Log.DEBUG >= LogLevel) {
            Log.e(TAG, buildMessage("%s", String.valueOf(object)));
        }
    }

    public static void d(String msg, Object... args) {
        if (Log.DEBUG >= LogLevel) {
            Log.e(TAG, buildMessage(msg, args));
        }
    }

    // debuggable == true 表示SDK为DEBUG版本，否则为RELEASE版本
    static void debuggable(boolean debuggable) {
        // Debuggable true gives DEBUG (3). Otherwise the level is VERBOSE (2) if initLog has run,
        // else INFO (4), which suppresses d() because 3 < 4.
        LogLevel = debuggable ? Log.DEBUG : (DEBUG ? Log.VERBOSE : Log.INFO);
    }

    public static boolean debuggable() {
        return DEBUG;
    }

    public static void e(Object object) {
        Log.e(TAG, buildMessage("%s", String.valueOf(object)));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, buildMessage(msg, args));
    }

    public static void e(Throwable e, String msg, Object... args) {
        Log.e(TAG, buildMessage(msg, args), e);
    }

    public static void i(String msg, Object... args) {
        Log.e(TAG, buildMessage(msg, args));
    }

    /**
     * Upper-cases the tag and turns on DEBUG, which enables v() and lowers the release level in
     * debuggable(). It must run before debuggable() for that lower level to take effect.
     */
    static void init(String name, String logFileName) {
        TAG = name.toUpperCase();
        DEBUG = true;
    }

    public static void v(Object object) {
        if (DEBUG) {
            logChunked(buildMessage("%s", String.valueOf(object)));
        }
    }

    public static void v(String msg, Object... args) {
        if (DEBUG) {
            logChunked(buildMessage(msg, args));
        }
    }

    private static void logChunked(String message) {
        final int length = message.length();
        // Messages under 2048 characters go out in one call. Longer ones are split because logcat
        // truncates long entries.
        if (length < LEN_MAX_CHARS) {
            Log.e(TAG, message);
            return;
        }

        // For example, 5000 characters print as [0,2048), [2048,4096) and [4096,5000). The final
        // branch pushes start past length, which ends the loop.
        int start = 0;
        while (start < length) {
            final int end = start + LEN_MAX_CHARS;
            if (length <= end) {
                Log.e(TAG, message.substring(start));
                start += length;
            } else {
                Log.e(TAG, message.substring(start, end));
                start = end;
            }
        }
    }

    public static void wtf(String msg, Object... args) {
        Log.wtf(TAG, buildMessage(msg, args));
    }

    public static void wtf(Throwable e, String msg, Object... args) {
        Log.wtf(TAG, buildMessage(msg, args), e);
    }
}
