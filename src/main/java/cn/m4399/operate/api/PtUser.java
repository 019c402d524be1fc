/*
 * An immutable user identity. The no-argument constructor stands for an unknown user with empty
 * strings rather than nulls.
 */
package cn.m4399.operate.api;

/**
 * A user of the platform, as other players see them. Every field is empty when no user is known.
 */
public class PtUser {
    public final String uid;
    public final String nick;
    public final String avatar;

    /**
     * Delegates with three empty strings, never null.
     */
    public PtUser() {
        this("", "", "");
    }

    public PtUser(String uid, String nick, String avatar) {
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
    }
}
