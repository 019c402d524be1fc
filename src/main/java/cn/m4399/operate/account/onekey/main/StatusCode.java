/*
 * Holds the integer status codes shared by the one-key login flow, grouped into success, user-flow
 * events and errors.
 */
package cn.m4399.operate.account.onekey.main;

/**
 * 状态码定义
 */
public class StatusCode {
    /**
     * 业务接口调用成功。
     */
    public static final int SUCCESS = 0;
    /**
     * OK and SUCCESS share the value 0, so either one compares equal to a successful code.
     */
    public static final int OK = 0;

    //******************** Event Flow
    // 用户取消事件。
    public static final int CODE_USER_CANCELLED = 80200;
    // 登录方式切换。
    public static final int CODE_METHOD_CHANGED = 80201;

    //******************** Other
    // 响应异常
    public static final int ERROR_ABNORMAL_RESPONSE = 80101;
    // 未初始化
    public static final int ERROR_NOT_INIT = 80103;
    //未预登陆
    public static final int ERROR_NOT_PRE_LOGIN = 80104;
    // 多账号
    public static final int ERROR_MULTI_USER = 100001;
    // 对象已失效
    public static final int ERROR_OBJECT_DEAD = 100002;
    // 获取次数过多 -10008
    public static final int ERROR_OVER_LIMIT = -10008;
    // invalid
    static final int ERROR_INVALID_ACTIVITY = 1;
    /**
     * Codes declared without public, such as this one, can be used only inside this package, while
     * FAILED and ERROR_NEW_USER_DISABLED are visible to callers outside it.
     */
    static final int ERROR_INVALID_LISTENER = 2;
    public static final int FAILED = 3;
    static final int ERROR_INVALID_NEGOTIATION = 4;
    static final int ERROR_NO_OPERATOR_PRIVACY = 5;
    public static final int ERROR_NEW_USER_DISABLED = 6;
}
