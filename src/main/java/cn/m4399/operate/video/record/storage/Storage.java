/*
 * Keeps recorded video files in op_video under the app's external files dir and their records in a
 * StorageSQL table. nameVideoFile and output hand out .mp4 paths named by the current time in ms.
 * onNewFile then parses a finished file on the thread pool: it extracts the duration and a
 * thumbnail frame, writes the thumbnail next to the video and adds a StorageModel row. Most table
 * calls run under the static LOCK, so the background insert does not interleave with reads.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.Set;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Storage manager to deal with material files and records.
 */
public class Storage {
    private static final String OP_VIDEO_DB = "OpVideo.db";
    private static final String OP_VIDEO_INDEX = "op_video";
    private static final String OP_VIDEO_ROOT = "op_video";
    /**
     * Static, so every Storage instance shares the same lock.
     */
    private static final Object LOCK = new Object();
    private static final String OP_VIDEO_EXT = ".mp4";

    /**
     * Path last handed out by nameVideoFile(true).
     */
    private String videoFile;
    private final StorageSQL sql;
    private final String rootDir;

    public Storage() {
        rootDir = SdkFileIO.join(AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(), OP_VIDEO_ROOT);
        sql = new StorageSQL(OP_VIDEO_DB, OP_VIDEO_INDEX);
    }

    void add(StorageModel model) {
        synchronized (LOCK) {
            sql.add(model);
        }
    }

    /**
     * Deletes one specified record from db, and its corresponding files if {@code removeOrigin} is true.
     */
    public void delete(StorageModel model, boolean removeOrigin) {
        // The files are removed outside the lock; only the table delete is serialized.
        if (removeOrigin) {
            SdkFileIO.rm(model.mp4);
            SdkFileIO.rm(model.thumbnail);
        }
        synchronized (LOCK) {
            sql.delete(model.key);
        }
    }

    /**
     * Milliseconds are rounded to whole seconds first, then split. 3725400 ms gives 3725 s, shown
     * as "1:02:05", and 65600 ms gives 66 s, shown as "01:06". The hour field appears only when it
     * is at least one.
     */
    public String duration(long millis) {
        long duration = Math.round(millis / 1000f);
        long seconds = duration % 60;
        long minutes = (duration % 3600) / 60;
        long hours = duration / 3600;
        if (hours <= 0) {
            return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
        }
        return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
    }

    public boolean isMp4Exist(StorageModel model) {
        return new File(model.mp4).exists();
    }

    /**
     * @return The absolute path of the newly alloc video file if {@code thisIsNew} is true,
     * otherwise the path of the existing video file.
     * @see #onNewFile(String, int)
     */
    public String nameVideoFile(boolean thisIsNew) {
        // The reuse call returns the previous path, which is null before any new file was made.
        if (!thisIsNew) return videoFile;

        // Creates root dir: sdcard/Android/data/package/files/op_video/
        boolean ready = SdkFileIO.mkdirs(rootDir);
        if (ready) {
            // The name is the current time in ms. A second call in the same millisecond gets the
            // same name, createNewFile returns false and the method returns null.
            videoFile = SdkFileIO.join(rootDir, System.currentTimeMillis() + OP_VIDEO_EXT);
            try {
                ready = new File(videoFile).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ready) {
                AlLog.v("use video file: %s", videoFile);
                return videoFile;
            }
        }
        // Returns null when the directory or the file cannot be created.
        return null;
    }

    /**
     * Notify a new media file generated. The 2nd parameter is the record type of the video.
     */
    public void onNewFile(String file, int fromEditor) {
        // Async, parse video info in background, then store it.
        new MediaParseTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, file, String.valueOf(fromEditor));
    }

    /**
     * Name the edited video and the absolute path.
     */
    public String output() {
        // Only builds the path; unlike nameVideoFile, it creates neither the directory nor the
        // file.
        return SdkFileIO.join(rootDir, System.currentTimeMillis() + OP_VIDEO_EXT);
    }


    /**
     * @return The record storage model.
     */
    public StorageModel queryByMp4(String mp4) {
        synchronized (LOCK) {
            return sql.queryByMp4(mp4);
        }
    }

    public StorageModel[] queryDraft() {
        synchronized (LOCK) {
            return sql.queryByType(StorageModel.TYPE_DRAFT);
        }
    }

    /**
     * @return The latest modified record.
     */
    public StorageModel queryNew() {
        synchronized (LOCK) {
            StorageModel[] records = sql.queryAll();
            if (records.length > 0) return records[0];
            return null;
        }
    }

    /**
     * @return The default video model array.
     */
    public StorageModel[] queryOrigin() {
        synchronized (LOCK) {
            return sql.queryByType(StorageModel.TYPE_ORIGIN);
        }
    }

    /**
     * @return Gets directory for storing the movie files.
     */
    public String rootDir() {
        // Creates the directory on demand, so callers can write into it directly.
        SdkFileIO.mkdirsIfNeed(rootDir);

        return rootDir;
    }

    public void updatePublish(String mp4) {
        synchronized (sql) {
            sql.updatePublish(mp4);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MediaParseTask extends AsyncTask<String, Void, Void> {
        /**
         * getFrameAtTime takes microseconds, so 500000 is half a second. The five tries probe 0,
         * 0.5, 1, 1.5 and 2 s and stop at the first frame found.
         */
        private static final int TIME_INTERVAL_MILLISECONDS = 500000;
        private static final int MAX_NUM_RETRY_RETRIEVE = 5;

        private void updateStorage(String video, long duration, int type, Bitmap bitmap) {
            // When no frame was found, an empty thumbnail path is stored. If writing fails, the
            // path is still stored even though the file may be missing or partial.
            String thumbnail = "";
            if (bitmap != null) {
                try {
                    // The thumbnail path is the video path with .mp4 replaced, so 123.mp4 becomes
                    // 123-thumbnail.jpg.
                    thumbnail = video.replace(OP_VIDEO_EXT, "-thumbnail.jpg");
                    File thumbFile = new File(thumbnail);
                    FileOutputStream out = new FileOutputStream(thumbFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    AlLog.v("write thumbnail %s success", thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Add storage info to DB.
            add(new StorageModel(video, thumbnail, duration, type, OperateProvider.get().user().uid));
        }

        /**
         * @param params 0: video path
         *               1: int type
         */
        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String videoPath = params[0];

                retriever.setDataSource(videoPath);

                long duration;
                int type = Integer.parseInt(params[1]);

                // parse duration
                if (type == StorageModel.TYPE_EDIT) {
                    duration = Set.selectDur() * 1000L;
                    type = StorageModel.TYPE_ORIGIN;
                } else {
                    // A missing duration entry makes parseLong throw, which lands in the catch
                    // with no record added.
                    duration = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                }

                // Videos with zero or negative duration are not stored.
                if (duration <= 0) {
                    return null;
                }

                // parse thumbnails
                Bitmap bitmap = null;
                for (int numRetry = 0; numRetry < MAX_NUM_RETRY_RETRIEVE; ++numRetry) {
                    bitmap = retriever.getFrameAtTime(
                            numRetry * TIME_INTERVAL_MILLISECONDS,
                            MediaMetadataRetriever.OPTION_CLOSEST);
                    if (bitmap != null) {
                        break;
                    }
                }

                updateStorage(videoPath, duration, type, bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
