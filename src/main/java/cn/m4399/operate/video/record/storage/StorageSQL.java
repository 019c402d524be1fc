/*
 * Keeps video record entries in one SQLite table, in a file under the app's private "databases"
 * directory, and opens and closes a new connection for each operation. The constructor finds or
 * creates the database file, then creates the table if sqlite_master does not list it. The outcome
 * is kept in mInited, and while it is false every query returns an empty array and every write
 * does nothing. Queries turn a WHERE fragment into a SELECT that is always sorted newest first by
 * createdAt. Inserts, deletes and the publish update each run in a transaction that logs and
 * swallows SQLExceptions.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * Record data base
 */
class StorageSQL {

    /**
     * Fair lock; the read and write views below are held only while openOrCreateDatabase runs, and
     * released before the caller uses the connection.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock(true);
    private final Lock mReadLock = mLock.readLock();
    private final Lock mWriteLock = mLock.writeLock();

    private final File mDbFile;
    private final String mTableName;

    /**
     * Ten placeholders bound in column order from data.toArray(), so that array must follow the
     * column order in buildCreateClause; OR IGNORE silently drops a row whose key already exists
     * and keeps the stored row.
     */
    private final String InsertCommand;
    private final String QueryCommand;
    private final String SortCond;
    /**
     * False when table setup failed or the connection could not be opened writable; add, delete,
     * updatePublish and querySQLModel then become no-ops.
     */
    private final boolean mInited;

    /**
     * Throws SQLException only when the file itself cannot be made; a failure while setting up the
     * table is logged and leaves mInited false instead of throwing.
     */
    StorageSQL(String dbFile, String tbName) {
        mDbFile = getDatabaseFile(dbFile);
        if (mDbFile == null) {
            throw new SQLException("Create database failed!");
        }

        mTableName = tbName;

        InsertCommand = "INSERT OR IGNORE INTO " + mTableName
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        QueryCommand = "SELECT * FROM " + mTableName;
        SortCond = "ORDER BY createdAt DESC"; // records with the latest time stamp are at the top

        boolean initedTmp;
        try {
            initedTmp = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            AlLog.v("Init database error: " + e.getMessage());
            initedTmp = false;
        }
        mInited = initedTmp;
    }

    /**
     * key is the primary key, which is what makes a second insert with the same key a no-op under
     * INSERT OR IGNORE.
     */
    private String buildCreateClause() {
        return "CREATE TABLE " + mTableName + " ("
                + "key VARCHAR(32) PRIMARY KEY, "
                + "type INTEGER, "
                + "uid VARCHAR(32), "
                + "mp4 VARCHAR(128), "
                + "duration INTEGER, "
                + "thumbnail VARCHAR(128), "
                + "createdAt INTEGER, "
                + "updatedAt INTEGER, "
                + "published INTEGER, "
                + "origin VARCHAR(32))";
    }

    /**
     * Returns null if either the directory or the file cannot be created; an existing file is
     * reused as is.
     */
    private File getDatabaseFile(String dbFile) {
        File fontDir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        if (!fontDir.exists() && !fontDir.mkdirs()) {
            return null;
        }

        File font = new File(fontDir.getAbsoluteFile() + File.separator + dbFile);
        if (!font.exists()) {
            try {
                if (!font.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                AlLog.v(e.getMessage());
                return null;
            }
        }
        return font;
    }

    /**
     * A null mp4 turns into the literal text 'null' in the condition. If several rows match, the
     * newest one by createdAt is returned because of the sort order; with no match the result is
     * null.
     */
    StorageModel queryByMp4(String mp4) {
        // Quotes are doubled so the value stays inside the SQL string literal
        String escaped = mp4 == null ? null : mp4.replace("'", "''");
        StorageModel[] models = querySQLModel("WHERE mp4='" + escaped + "'");
        return models.length > 0 ? models[0] : null;
    }

    StorageModel[] queryByType(int type) {
        return querySQLModel("WHERE type=" + type);
    }

    private SQLiteDatabase getReadableDataBase() {
        mReadLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            AlLog.e("Open database error: %s", e.getMessage());
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    private SQLiteDatabase getWritableDataBase() {
        mWriteLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            AlLog.e("Open database error: %s", e.getMessage());
            return null;
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Returns true both when the table is created and when it already exists, and false when the
     * connection is missing, closed or read-only. A null cursor is handled by trying the CREATE
     * anyway.
     */
    private boolean initTable() throws SQLException {
        SQLiteDatabase dataBase = getWritableDataBase();
        if (dataBase == null || !dataBase.isOpen() || dataBase.isReadOnly()) {
            return false;
        }

        Cursor result = dataBase.rawQuery(
                "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                        + mTableName + "'", null);

        String createSql = buildCreateClause();
        if (result != null) {
            if (result.getCount() <= 0) {
                dataBase.execSQL(createSql);
            }
            result.close();
        } else {
            dataBase.execSQL(createSql);
        }
        dataBase.close();
        return true;
    }

    /**
     * Example: "WHERE type=1" becomes "SELECT * FROM <table> WHERE type=1 ORDER BY createdAt
     * DESC". The array is sized from getCount() and then filled row by row in cursor order.
     */
    private StorageModel[] querySQLModel(String cond) {
        StorageModel[] result = new StorageModel[0];
        SQLiteDatabase dataBase = getReadableDataBase();
        if (!mInited || dataBase == null || !dataBase.isOpen()) {
            return result;
        }

        cond = QueryCommand + " " + cond + " " + SortCond;
        Cursor query = dataBase.rawQuery(cond, null);
        AlLog.v("Query Model: %s", cond);
        if (query != null) {
            result = new StorageModel[query.getCount()];
            int i = 0;
            while (query.moveToNext()) {
                result[i++] = StorageModel.fromCursor(query);
            }
            query.close();
        }
        dataBase.close();
        return result;
    }

    /**
     * If execSQL throws, setTransactionSuccessful is skipped, so endTransaction rolls the insert
     * back; the caller gets no signal of the failure.
     */
    void add(StorageModel data) {
        SQLiteDatabase dataBase = getWritableDataBase();
        if (!mInited || dataBase == null || !dataBase.isOpen()) {
            return;
        }

        dataBase.beginTransaction();
        try {
            dataBase.execSQL(InsertCommand, data.toArray());
            AlLog.d("Add a new VideoModel %s in TABLE %s", data, mTableName);
            dataBase.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataBase.endTransaction();
        }
        dataBase.close();
    }

    void delete(String key) {
        SQLiteDatabase dataBase = getWritableDataBase();
        if (!mInited || dataBase == null || !dataBase.isOpen()) {
            return;
        }

        dataBase.beginTransaction();
        try {
            AlLog.v("Delete an VideoModel: " + key);

            dataBase.delete(mTableName, "key=?", new String[]{key});

            dataBase.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataBase.endTransaction();
        }
        dataBase.close();
    }

    /**
     * The empty condition leaves only spaces between SELECT and ORDER BY, so every row comes back,
     * newest first.
     */
    StorageModel[] queryAll() {
        return querySQLModel("");
    }

    /**
     * Every row with this mp4 gets type 0 and a createdAt of now, which moves it to the top of
     * newest-first queries; the published column is left unchanged.
     */
    void updatePublish(String mp4) {
        SQLiteDatabase dataBase = getWritableDataBase();
        if (!mInited || dataBase == null || !dataBase.isOpen()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("createdAt", System.currentTimeMillis());

        dataBase.beginTransaction();
        try {
            dataBase.update(mTableName, values, "mp4=?", new String[]{mp4});

            dataBase.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataBase.endTransaction();
        }
        dataBase.close();
    }

}
