package cn.m4399.operate.account.onekey.report;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程消息上报，表征一个操作流程的行为。
 */
public class Event {

    public static final String PRE_LOGIN = "pre_login";
    public static final String LOGIN = "login";
    public static final String CHECK_PHONE = "check_phone";

    private final Map<String, String> params = new HashMap<>();
    private long startAt;

    public Event() {
        // key for flow data should always be "onekey".
        params.put("traceKey", "onekey");
    }

    /**
     * Action 为步骤的标识。
     */
    public Event action(String action) {
        params.put("action", action);
        return this;
    }

    /**
     * 提交消息，并不统计时长
     */
    public void commit() {
        EventReport.commit(params);
    }

    /**
     * 结束并提交消息，计算从 {@link #start()} 到当前时刻的时长
     */
    public void end() {
        // tc is elapsed milliseconds. If start() was never called, startAt is 0 and tc is the full
        // current epoch time.
        params.put("tc", String.valueOf(System.currentTimeMillis() - startAt));
        EventReport.commit(params);
    }

    /**
     * 消息筛选条件
     *
     * @param pkg   包名
     * @param appId 业务方 AppID
     * @param mno   - 三方运营商
     * @return 返回当前对象本身
     */
    public Event filter(String pkg, String appId, String mno) {
        // pkg a.b, appId 42 and mno x give "a.b:42:x". Null parts appear as the text null.
        String filter = pkg + ":" + appId + ":" + mno;
        params.put("filter", filter);
        return this;
    }

    /**
     * 记录上报消息的开始时间。
     */
    public Event start() {
        startAt = System.currentTimeMillis();
        return this;
    }
}
