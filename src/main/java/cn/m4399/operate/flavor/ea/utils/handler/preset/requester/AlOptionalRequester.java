/*
 * Requester for a request whose failure can be tolerated. Only network errors are retried; any
 * other outcome, success or failure, goes to the caller's listener. Its chain adds the
 * network-error handler, then the completion handler.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChainImpl;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerComplete;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerOnCompleteListener;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerOnRetryListener;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class AlOptionalRequester<T> extends AlRequester<T> {

    private final AlListener<T> mListener;

    public AlOptionalRequester(Activity activity, AlRequestExecutor<T> requestExecutor, AlListener<T> listener) {
        super(activity, requestExecutor);
        mListener = listener;
    }

    @Override
    protected AlResultHandlerChainImpl<T> alResultHandlerChain() {
        // This runs inside the superclass constructor before mListener is assigned, so mListener
        // is read only later, from the completion callback.
        return new AlResultHandlerChainImpl.Builder<T>()
            .addAlResultHandler(alResultHandlerNetworkErrorRetry())
            .addAlResultHandler(alResultHandlerComplete())
            .build();
    }

    protected AlResultHandler<T> alResultHandlerComplete() {
        return new AlResultHandlerComplete<T>(new AlResultHandlerOnCompleteListener<T>() {
            @Override
            public void onComplete(AlResult<T> result) {
                // A failure that is not a network error also lands here, so the caller has to
                // check the result itself.
                mListener.onFinished(result);
            }
        });
    }

    protected AlResultHandler<T> alResultHandlerNetworkErrorRetry() {
        return new AlResultHandlerNetworkErrorRetry<T>(mActivity, new AlResultHandlerOnRetryListener() {
            @Override
            public void onRetry() {
                // A retry re-enters executeRequest, so the in-flight guard still applies.
                executeRequest();
            }
        });
    }
}
