/*
 * Runs the actual request and reports its result to the given listener.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import cn.m4399.operate.support.AlListener;

public interface AlRequestExecutor<T> {

    void request(AlListener<T> listener);
}
