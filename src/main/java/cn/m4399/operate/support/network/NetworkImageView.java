/*
 * Extends Volley's NetworkImageView so that a downloaded bitmap can be replaced by a drawable made
 * by transformers. Both setImageUrl overloads store the transformers before loading, and
 * setImageBitmap applies them when the bitmap arrives.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.support.AlContext;

/**
 * 扩展 {@link cn.m4399.operate.support.network.NetworkImageView}
 * 新增功能：
 * 1. 提供处理接口，实现动态修改获取到的 {@link Bitmap}
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private NetworkImageLoader.Transformer[] mTransformers;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets {@code ImageView} content to {@code bm}, transformed if transformers are set.
     *
     * @param bm The {@code Bitmap} to use as the content of this {@code ImageView}.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        Drawable drawable = null;
        // Each transformer gets a new drawable of the original bitmap, not the previous result, so
        // only the last transformer's output is shown. If that output is null, bm is null or no
        // transformers are set, the plain bitmap is used.
        if (bm != null && mTransformers != null) {
            for (NetworkImageLoader.Transformer it : mTransformers) {
                drawable = it.transform(new BitmapDrawable(bm));
            }
        }

        if (drawable != null) {
            super.setImageDrawable(drawable);
        } else {
            super.setImageBitmap(bm);
        }
    }

    void setImageUrl(String url, NetworkImageLoader loader,
                     NetworkImageLoader.Transformer... transformers) {
        // Stored before the base call because the base view may set a bitmap during it, for
        // example on a memory-cache hit, and setImageBitmap reads this field.
        this.mTransformers = transformers;
        super.setImageUrl(url, loader);
    }

    public void setImageUrl(String url, NetworkImageLoader.Transformer... transformers) {
        this.mTransformers = transformers;
        // Uses the loader from AlContext instead of one supplied by the caller.
        super.setImageUrl(url, AlContext.imageLoader());
    }
}
