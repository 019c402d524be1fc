/*
 * Checked exception carrying the failure code and message the archive server returned, read back
 * through code() and getMessage().
 */
package cn.m4399.operate.service.archive;

/**
 * The archive server answered, but with a failure; it carries the server's code and message.
 */
public class CloudArchiveResponseFailedException extends Exception {
    private final int code;

    public CloudArchiveResponseFailedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
