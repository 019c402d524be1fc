/*
 * Fills its width with a strip of thumbnails sampled evenly from a video range. update() sizes the
 * thumbnails from the first frame on the calling thread, then spreads frame indices across a
 * thread pool. Each worker decodes frames, writes them into a shared slot list and requests a
 * redraw, while onDraw paints whichever slots are filled. update() and onDetachedFromWindow are
 * synchronized because both replace the Screenshot and the pool.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditSeekBarSnapshotView extends View {
    /**
     * Also passed as the part count, so each pool thread takes one interleaved share of the
     * frames.
     */
    private static final int THREAD_NUMBER = Runtime.getRuntime().availableProcessors() + 2;

    private final Paint mPaint = new Paint();

    private String mPath;
    private int mSkipMs;
    private int mDurationMs;
    private Screenshot mScreenshot;
    private ExecutorService mExecutorService;

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public VideoEditSeekBarSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditSeekBarSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stops the workers and interrupts the pool; a later update() creates a new pool.
     */
    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mScreenshot != null) {
            mScreenshot.stop();
            mScreenshot = null;
        }
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScreenshot != null) {
            float x = 0f;
            // CopyOnWriteArrayList allows iterating while workers replace slots. Empty slots still
            // advance x, so each thumbnail keeps its fixed position.
            for (Bitmap bitmap : mScreenshot.mBitmapList) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, 0, mPaint);
                }
                x += mScreenshot.mImgWidth;
            }
        }
    }

    /**
     * Resets the range to zero duration, so a setRange call with a positive duration is needed
     * before update() draws anything.
     */
    public void setPath(String path) {
        mPath = path;
        setRange(0, 0);
    }

    public void setRange(int skipMs, int durationMs) {
        mSkipMs = skipMs;
        mDurationMs = durationMs;
    }

    /**
     * Must run after layout, because measure reads the view's current size. The previous
     * Screenshot is only flagged to stop, so its workers finish the frame in hand before quitting.
     */
    public synchronized void update() {
        if (mScreenshot != null) {
            mScreenshot.stop();
        }

        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(THREAD_NUMBER);
        }

        mScreenshot = new Screenshot(mPath, mSkipMs, mDurationMs,
                THREAD_NUMBER, mExecutorService);
        mScreenshot.start();
    }

    private class Screenshot {
        private final String mPath;
        private final long mSkipUs;
        private final long mDurationUs;
        private final int mPartNumber;
        private final ExecutorService mExecutorService;

        private final List<Bitmap> mBitmapList = new CopyOnWriteArrayList<Bitmap>();

        private int mImgNumber;
        private float mImgWidth;
        private float mImgHeight;
        private long mIntervalUs;
        private final AtomicBoolean mRan = new AtomicBoolean(false);
        private final AtomicBoolean mStopped = new AtomicBoolean(false);

        public Screenshot(String path, int skipMs, int durationMs,
                          int partNumber, ExecutorService executorService) {
            mPath = path;
            mSkipUs = ms2us(skipMs);
            mDurationUs = ms2us(durationMs);
            mPartNumber = partNumber;
            mExecutorService = executorService;
        }

        private long ms2us(int ms) {
            // Multiplying by 1000L widens to long first; 3,000,000 ms times 1000 would overflow an
            // int.
            return ms * 1000L;
        }

        private void run() {
            // The list is refilled with mImgNumber nulls so that every worker's set() has a slot
            // to write into.
            mBitmapList.clear();
            Bitmap[] bitmaps = new Bitmap[mImgNumber];
            Arrays.fill(bitmaps, null);
            mBitmapList.addAll(Arrays.asList(bitmaps));

            // 每个线程从 i 开始，以 mPartNumber 为步长截取，end 为该线程的最后一个下标
            for (int i = 0; i < mPartNumber; ++i) {
                final int start = i;
                int quotient = mImgNumber / mPartNumber;
                // Example: with 25 images and 10 parts the quotient is 2. Worker 4 gets 4, 14 and
                // 24, while worker 5's candidate 25 is out of range, so it ends at 15. With fewer
                // images than parts, the extra workers get an end below their start and do
                // nothing.
                final int end = quotient * mPartNumber + i < mImgNumber ?
                        quotient * mPartNumber + i : quotient * mPartNumber + i - mPartNumber;
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        getPart(start, end, mPartNumber);
                    }
                });
            }
        }

        private Bitmap scale(Bitmap bitmap, float targetWidth, float targetHeight) {
            Matrix matrix = new Matrix();
            matrix.setScale(targetWidth / bitmap.getWidth(), targetHeight / bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        private void getPart(int start, int end, int step) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mPath);
            while (!mStopped.get() && start <= end) {
                // OPTION_CLOSEST_SYNC returns the nearest sync frame, so a thumbnail may come from
                // near its target time rather than exactly at mSkipUs plus index times the
                // interval.
                Bitmap bitmap = scale(mediaMetadataRetriever.getFrameAtTime(mSkipUs +
                        start * mIntervalUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC), mImgWidth, mImgHeight);
                mBitmapList.set(start, bitmap);
                // postInvalidate may be called from this worker thread; it schedules onDraw on the
                // UI thread.
                VideoEditSeekBarSnapshotView.this.postInvalidate();
                start += step;
            }
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void measure() {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mPath);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Example: a 1000×100 view and a 1920×1080 first frame give a natural width of about
            // 177.8. 1000/177.8 truncates to 5, and adding 1 gives 6 thumbnails of 166.7 each, so
            // the strip fills the width exactly.
            float totalHeight = VideoEditSeekBarSnapshotView.this.getHeight();
            float totalWidth = totalHeight / bitmap.getHeight() * bitmap.getWidth();
            int imgNumber = (int) (VideoEditSeekBarSnapshotView.this.getWidth() / totalWidth) + 1;
            float imgWidth = (float) VideoEditSeekBarSnapshotView.this.getWidth() / imgNumber;
            bitmap.recycle();

            mImgNumber = imgNumber;
            mImgWidth = imgWidth;
            mImgHeight = totalHeight;
            // Index 0 sits at the range start; 12,000 ms over 6 images places frames 2,000,000 µs
            // apart.
            mIntervalUs = (long) ((float) mDurationUs / imgNumber);
        }

        public void start() {
            // mRan lets each Screenshot run at most once. A duration of zero or less skips both
            // steps, so the slot list stays empty and nothing is drawn.
            if (mRan.compareAndSet(false, true) && mDurationUs > 0) {
                measure();
                run();
            }
        }

        public void stop() {
            mStopped.set(true);
        }
    }
}
