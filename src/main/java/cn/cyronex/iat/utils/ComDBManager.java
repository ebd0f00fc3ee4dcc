/*
 * Process-wide singleton that shares one SQLite connection to the helper's database among callers
 * by reference counting. Every getReadableDatabase or getWritableDatabase call adds one reference,
 * including the calls made inside deleteTable, rawInsert, rawOnlyInsert, rawQuery and updateTable.
 * The first reference opens the connection through the helper. Each of those calls must be matched
 * by one closeDatabase, which closes the connection when the count falls back to zero.
 */
package cn.cyronex.iat.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局数据库管理类
 *
 */
public class ComDBManager {

    // Atomic integer
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private static ComDBManager instance;
    /**
     * Static and set only when the singleton is first created; a helper passed to a later
     * getInstance call is ignored.
     */
    private static ComDBHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    public static synchronized ComDBManager getInstance(ComDBHelper helper) {
        // Initialize instance if needed.
        if (instance == null)
            initializeInstance(helper);
        return instance;
    }

    public static synchronized void initializeInstance(ComDBHelper helper) {
        if (instance == null) {
            instance = new ComDBManager();
            mDatabaseHelper = helper;
        }
    }

    public synchronized void closeDatabase() {
        // Example: two gets raise the count to 2; the first close drops it to 1 and leaves the
        // connection open, and the second drops it to 0 and closes it.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    public long deleteTable(String table_name, String whereClause,
                            String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(table_name, whereClause, whereArgs);
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        // Only the call that moves the count from 0 to 1 opens a connection; later calls reuse
        // mDatabase until the count returns to zero.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.openReadDataBase();
        }
        return mDatabase;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.openWriteDataBase();
        }
        return mDatabase;
    }

    public long rawInsert(String table_name, ContentValues cv,
                          String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int us = db.update(table_name, cv, whereClause, whereArgs);
        // Returns 0 when any row was updated; otherwise it returns the insert's row id, or -1 if
        // SQLite rejects the insert.
        if (us <= 0) {
            // This is an upsert that inserts only when no row was updated. The insert reuses the
            // connection from the first get call, so one closeDatabase call suffices.
            return db.insert(table_name, null, cv);
        }
        return 0;
    }

    public long rawOnlyInsert(String table_name, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(table_name, null, cv);
    }

    public Cursor rawQuery(String table, String[] columns, String selection,
                           String[] selectionArgs, String orderBy, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        // The cursor reads through the shared connection, and the reference taken here stays
        // counted until the caller calls closeDatabase.
        return db.query(table, columns, selection, selectionArgs, null, null,
                orderBy, limit);
    }

    public long updateTable(String table_name, ContentValues cv,
                            String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update(table_name, cv, whereClause, whereArgs);
    }
}
