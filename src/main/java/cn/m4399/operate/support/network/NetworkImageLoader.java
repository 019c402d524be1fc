/*
 * Wraps Volley's ImageLoader as a builder that fetches a URL into an image view with a chosen
 * cache mode. newInstance maps the four cache constants onto an in-memory cache (LRU or none) and
 * a flag that lets Volley's disk cache keep the response, using the queue from NetworkContext. The
 * setters store the URL, placeholder images, headers, transformers and error listener on the
 * loader itself, and into hands them to the view. Because this state lives on the instance,
 * configuring the shared defaultLoader affects every later caller.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import android.support.annotation.Nullable;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载类，使用 {@link ImageLoader} 类进行封装
 */
public class NetworkImageLoader extends ImageLoader {

    /**
     * 不缓存图片
     */
    public static final int NoCache = 0;
    /**
     * 缓存图片到磁盘上，防止重复下载，但每次应用启动后第一次显示都是从磁盘上获取（如果确定一个链接的图片不变化，可以考虑使用该缓存方式）
     */
    public static final int DiskCache = 1;
    /**
     * 缓存图片到内存中，无需重复下载，避免同一张图片出现频繁的 File IO
     */
    public static final int MemoryCache = 2;
    /**
     * 同时缓存到内存和磁盘，在内存到磁盘都没有时才需要重新下载
     */
    public static final int DoubleCache = 3;

    /**
     * 内存缓存实现类
     */
    public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {

        /**
         * 8 MiB, measured in bytes by sizeOf: a 100×100 ARGB_8888 bitmap takes 400 × 100 = 40,000
         * bytes, so about 209 of them fit before the least recently used are evicted.
         */
        private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8;

        /**
         * Creates a cache with a max size.
         */
        public MemoryCache() {
            super(DEFAULT_CACHE_SIZE);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        // 计算一张图片占用的内存大小
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height gives the bitmap's pixel memory, which turns the LRU limit
            // into a byte budget rather than an entry count.
            return value.getRowBytes() * value.getHeight();
        }
    }

    static NetworkImageLoader sDefaultLoader;

    public interface ImageCache extends ImageLoader.ImageCache {

        @Nullable
        @Override
        Bitmap getBitmap(String url);

        @Override
        void putBitmap(String url, Bitmap bitmap);
    }

    /**
     * Used for NoCache and DiskCache: it stores nothing and always misses, so every display goes
     * to the request queue, where Volley's disk cache may still answer.
     */
    static class NoCache implements ImageCache {

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }

        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }
    }

    /**
     * 显示 Item 前对图片进行额外操作
     */
    public interface Transformer {
        Drawable transform(BitmapDrawable source);
    }

    /**
     * 构造器，选择相应的缓存策略，仅仅针对每个下载来说
     *
     * @param cacheType 可选的 {@code cacheType}
     * @see #NoCache
     * @see #DiskCache
     * @see #MemoryCache
     * @see #DoubleCache
     */
    public static NetworkImageLoader newInstance(int cacheType) {
        // Here NoCache and MemoryCache are the int constants, while after new they name the nested
        // classes; Java keeps field and type names apart. Any value other than 0 or 1, such as 2,
        // 3 or an unknown 5, gets the LRU memory cache.
        NetworkImageLoader.ImageCache cache = cacheType == NoCache || cacheType == DiskCache
                ? new NetworkImageLoader.NoCache() : new NetworkImageLoader.MemoryCache();
        // NetworkContext.init must already have created the queue.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkContext.sQueue, cache);
        loader.cacheType = cacheType;
        return loader;
    }

    public static NetworkImageLoader defaultLoader() {
        // Created on first call, with the memory cache.
        if (sDefaultLoader == null) {
            sDefaultLoader = NetworkImageLoader.newInstance(MemoryCache);
        }
        return sDefaultLoader;
    }

    private Transformer[] transformers;
    private Map<String, String> extraHeaders;
    private AlListener<Void> listener;
    private String url;
    private int defaultImageResId;
    private int errorImageResId;
    private int cacheType;

    private NetworkImageLoader(RequestQueue queue, ImageCache cache) {
        super(queue, cache);
    }

    /**
     * 图片未加载之前，显示默认图片
     */
    public NetworkImageLoader defaultImageResId(int resId) {
        this.defaultImageResId = resId;
        return this;
    }

    /**
     * 图片加载失败显示此图片
     */
    public NetworkImageLoader errorImageResId(int resId) {
        this.errorImageResId = resId;
        return this;
    }

    /**
     * 添加 HTTP 请求头键值对
     */
    public NetworkImageLoader extraHeaders(String key, String value) {
        if (extraHeaders == null) {
            extraHeaders = new HashMap<>();
        }
        extraHeaders.put(key, value);
        return this;
    }

    /**
     * 展示网络图片
     * 如果想要在代码里面设置异步网络图片，参照以下代码
     * fr.setImageUrl(url, new Transformer[0]);
     *
     * @param view 由某种相同类型的网络链接拉取图片的 {@link AllowSameURLNetworkImageView} 实例
     */
    public void into(AllowSameURLNetworkImageView view) {
        // A zero resource id leaves the view's current placeholder as it is.
        if (defaultImageResId != 0) {
            view.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            view.setErrorImageResId(errorImageResId);
        }
        view.setImageUrl(url, this, transformers);
    }

    /**
     * 展示网络图片
     * 如果想要在代码里面设置异步网络图片，参照以下代码
     * fr.setImageUrl(url, new Transformer[0]);
     *
     * @param view 由网络拉取图片的 {@link NetworkImageView} 实例
     */
    public void into(NetworkImageView view) {
        if (defaultImageResId != 0) {
            view.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            view.setErrorImageResId(errorImageResId);
        }
        // On a memory-cache miss the view's load goes through this loader's makeImageRequest.
        view.setImageUrl(url, this, transformers);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth, final int maxHeight,
                                               final ImageView.ScaleType scaleType, final String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Results go through the base class handlers keyed by cacheKey, which fill the
                // memory cache and update the waiting views.
                onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };

        Request<Bitmap> request = new ImageRequest(requestUrl, listener,
                maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A fresh map per call, so headers added to the returned map never reach
                // extraHeaders; without extra headers an empty map is sent.
                return extraHeaders != null ? new HashMap<>(extraHeaders) : new HashMap<String, String>();
            }
        };
        // Only DiskCache and DoubleCache let Volley keep the response in its disk cache.
        request.setShouldCache(cacheType == DiskCache || cacheType == DoubleCache);
        return request;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        // The base handler runs first so views show their error image; the optional listener is
        // then notified without any error detail.
        super.onGetImageError(cacheKey, error);
        if (listener != null) {
            listener.onFinished(AlResult.OK);
        }
    }

    public NetworkImageLoader setOnGetImageErrorListener(AlListener<Void> listener) {
        this.listener = listener;
        return this;
    }

    public NetworkImageLoader transformer(Transformer... transformers) {
        // The varargs array is kept as given; calling with no arguments stores an empty array,
        // which leaves bitmaps unchanged.
        this.transformers = transformers;
        return this;
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }
}
