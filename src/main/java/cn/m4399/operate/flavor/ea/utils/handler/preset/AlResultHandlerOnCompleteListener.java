/*
 * Callback that receives the result when a chain ends in completion.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.support.AlResult;

public interface AlResultHandlerOnCompleteListener<T> {

    void onComplete(AlResult<T> result);
}
