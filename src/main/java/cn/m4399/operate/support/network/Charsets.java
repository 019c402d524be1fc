package cn.m4399.operate.support.network;

/**
 * 字符集
 */
final class Charsets {

    /**
     * 统一使用 {@code UTF-8}
     */
    static final String UTF_8 = "UTF-8";
}
