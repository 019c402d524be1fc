/*
 * Contract for one activation flow: start it, cancel it, or swap its completion listener.
 */
package cn.m4399.operate.flavor.ea.activation;

import cn.m4399.operate.support.AlListener;

public interface ActivationMode {
    void activate();

    void cancel();

    void setListener(AlListener<Void> listener);
}
