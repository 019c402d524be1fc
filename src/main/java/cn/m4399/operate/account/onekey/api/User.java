/*
 * Public-facing copy of a LoginResult. fromResult builds a new User from the source's uid, access
 * token, refresh token and register flag. The overrides return those copied fields directly.
 */
package cn.m4399.operate.account.onekey.api;

import cn.m4399.operate.account.onekey.main.LoginResult;

public final class User extends LoginResult {

    /**
     * The values are taken through the source's getters at call time, so later reassignments on
     * loginResult do not reach this User.
     */
    public static User fromResult(LoginResult loginResult) {
        User user = new User();
        user.uid = loginResult.uid();
        user.accessToken = loginResult.accessToken();
        user.refreshToken = loginResult.refreshToken();
        user.register = loginResult.register();
        return user;
    }

    @Override
    public String accessToken() {
        return accessToken;
    }

    @Override
    public String refreshToken() {
        return refreshToken;
    }

    @Override
    public boolean register() {
        return register;
    }

    @Override
    public String uid() {
        return uid;
    }
}
