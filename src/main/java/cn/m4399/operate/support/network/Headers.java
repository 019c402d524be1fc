/*
 * Holds one request's HTTP header map, seeded with a User-Agent made from the system agent plus
 * the configured values.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 包含 HTTP HEAD 中所需要的所有值
 */
public class Headers {

    /**
     * User-Agent
     */
    public static final String KEY_USER_AGENT = "User-Agent";

    /**
     * 在系统 UA 的前面或后面拼接配置中的 UA
     */
    public static String userAgent() {
        String system = System.getProperty("http.agent");
        List<UserAgent> uas = AlContext.options().userAgents;
        if (uas != null && uas.size() > 0) {
            for (UserAgent ua : uas) {
                // Position 0 prepends and any other value appends, in list order: system "S" with
                // [A at 0, B at 1, C at 0] gives "C A S B".
                if (ua.position == 0) {
                    system = ua.value + " " + system;
                } else {
                    system += " " + ua.value;
                }
            }
        }
        return system;
    }

    private HashMap<String, String> mEntity;

    static Headers create() {
        Headers headers = new Headers();
        // The map must exist before add is called, because Request.add fills only a map it is
        // given; for null it builds a new map that would never be stored here.
        headers.mEntity = new HashMap<>();
        return headers.add(KEY_USER_AGENT, Headers.userAgent());
    }

    /**
     * 添加一个字段
     */
    public Headers add(String key, String value) {
        // An empty key is dropped, and an empty or null value is stored as "".
        Request.add(mEntity, key, value);
        return this;
    }

    /**
     * 一次性添加多个字段
     */
    public Headers addAll(Map<String, String> map) {
        Request.addAll(mEntity, map);
        return this;
    }

    /**
     * 获取原始的 HEAD 字段部分
     */
    HashMap<String, String> map() {
        // Returns the live map, so changes made to it change these headers.
        return mEntity;
    }
}
