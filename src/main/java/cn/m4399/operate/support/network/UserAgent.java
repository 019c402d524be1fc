/*
 * Pairs a user-agent fragment with its placement, HEAD or TAIL; the one-argument constructor
 * places it at TAIL.
 */
package cn.m4399.operate.support.network;

public class UserAgent {
    public static final int HEAD = 0;
    public static final int TAIL = 1;
    final int position;
    final String value;

    public UserAgent(int position, String value) {
        this.position = position;
        this.value = value;
    }

    public UserAgent(String value) {
        this.position = UserAgent.TAIL;
        this.value = value;
    }
}
