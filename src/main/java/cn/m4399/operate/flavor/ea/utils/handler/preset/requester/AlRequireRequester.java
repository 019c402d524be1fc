/*
 * Requester for a request that must succeed before the caller goes on. Its chain retries network
 * errors through one dialog and other failures through another, so the caller's listener only gets
 * successful results. Both retry paths call executeRequest again on the same instance, so they
 * reuse the same chain and dialogs.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChainImpl;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerComplete;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerOnCompleteListener;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerOnRetryListener;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class AlRequireRequester<T> extends AlRequester<T> {

    private final AlListener<T> mListener;

    public AlRequireRequester(Activity activity, AlRequestExecutor<T> requestExecutor, AlListener<T> listener) {
        super(activity, requestExecutor);
        mListener = listener;
    }

    @Override
    protected AlResultHandlerChainImpl<T> alResultHandlerChain() {
        // The network-error handler is added first so a network error meets its dedicated dialog
        // before the failure handler sees it. The failure handler then stops any remaining
        // unsuccessful result.
        return new AlResultHandlerChainImpl.Builder<T>()
            .addAlResultHandler(alResultHandlerNetworkErrorRetry())
            .addAlResultHandler(alResultHandlerFailureRetry())
            .addAlResultHandler(alResultHandlerComplete())
            .build();
    }

    protected AlResultHandler<T> alResultHandlerComplete() {
        return new AlResultHandlerComplete<T>(new AlResultHandlerOnCompleteListener<T>() {
            @Override
            public void onComplete(AlResult<T> result) {
                // Only successful results get here, because the two earlier handlers stop the
                // unsuccessful ones.
                mListener.onFinished(result);
            }
        });
    }

    protected AlResultHandler<T> alResultHandlerFailureRetry() {
        return new AlResultHandlerFailureRetry<T>(mActivity, new AlResultHandlerOnRetryListener() {
            @Override
            public void onRetry() {
                // This listener and the network one both call executeRequest, whose in-flight flag
                // ignores a click made before the previous result has finished its chain.
                executeRequest();
            }
        });
    }

    protected AlResultHandler<T> alResultHandlerNetworkErrorRetry() {
        return new AlResultHandlerNetworkErrorRetry<T>(mActivity, new AlResultHandlerOnRetryListener() {
            @Override
            public void onRetry() {
                executeRequest();
            }
        });
    }
}
