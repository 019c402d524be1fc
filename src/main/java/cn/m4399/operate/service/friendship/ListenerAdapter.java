/*
 * Adapts a DataListener<Void> to an AlListener: a successful response with code 200 becomes 0,
 * anything else passes the response code through, always with null data.
 */
package cn.m4399.operate.service.friendship;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;

class ListenerAdapter {
    static <T> AlListener<T> toAlListener(final DataListener<Void> listener) {
        return new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> ret) {
                listener.onFinished(ret.success() && ret.code() == 200 ? 0
                        : ret.code(), ret.message(), null);
            }
        };
    }
}
