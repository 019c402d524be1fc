/*
 * Single-method test that returns true when the given value matches.
 */
package cn.m4399.operate.support;

/**
 * A predicate over one value.
 */
public interface Prediction<T> {
    boolean test(T t);
}
