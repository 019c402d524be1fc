/*
 * Base class for callbacks that also want start and progress events. onProgress takes any number
 * of long values, whose meaning each caller defines.
 */
package cn.m4399.operate.support;

/**
 * An {@link AlListener} that is also told when the operation starts and how far it has come.
 * The bodies do nothing, so subclasses override only what they need.
 */
public abstract class AlProgress<T> implements AlListener<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    @Override
    public void onFinished(AlResult<T> result) {
    }
}
