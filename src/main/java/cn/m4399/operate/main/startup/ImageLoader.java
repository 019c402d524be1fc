/*
 * Downloads startup images in two ways. loadBitmap fetches a URL, decodes it, scales it down when
 * its pixel bytes exceed 8 MiB, and stores it in a memory cache keyed by the URL, which getBitmap
 * reads back. loadGif writes the raw downloaded bytes to a given path without decoding. Both
 * requests are asynchronous, so the cache entry or the file exists only after the callback has
 * run.
 */
package cn.m4399.operate.main.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*
 * PNG 或 GIF 的加载
 */
class ImageLoader {
    /**
     * Pixel-byte budget of 8 MiB (8,388,608 bytes); bitmaps larger than this are scaled in
     * loadBitmap.
     */
    private static final int DEFAULT_CACHE_SIZE = 8 * 1024 * 1024;
    private final NetworkImageLoader.MemoryCache mCache = new NetworkImageLoader.MemoryCache();

    /**
     * 写入缓存文件，如来源为网络需加载为自定义的视图时，需要将文件写入到磁盘
     */
    private void writeFile(String filePathName, byte[] data) {
        File file = new File(filePathName);
        // Skips writing when touchIfNeed reports the file couldn't be created.
        if (!SdkFileIO.touchIfNeed(file)) {
            return;
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data, 0, data.length);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从缓存中获取 Bitmap
     *
     * @param url 加载 url
     * @return 根据 url 获取缓存的 Bitmap
     */
    Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    /**
     * 加载 PNG 的 Bitmap
     *
     * @param bitmapUrl 加载的 url
     */
    void loadBitmap(final String bitmapUrl) {
        Request.get()
                .api(bitmapUrl)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A response with no data is ignored, and nothing is cached under this
                        // URL.
                        if (result.data() != null) {
                            byte[] data = result.data().data();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            // Bytes that don't decode as an image are dropped without caching.
                            if (bitmap == null) {
                                return;
                            }
                            // Memory held by the pixels: bytes per row times the number of rows.
                            int size = bitmap.getRowBytes() * bitmap.getHeight();
                            if (size > DEFAULT_CACHE_SIZE) {
                                DecimalFormat decimalFormat = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                                // The scale is the budget over the size, rounded to one decimal by
                                // a US-locale format so parseFloat sees a dot. For example, 20 MiB
                                // gives 8/20 = 0.4 and 12 MiB gives 0.666, which rounds to 0.7;
                                // both axes use this factor, so the pixel memory shrinks by
                                // roughly its square.
                                float scale = Float.parseFloat(decimalFormat.format(DEFAULT_CACHE_SIZE / (float) size));
                                Matrix matrix = new Matrix();
                                matrix.setScale(scale, scale);
                                // filter true smooths the downscale; the scaled copy replaces the
                                // decoded bitmap for caching.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                        bitmap.getHeight(), matrix, true);
                            }
                            // Cached under the original URL, which Startup also stores as packing
                            // and StartupDialog uses for the lookup.
                            mCache.putBitmap(bitmapUrl, bitmap);
                        }
                    }
                });
    }

    /**
     * 加载 GIF Byte 组
     *
     * @param fileName 文件名
     * @param gifUrl   加载的 url
     */
    void loadGif(final String fileName, final String gifUrl) {
        Request.get()
                .api(gifUrl)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        if (result.data() != null) {
                            // The bytes go straight to disk because StartupDialog shows GIFs from
                            // a file through a WebView.
                            writeFile(fileName, result.data().data());
                        }
                    }
                });
    }
}
