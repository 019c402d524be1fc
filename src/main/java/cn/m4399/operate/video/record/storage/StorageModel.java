/*
 * Holds one video record and maps it to and from table rows. The public constructor stamps a new
 * record with the current time as its created and updated times, key and origin. fromCursor
 * rebuilds a record from a query row by column name, and toArray lists its values in a fixed
 * column order.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * The storage model keeps the information of one specified video record.
 */
public class StorageModel implements BaseColumns {

    /**
     * Column names used by fromCursor to find each value in a row.
     */
    static final String KEY = "key";
    static final String TYPE = "type";
    static final String UID = "uid";
    static final String MP4 = "mp4";
    static final String THUMBNAIL = "thumbnail";
    static final String DURATION = "duration";
    static final String CREATED = "createdAt";
    static final String UPDATED = "updatedAt";
    static final String PUBLISHED = "published";
    static final String ORIGIN = "origin";

    public static final int TYPE_ORIGIN = 0;
    public static final int TYPE_DRAFT = 1;
    /**
     * TYPE_EDIT is only an input marker: Storage's parse task converts it to TYPE_ORIGIN before
     * storing.
     */
    public static final int TYPE_EDIT = 2;

    String key;
    int type = TYPE_ORIGIN;
    String uid;
    String mp4;
    String thumbnail;
    long duration;
    long createdAt;
    long updatedAt;
    int published;
    String origin;

    /**
     * Used only by fromCursor, which then fills every field.
     */
    private StorageModel() {
    }

    public StorageModel(String mp4, String thumbnail, long duration, int type, String uid) {
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.published = 0;
        this.type = type;
        // key and origin both come from the creation time in ms, so two records built in the same
        // millisecond get the same key.
        this.origin = this.key = String.valueOf(this.createdAt);
    }

    static StorageModel fromCursor(Cursor cur) {
        StorageModel m = new StorageModel();
        m.key = cur.getString(cur.getColumnIndex(KEY));
        m.type = cur.getInt(cur.getColumnIndex(TYPE));
        m.uid = cur.getString(cur.getColumnIndex(UID));
        m.mp4 = cur.getString(cur.getColumnIndex(MP4));
        m.duration = cur.getLong(cur.getColumnIndex(DURATION));
        m.thumbnail = cur.getString(cur.getColumnIndex(THUMBNAIL));
        m.createdAt = cur.getLong(cur.getColumnIndex(CREATED));
        m.updatedAt = cur.getLong(cur.getColumnIndex(UPDATED));
        m.published = cur.getInt(cur.getColumnIndex(PUBLISHED));
        m.origin = cur.getString(cur.getColumnIndex(ORIGIN));
        return m;
    }

    public long duration() {
        return duration;
    }

    public String mp4() {
        return mp4;
    }

    public String thumbnail() {
        return thumbnail;
    }

    /**
     * Positional array: code that binds these values must list the columns in this same order.
     */
    Object[] toArray() {
        return new Object[]{
                key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin
        };
    }

    public int type() {
        return type;
    }

    @Override
    public String toString() {
        return "StorageModel{key='" +
                key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4 + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnail + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }

    /**
     * Returns the last-modified time in ms; it does not update anything.
     */
    public long update() {
        return updatedAt;
    }
}
