/*
 * Keeps an ordered handler list made by Builder and walks it with a cursor. doChain resets the
 * cursor and starts the walk, and each handler moves it on by calling back doHandle. The cursor is
 * one field, so a chain must finish one result before it is given another.
 */
package cn.m4399.operate.flavor.ea.utils.handler;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the handlers in the order they were added. The chain is reused for every result, so each
 * doChain starts again from the first handler.
 */
public class AlResultHandlerChainImpl<T> implements AlResultHandlerChain<T> {

    private final List<AlResultHandler<T>> mHandlers;
    /**
     * Index of the next handler to run. A handler that never calls chain.doHandle leaves it
     * partway through the list until the next doChain.
     */
    private int mIndex;

    private AlResultHandlerChainImpl(List<AlResultHandler<T>> handlers) {
        mHandlers = handlers;
    }

    public void doChain(AlResult<T> result) {
        mIndex = 0;
        doHandle(result);
    }

    /**
     * After the last handler this does nothing.
     */
    @Override
    public void doHandle(AlResult<T> result) {
        if (mIndex < mHandlers.size()) {
            // The post-increment moves the cursor before the handler runs, so a nested
            // chain.doHandle reaches the next handler and not the same one again.
            mHandlers.get(mIndex++).doHandle(result, this);
        }
    }

    public static class Builder<T> {
        private final List<AlResultHandler<T>> mHandlers = new ArrayList<>();

        public Builder<T> addAlResultHandler(AlResultHandler<T> handler) {
            mHandlers.add(handler);
            return this;
        }

        public AlResultHandlerChainImpl<T> build() {
            // The builder's own list is passed on, so handlers added after build also join the
            // chain that was built.
            return new AlResultHandlerChainImpl<>(mHandlers);
        }
    }
}
