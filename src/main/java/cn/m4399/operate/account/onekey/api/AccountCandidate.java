/*
 * A previously logged-in account offered for selection, holding final uid, username, nick, login
 * time and avatar values. Picking it through onSelected hands this same instance to the shared
 * LoginContext to finish the account negotiation.
 */
package cn.m4399.operate.account.onekey.api;

import cn.m4399.operate.account.onekey.main.LoginContext;

public class AccountCandidate {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatar;

    public AccountCandidate(String uid, String username, String nick, String loginTime,
                            String avatar) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatar = avatar;
    }

    public String avatar() {
        return avatar;
    }

    public String loginTime() {
        return loginTime;
    }

    public String nick() {
        return nick;
    }

    /**
     * The login context receives this object itself, so it sees exactly the values given at
     * construction.
     */
    public void onSelected() {
        LoginContext.get().onNegotiateFinished(this);
    }

    public String uid() {
        return uid;
    }

    public String username() {
        return username;
    }
}
