/*
 * Passes each result it receives straight to a completion listener.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChain;
import cn.m4399.operate.support.AlResult;

public class AlResultHandlerComplete<T> implements AlResultHandler<T> {

    private final AlResultHandlerOnCompleteListener<T> mOnResultListener;

    public AlResultHandlerComplete(AlResultHandlerOnCompleteListener<T> onResultListener) {
        mOnResultListener = onResultListener;
    }

    @Override
    public void doHandle(AlResult<T> result, AlResultHandlerChain<T> chain) {
        // The chain argument is never called, so no handler placed after this one in a chain
        // receives the result.
        mOnResultListener.onComplete(result);
    }
}
