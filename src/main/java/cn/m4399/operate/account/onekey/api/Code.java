/*
 * An empty subclass that makes StatusCode available from this package.
 */
package cn.m4399.operate.account.onekey.api;

import cn.m4399.operate.account.onekey.main.StatusCode;

public final class Code extends StatusCode {
}
