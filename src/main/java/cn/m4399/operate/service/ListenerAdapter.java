/*
 * Bridges callback types by wrapping a DataListener<Void> as an AlListener of any type, forwarding
 * the code and message and always passing null data.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;

public class ListenerAdapter {

    public static <T> AlListener<T> toAlListener(final DataListener<Void> l) {
        return new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> response) {
                l.onFinished(response.code(), response.message(), null);
            }
        };
    }
}
