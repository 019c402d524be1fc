/*
 * Keeps a local SQLite table of order records in a file under the app's private "databases"
 * directory, and offers insert, status update, delete and several filtered queries over it. The
 * constructor resolves the file, then either creates the table or, if it already exists, deletes
 * rows older than the lifetime; the outcome is stored in mHadInit. Every later operation does
 * nothing, or returns an empty array, when mHadInit is false. Each operation opens its own handle
 * through the read or write lock, runs its statement and closes the handle, and all queries share
 * one builder that adds a WHERE clause and newest-first ordering.
 */
package cn.m4399.operate.recharge.order.history;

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

/**
 * SQLite transaction.
 */
class SQLTransaction {

    /**
     * The array from model.toArray() is bound to these placeholders by position, so its order must
     * follow the column order in buildCreateClause; OR IGNORE leaves an existing row with the same
     * payId untouched instead of raising an error.
     */
    private final String InsertCommand;
    private final String QueryCommand;
    private final String SortCond;
    private final File mDbFile;
    /**
     * Retention window in milliseconds: initTable deletes rows whose createAt is below the current
     * time minus this value.
     */
    private final int mSQLModelLifetime;
    /**
     * True only when the file was resolved and initTable finished; every read and write method
     * checks it before opening the database.
     */
    private final boolean mHadInit;
    private final String mTableName;
    /**
     * Fair lock; each lock is held only while a handle is being opened, not while statements run
     * on it.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock(true);
    private final Lock mReadLock = mLock.readLock();
    private final Lock mWriteLock = mLock.writeLock();

    SQLTransaction(String dbName, String table, int lifetime) {
        mTableName = table;
        mSQLModelLifetime = lifetime;

        InsertCommand = "INSERT OR IGNORE INTO " + table
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        QueryCommand = "SELECT * FROM " + table;
        SortCond = "ORDER BY createAt DESC";

        // Null when the directory or file cannot be made, in which case the table is not
        // initialised and mHadInit stays false.
        mDbFile = getDatabaseFile(dbName);

        boolean suc = false;
        if (mDbFile != null) {
            try {
                // SQLException from the query, delete or create inside initTable is caught here,
                // so construction never throws and only leaves mHadInit false.
                suc = initTable();
            } catch (SQLException e) {
                AlLog.v("Init database error: " + e.getMessage());
            }
        }
        mHadInit = suc;
    }

    /**
     * payId is the primary key; together with INSERT OR IGNORE this keeps at most one row per
     * payment id.
     */
    private String buildCreateClause() {
        return "CREATE TABLE " + mTableName + " ("
                + "userId VARCHAR(32)"
                + ", userName VARCHAR(64)"
                + ", serverId VARCHAR(8)"
                + ", gameName VARCHAR"
                + ", gameUnion VARCHAR(16)"
                + ", money INTEGER"
                + ", commodity VARCHAR"
                + ", mark VARCHAR(32)"
                + ", passThrough VARCHAR"
                + ", supportExcess INTEGER"
                + ", channelId VARCHAR(8)"
                + ", payable INTEGER"
                + ", payId VARCHAR(32) PRIMARY KEY"
                + ", couponId VARCHAR"
                + ", couponName VARCHAR"
                + ", couponAmount INTEGER"
                + ", createAt VARCHAR(64)"
                + ", status INTEGER"
                + ", deliverState INTEGER" + ")";
    }

    /**
     * @return 如果获取文件路径失败则返回空
     */
    private File getDatabaseFile(String dbName) {
        File path = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        // Returns null when the directory is missing and cannot be created, or below when the file
        // neither exists nor can be created, including on IOException.
        if (!path.exists() && !path.mkdirs()) {
            return null;
        }

        File dbFile = new File(path.getAbsoluteFile() + File.separator + dbName);
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                AlLog.v(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    OrderDbModel[] queryByMark(String mark) {
        final String where = "WHERE mark=?";
        // String.valueOf turns a null mark into the text "null", so the bound argument itself is
        // never null.
        return querySQLModel(where, String.valueOf(mark));
    }

    OrderDbModel[] queryByStatus(int status) {
        // The int is concatenated straight into the SQL, so nothing is bound; for example status 2
        // gives WHERE status=2.
        final String where = "WHERE status=" + status;
        return querySQLModel(where);
    }

    /**
     * 获取数据库
     *
     * @return null if failed
     */
    private SQLiteDatabase getReadableDataBase() {
        SQLiteDatabase db = null;
        mReadLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            AlLog.e("Open database error: %s", e.getMessage());
        } finally {
            mReadLock.unlock();
        }
        return db;
    }

    private SQLiteDatabase getWritableDataBase() {
        SQLiteDatabase db = null;
        mWriteLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            AlLog.e("Open database error: %s", e.getMessage());
        } finally {
            mWriteLock.unlock();
        }
        return db;
    }

    private boolean initTable() throws SQLException {
        boolean success = false;
        SQLiteDatabase db = getWritableDataBase();
        // The table is checked or created only on a handle that opened and is writable; otherwise
        // initTable returns false.
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            // A row from sqlite_master with this table name means the table already exists.
            final String query = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                    + mTableName
                    + "'";
            Cursor cursor = db.rawQuery(query, null);
            final String createClause = buildCreateClause();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Find outdated charge model to remove.
                    final String expiredTime = String.valueOf(System.currentTimeMillis()
                            - mSQLModelLifetime);
                    final String where = "createAt<?";
                    int count = db.delete(mTableName, where, new String[]{expiredTime});
                    AlLog.v("Remove %s expired items", count);
                } else {
                    db.execSQL(createClause);
                }
                cursor.close();
            } else {
                // If rawQuery returns no cursor, the table is created without knowing whether it
                // exists.
                db.execSQL(createClause);
            }
            db.close();
            success = true;
        }
        return success;
    }

    private OrderDbModel[] querySQLModel(String where, String... args) {
        // An empty array is returned whenever initialisation failed, the handle could not be
        // opened, or the cursor is null.
        OrderDbModel[] models = new OrderDbModel[0];
        SQLiteDatabase db = mHadInit ? getReadableDataBase() : null;
        if (mHadInit && db != null && db.isOpen()) {
            // Produces for example SELECT * FROM <table> WHERE mark=? ORDER BY createAt DESC; with
            // the empty where from queryAll it selects every row, newest first.
            Cursor cursor = db.rawQuery(QueryCommand + " " + where + " " + SortCond, args);
            AlLog.v("Query Model: %s", QueryCommand + " " + where + " " + SortCond);
            if (cursor != null) {
                // The array is sized from the row count and filled in cursor order, so index 0
                // holds the newest row.
                models = new OrderDbModel[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    models[i] = OrderDbModel.fromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return models;
    }

    void addSQLModel(OrderDbModel model) {
        SQLiteDatabase db = mHadInit ? getWritableDataBase() : null;
        if (mHadInit && db != null && db.isOpen()) {
            // An SQLException skips setTransactionSuccessful, so endTransaction rolls the insert
            // back; the error is only printed and the caller gets no result.
            db.beginTransaction();
            try {
                db.execSQL(InsertCommand, model.toArray());
                AlLog.d("Add a new OrderDbModel %s in %s: ", model, mTableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    void delete(String payId) {
        SQLiteDatabase db = mHadInit ? getWritableDataBase() : null;
        if (mHadInit && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                AlLog.v("Delete an OrderDbModel: " + payId);
                final String where = "payId=?";
                // Deleting a payId that is not stored changes nothing and raises no error.
                db.delete(mTableName, where, new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }


    OrderDbModel[] queryAbnormal() {
        // Selects rows with status 2 or 3; queryPendingDelivered also takes status 2 but pairs it
        // with 0.
        final String where = "WHERE (status=2 OR status=3)";
        return querySQLModel(where);
    }

    OrderDbModel[] queryAll() {
        return querySQLModel("");
    }

    OrderDbModel[] queryPendingDelivered() {
        final String where = "WHERE (status=2 OR status=0)";
        return querySQLModel(where);
    }

    void updateSQLModel(String payId, int orderState, int deliveryState) {
        SQLiteDatabase db = mHadInit ? getWritableDataBase() : null;
        if (mHadInit && db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("status", orderState);
            values.put("deliverState", deliveryState);
            db.beginTransaction();
            try {
                AlLog.v("Update OrderDbModel in %s: %s, %s", mTableName, payId, orderState);
                // Only status and deliverState of the row with this payId change; nothing is
                // inserted when the payId is absent.
                db.update(mTableName, values, "payId=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }
}
