package cn.m4399.operate.provider;

/**
 * Marks the public callbacks that are answered with an operation result code.
 */
public interface OperateCode {
}
