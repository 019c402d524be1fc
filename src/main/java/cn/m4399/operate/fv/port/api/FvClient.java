/*
 * Identifies the calling app to the face-verification service. id and group are fixed at
 * construction, while platform and secret are optional and set through chainable setters that
 * return this. FvChecker requires id and group, and FvReporter sends platform, id and group.
 */
package cn.m4399.operate.fv.port.api;

public class FvClient {
    public static final String GROUP_YOU_PAI = "1";
    public static final String GROUP_OPERATE = "2";
    public static final String US_TYPE_4399 = "1";

    public String platform = US_TYPE_4399;
    public final String group;
    public final String id;
    public String secret;

    public FvClient(String id, String group) {
        this.group = group;
        this.id = id;
    }

    public FvClient platform(String platform) {
        this.platform = platform;
        return this;
    }

    public String platform() {
        return platform;
    }

    public FvClient secret(String secret) {
        this.secret = secret;
        return this;
    }

    @Override
    public String toString() {
        return "FvClient{"
                + "platform=" + platform
                + ", group=" + group
                + ", id='" + id + '\''
                + ", secret='" + secret + '\''
                + '}';
    }
}
