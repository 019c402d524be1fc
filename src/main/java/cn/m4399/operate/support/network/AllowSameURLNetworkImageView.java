/*
 * ImageView that fetches its picture through a NetworkImageLoader on every setImageUrl call. It
 * keeps at most one request container: setImageUrl cancels the previous one, and the listener
 * clears the field once a bitmap or an error arrives. The default image covers empty urls and
 * pending loads, and the error image covers failures. Transformers saved with the call may turn
 * the bitmap into another drawable.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView loading its picture through a {@link NetworkImageLoader}. Unlike
 * {@link NetworkImageView}, every setImageUrl call loads again, even for the url it already shows.
 */
public class AllowSameURLNetworkImageView extends ImageView {

    /**
     * 0 means there is no default resource; a pending or empty load then shows no image.
     */
    private int mDefaultImageId;
    /**
     * 0 keeps whatever image was showing when a load fails.
     */
    private int mErrorImageId;
    private NetworkImageLoader.Transformer[] mTransformers;
    /**
     * The container of the request started last, kept so it can be cancelled.
     */
    private ImageLoader.ImageContainer mImageContainer;

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shown while loading, and for an empty url.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Shown when loading fails.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Cancels the request in flight, if any; the image shown stays.
     */
    public void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    /**
     * Drops any request in flight and loads the url, the transformers applied to the bitmap
     * before it is shown.
     */
    public void setImageUrl(String url, NetworkImageLoader loader,
                            NetworkImageLoader.Transformer... transformers) {
        // Cancelling first stops a slower earlier load from replacing this url's image.
        cancelRequest();
        // Saved before the empty check; a null or empty array shows the bitmap as it is.
        mTransformers = transformers;
        if (TextUtils.isEmpty(url)) {
            showDefaultImage();
            return;
        }

        // The returned container is kept so cancelRequest or a later setImageUrl can cancel this
        // load.
        mImageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    // The request is over, so a cancelRequest made from a transformer finds
                    // nothing left to cancel.
                    mImageContainer = null;
                    showBitmap(bitmap);
                } else {
                    // Volley's ImageLoader calls first with a null bitmap when the image is not
                    // cached, so the default image shows until the real response.
                    showDefaultImage();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared, so a later cancelRequest does nothing for this finished request.
                mImageContainer = null;
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }
        });
    }

    private void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            // With no default resource, any earlier picture is cleared.
            setImageBitmap(null);
        }
    }

    /**
     * As in {@link NetworkImageView}: each transformer gets the original bitmap, the last one's
     * drawable is shown, and a null from it shows the plain bitmap.
     */
    private void showBitmap(Bitmap bitmap) {
        Drawable drawable = null;
        if (mTransformers != null) {
            for (NetworkImageLoader.Transformer it : mTransformers) {
                // Each transformer gets a fresh BitmapDrawable, so one transformer's result is
                // never passed to the next.
                drawable = it.transform(new BitmapDrawable(getResources(), bitmap));
            }
        }

        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            setImageBitmap(bitmap);
        }
    }
}
