/*
 * Collects extra string arguments through chainable setters into one map. A later put for the same
 * key overwrites the earlier value. The getter returns the live map, so changes to it affect this
 * model.
 */
package cn.m4399.operate.account.onekey.api;

import java.util.HashMap;
import java.util.Map;

public class LoginModel {
    private final Map<String, String> extraArg = new HashMap<>();

    public LoginModel extraArg(String key, String value) {
        extraArg.put(key, value);
        return this;
    }

    public LoginModel extraArg(Map<String, String> extraArg) {
        this.extraArg.putAll(extraArg);
        return this;
    }

    public Map<String, String> extraArg() {
        return extraArg;
    }
}
