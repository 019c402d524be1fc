package cn.m4399.operate.fv.port.api;

public interface FvCode {
    /**
     * createOrder treats both 200 and 201 as success. doVerify answers 201 without starting the
     * Tencent flow.
     */
    int SUCCESS = 200;
    int SUCCESS_HISTORY = 201;

    int RESTRICTED = 202;
    int FAILED_ORDER_ILLEGAL = 301;

    int FAILED_NETWORK_REQUEST_ERROR = 184;

    // Errors before running Tencent face verifying.
    int ERROR_SDK_ARGS = 411;

    // Errors taken place in running Tencent face verifying.
    int FAILED_3RD_RESULT = 421;
    // The result by Tencent was not caught.
    int FAILED_3RD_DUMMY = 422;

    // Errors taken place before or after running Tencent face verifying.
    int ERROR_TX_ARGS = 431;
}
