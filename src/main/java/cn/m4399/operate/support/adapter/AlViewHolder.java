package cn.m4399.operate.support.adapter;

import android.view.View;

import cn.m4399.operate.support.AlContext;

/**
 * Android universal adapter view holder. Every holder must provide a constructor without any parameter.
 *
 * @param <M> data
 */
public abstract class AlViewHolder<M> {
    /**
     * Inflate the {@param resId} to be this holder's content view.
     *
     * @param resId holder's layout
     * @return this holder's content view.
     */
    public View inflate(int resId) {
        // setItems must run before the view is returned, because useModel relies on the children
        // it finds. The tag set below is what AlAdapter reads back from a recycled view. Without
        // it, recycled rows are returned unbound.
        View inflatedView = AlContext.inflate(resId);
        // (important) Get the view item by it's id.
        setItems(inflatedView);
        // Any holder inflates just once, so we can set tag here.
        inflatedView.setTag(this);

        return inflatedView;
    }

    /**
     * Tells us where to find the children view in this holder's content view.
     *
     * @param inflatedView This holder's content view.
     */
    protected abstract void setItems(View inflatedView);

    /**
     * The children view of this holder's content view is open to setup.
     *
     * @param position Current data's position.
     * @param data     Current data.
     */
    protected abstract void useModel(int position, M data);
}
