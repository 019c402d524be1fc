/*
 * Carries the outcome of an SDK operation as a status code, a success flag, a message and an
 * optional typed payload. Codes 0 to 9 are general states and codes 180 to 188 are network
 * failures. Wrapping constructors copy another result's status while attaching new data, and no
 * setters exist after construction.
 */
package cn.m4399.operate.support;

import java.io.Serializable;

/**
 * Operate operation result model class.
 *
 * @param <Data> The data type carried by the outcome.
 */
public class AlResult<Data> implements Serializable {
    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int PROCESSING = 2;
    public static final int FAILED = 3;
    public static final int TIMEOUT = 4;
    public static final int ABORTED = 5;
    public static final int NOT_INITED = 6;
    public static final int STATE_CORRUPT = 7;
    public static final int CONFIG_MISS = 8;
    public static final int UNKNOWN = 9;

    public static final int NETWORK_ERROR_DATA_INCOMPLETE = 180;
    public static final int NETWORK_ERROR_AUTH_FAILURE = 181;
    public static final int NETWORK_ERROR_CLIENT_ERROR = 182;
    public static final int NETWORK_ERROR_ERROR_NETWORK = 183;
    public static final int NETWORK_ERROR_NO_CONNECTION = 184;
    public static final int NETWORK_ERROR_PARSE_RESPONSE = 185;
    public static final int NETWORK_ERROR_SERVER_ERROR = 186;
    public static final int NETWORK_ERROR_TIMEOUT = 187;
    public static final int NETWORK_ERROR_OTHER = 188;

    /**
     * Shared instances without data. A payload is attached by wrapping: new
     * AlResult<>(AlResult.OK, value) keeps code 0, success true and message "success".
     */
    final public static AlResult<Void> OK = new AlResult<>(SUCCESS, true, "success");
    final public static AlResult<Void> BAD = new AlResult<>(FAILED, false, "failed");

    private final int code;
    private final String message;
    private final boolean success;
    /**
     * Transient, so Java serialization drops the payload and data() reads null after
     * deserialization.
     */
    private transient Data data;

    /**
     * Copies only code, message and success. The wrapped result's data is not carried over, so
     * this form yields null data.
     */
    public AlResult(AlResult<?> wrapped) {
        code = wrapped.code;
        message = wrapped.message;
        success = wrapped.success;
    }

    public AlResult(AlResult<?> wrapped, Data data) {
        this(wrapped);
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    /**
     * The message is resolved once through Res.getString when the result is built.
     */
    public AlResult(int code, boolean success, int resId) {
        this(code, success, Res.getString(resId));
    }

    public AlResult(int code, boolean success, int resId, Data data) {
        this(code, success, resId);
        this.data = data;
    }

    public int code() {
        return code;
    }

    public final Data data() {
        return data;
    }

    /**
     * Range check on code: for example, 186 (server error) counts, while FAILED (3) does not.
     */
    public boolean isNetworkError() {
        return code >= NETWORK_ERROR_AUTH_FAILURE && code <= NETWORK_ERROR_OTHER;
    }

    public String message() {
        return message;
    }

    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{"
                + "mCode=" + code
                + ", mMessage='" + message + '\''
                + ", mSuccess=" + success
                + ", mData=" + data
                + '}';
    }
}
