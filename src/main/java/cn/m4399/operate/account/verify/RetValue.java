/*
 * A string map whose chain override narrows the return type to RetValue, so chained puts keep the
 * subclass type.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

/**
 * The values a passed verification hands back, e.g. the captcha id and token.
 */
public class RetValue extends ChainedMap<String, String> {
    @Override
    public RetValue chain(String key, String value) {
        put(key, value);
        return this;
    }
}
