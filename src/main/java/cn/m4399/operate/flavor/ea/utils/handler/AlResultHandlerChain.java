/*
 * The callback a handler uses to hand the result to the next link.
 */
package cn.m4399.operate.flavor.ea.utils.handler;

import cn.m4399.operate.support.AlResult;

/**
 * Passes a result on to the next handler of the chain.
 */
public interface AlResultHandlerChain<T> {

    void doHandle(AlResult<T> result);
}
