package cn.m4399.operate.ffmpeg;

/**
 * All real work is native. The native methods must keep these exact names and signatures.
 */
public class Ffmpeg {
    /**
     * Calls {@link #exec(String[], String)} with a {@code null} logp.
     */
    public static int exec(String[] cmdline) {
        return exec(cmdline, null);
    }

    /**
     * Runs ffmpeg with the given command line args.
     *
     * @param cmdline ffmpeg command line args
     * @param logp    log path
     */
    public static native int exec(String[] cmdline, String logp);

    /**
     * session is an int handle; these calls take it rather than a command line.
     */
    public static native int waitFor(int session);

    public static native void cancel(int session);

    /**
     * Calls {@link #cmd(String[], String)} with a {@code null} logp.
     */
    @Deprecated
    public static int cmd(String[] cmdline) {
        return cmd(cmdline, null);
    }

    @Deprecated
    public static native int cmd(String[] cmdline, String logp);
}
