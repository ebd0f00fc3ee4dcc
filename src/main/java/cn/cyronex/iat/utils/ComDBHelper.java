/*
 * Prepares and opens the app-wide SQLite file iatdbsys.db in the directory returned by
 * Utils.getDataPath. createDataBase must run first: it opens an existing file to add missing
 * columns, or copies the bundled raw resource when the check finds no file. After that,
 * openReadDataBase and openWriteDataBase open the same path read-write.
 */
package cn.cyronex.iat.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.cyronex.iat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 全局数据库助手类
 *
 */
public class ComDBHelper {

    /**
     * Static, so all instances share it and each constructor call resets it; every path in this
     * class is built from it.
     */
    private static String DB_PATH;

    private static String DB_NAME = "iatdbsys.db";

    private Context myContext;

    public ComDBHelper(Context context) {
        myContext = context.getApplicationContext();
        DB_PATH = Utils.getDataPath(context);
    }

    /**
     * 升级数据库模块，用于为老版本数据库加入新的表和字段
     */
    private void Upgrade(SQLiteDatabase db) {
        // Adds the column only when it is absent, so repeated checks do nothing to files that
        // already have it.
        if (!Utils.IsColumnExist(db, "sysconfig", "community")) {
            db.execSQL("alter table sysconfig add community integer");
        }
    }

    /**
     * 检查数据库是否存在，存在时执行升级
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + "/" + DB_NAME;
            File file = new File(myPath);
            boolean dbfile = file.exists();

            // A missing file leaves checkDB null, so the method returns false and createDataBase
            // copies the resource.
            if (dbfile)
                checkDB = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);

        } catch (SQLiteException e) {
            e.printStackTrace();
            // Keep a file that could not be opened; one the open removed as corrupt is copied again.
            return new File(DB_PATH + "/" + DB_NAME).exists();
        }

        if (checkDB != null) {
            Upgrade(checkDB);
            checkDB.close();
        }
        // True only when the file existed and opened; the upgrade has already run on that handle
        // before it was closed.
        return checkDB != null;
    }

    /**
     * 将raw资源中的数据库文件复制到应用程序的数据目录中
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = myContext.getResources().openRawResource(
                R.raw.iatdbsys);

        String outFileName = DB_PATH + "/" + DB_NAME;

        // Set only after the output is fully written and closed; if any step throws, the finally
        // block deletes the partial file so a later check does not find it.
        boolean copied = false;
        try {
            OutputStream myOutput = new FileOutputStream(outFileName);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks: a 2500-byte resource is read as 1024, 1024 and 452
                // bytes, then read returns -1 and the loop stops.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                myOutput.close();
            }
            copied = true;
        } finally {
            myInput.close();
            if (!copied) {
                new File(outFileName).delete();
            }
        }
    }

    /**
     * 数据库不存在时从资源复制
     */
    public void createDataBase() throws IOException {
        if (!checkDataBase()) {
            try {
                copyDataBase();
            } catch (IOException e) {
                // The copy failure is rethrown as an unchecked Error, so a caller's IOException
                // handler does not catch it.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * 打开数据库，返回可写数据库
     */
    public SQLiteDatabase openReadDataBase() {
        // Both open methods use OPEN_READWRITE on the same path and need createDataBase to have
        // placed the file there.
        return SQLiteDatabase.openDatabase(DB_PATH + "/" + DB_NAME, null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * 打开数据库，返回可写数据库
     */
    public SQLiteDatabase openWriteDataBase() {
        return SQLiteDatabase.openDatabase(DB_PATH + "/" + DB_NAME, null,
                SQLiteDatabase.OPEN_READWRITE);
    }
}
