/*
 * Base for requesters that run a request through an executor and feed its result into a handler
 * chain built by the subclass. The chain is built once in the constructor and reused for every
 * execution, including retries started from its dialogs.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChainImpl;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AlRequester<T> {

    protected final Activity mActivity;
    private final AlRequestExecutor<T> mRequestExecutor;
    private final AlResultHandlerChainImpl<T> mAlResultHandlerChain;
    private final AtomicBoolean mRequesting;

    public AlRequester(Activity activity, AlRequestExecutor<T> requestExecutor) {
        // This is assigned before alResultHandlerChain() runs, because subclasses pass mActivity
        // to their dialog handlers while building the chain.
        mActivity = activity;
        mRequestExecutor = requestExecutor;
        mAlResultHandlerChain = alResultHandlerChain();
        mRequesting = new AtomicBoolean(false);
    }

    protected abstract AlResultHandlerChainImpl<T> alResultHandlerChain();

    public void executeRequest() {
        // Ignore calls while a request is still in flight
        if (mRequesting.compareAndSet(false, true)) {
            mRequestExecutor.request(new AlListener<T>() {
                @Override
                public void onFinished(AlResult<T> result) {
                    mAlResultHandlerChain.doChain(result);
                    // The flag clears only after the chain has run. A retry dialog shown during
                    // doChain can then start a new request when it is clicked later.
                    mRequesting.set(false);
                }
            });
        }
    }
}
