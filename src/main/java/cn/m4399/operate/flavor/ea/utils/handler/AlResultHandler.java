/*
 * Defines one link of a chain over an AlResult: the handler gets the result and the chain, and
 * decides whether to continue.
 */
package cn.m4399.operate.flavor.ea.utils.handler;

import cn.m4399.operate.support.AlResult;

/**
 * One step of a result chain. It either ends the chain or passes the result on through
 * chain.doHandle.
 */
public interface AlResultHandler<T> {

    void doHandle(AlResult<T> result, AlResultHandlerChain<T> chain);
}
