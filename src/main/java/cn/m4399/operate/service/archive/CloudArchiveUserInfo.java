/*
 * Immutable identity passed to each cloud save call: uid and state must be non-empty, and level
 * only feeds event reports.
 */
package cn.m4399.operate.service.archive;

public class CloudArchiveUserInfo {

    public final String uid;
    public final String state;
    public final String level;

    public CloudArchiveUserInfo(String uid, String state, String level) {
        this.uid = uid;
        this.state = state;
        this.level = level;
    }

}
