package cn.cyronex.iat.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class EachDBManager {

    // Atomic integer
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * The singleton is bound to the first helper. Switching to a helper with another path works
     * only after closeDatabase has cleared it.
     */
    private static EachDBManager instance;
    private static EachDBHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    public static synchronized EachDBManager getInstance(EachDBHelper helper) {
        // Initialize instance if needed.
        if (instance == null)
            initializeInstance(helper);
        return instance;
    }

    public static synchronized void initializeInstance(EachDBHelper helper) {
        if (instance == null) {
            instance = new EachDBManager();
            mDatabaseHelper = helper;
        }
    }

    public synchronized void closeDatabase() {
        // The singleton is cleared on every close of this manager, even while other references stay
        // open. The next getInstance builds a new manager with its own counter.
        synchronized (EachDBManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // The connection closes only when every get*Database call on this manager has been
        // matched.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    public long deleteTable(String table_name, String whereClause,
                            String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(table_name, whereClause, whereArgs);
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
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
        // A return of 0 means that a row was updated. A failed insert or a caught exception
        // returns -1.
        long id = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            int us = db.update(table_name, cv, whereClause,
                    whereArgs);
            if (us <= 0) {
                // The insert reuses the connection from the first get call, so one closeDatabase
                // call suffices.
                id = db.insert(table_name, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }
        return id;
    }

    public long rawOnlyInsert(String table_name, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(table_name, null, cv);
    }

    public Cursor rawQuery(String table, String[] columns, String selection,
                           String[] selectionArgs, String orderBy, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, null, null,
                orderBy, limit);
    }

    public void updateTable(String table_name, ContentValues cv,
                            String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Errors are logged, not rethrown, and no row count reaches the caller.
            db.update(table_name, cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
