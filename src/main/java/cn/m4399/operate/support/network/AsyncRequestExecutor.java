/*
 * Runs a batch of asynchronous requests and calls one Callable after all of them have reported
 * back. add queues each request with its own listener. execute creates one Counter sized to the
 * queue and starts every request with it. Each completion calls that request's listener and then
 * counts down, and the Callable runs on the completion that brings the count to zero.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 提供异步批量请求接口，待全部请求都返回结果后，继而执行回调，可用于批量获取网络数据，
 * 而在获取到所有数据后再进行界面上的更新操作
 */
public class AsyncRequestExecutor {

    public static class Counter {

        final Callable<Boolean> callable;
        int numFailure;
        int num;

        public Counter(int num, Callable<Boolean> callable) {
            this.num = num;
            this.callable = callable;
        }

        /**
         * numFailure counts failed results. When num reaches 0 the callable runs once, and any
         * exception it throws is printed and swallowed; with 3 requests the third countDown
         * triggers it whether or not any failed.
         */
        void countDown(boolean success) {
            --num;
            if (!success) {
                ++numFailure;
            }

            if (num == 0) {
                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class RequestContainer<T extends ResponseModel> {
        Request request;
        Class<T> clazz;
        AlListener<T> listener;

        public RequestContainer(Request request, Class<T> clazz, AlListener<T> listener) {
            this.request = request;
            this.clazz = clazz;
            this.listener = listener;
        }

        public void execute(final Counter counter) {
            request.execute(clazz, new AlListener<T>() {
                @Override
                public void onFinished(AlResult<T> result) {
                    // The listener runs before countDown, so the last request's listener finishes
                    // before the batch callable starts.
                    listener.onFinished(result);
                    counter.countDown(result.success());
                }
            });
        }
    }

    Counter counter;
    List<RequestContainer<?>> requestList = new ArrayList<>();

    public <T extends ResponseModel> AsyncRequestExecutor add(Request request, Class<T> clz,
                                                              AlListener<T> listener) {
        requestList.add(new RequestContainer<>(request, clz, listener));
        return this;
    }

    public void execute(Callable<Boolean> callable) {
        // With no requests added nothing ever counts down, so the callable is never called.
        final int size = requestList.size();
        Counter counter = new Counter(size, callable);
        for (int i = 0; i < size; i++) {
            requestList.get(i).execute(counter);
        }
    }
}
