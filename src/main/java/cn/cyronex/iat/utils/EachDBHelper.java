/*
 * Prepares and opens a SQLite file named iatdb.db in a directory given by the caller, so separate
 * instances can each manage their own copy. createDataBase must run before the open methods. It
 * opens an existing file and brings its schema up to date, or it copies the bundled raw resource
 * into place when none is found. Each schema step is guarded by Utils.IsTableExist or
 * Utils.IsColumnExist, so it adds only what is absent and can run on every start. The two open
 * methods then return read-write handles to the prepared file.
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

public class EachDBHelper {

    /**
     * Directory holding this instance's file; unlike the static path in the app-wide helper, the
     * constructor fixes it for each instance.
     */
    private String dBPath;

    private static String DB_NAME = "iatdb.db";

    private Context myContext;

    public EachDBHelper(Context context, String dbPath) {
        myContext = context.getApplicationContext();
        this.dBPath = dbPath;
    }

    /**
     * 升级数据库模块，用于为老版本数据库加入新的表和字段
     */
    private void Upgrade(SQLiteDatabase db) {
        // Each block creates one table or adds one column only when it is missing. Nothing is
        // dropped or changed in type here.
        if (!Utils.IsTableExist(db, "article")) {
            db.execSQL("create table article (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, team_id varchar(32), article_id varchar(32), title varchar(256), " +
                    "article_abstract varchar(1024), data varchar(64), time integer, creater_id varchar(32), " +
                    "creater_nickname varchar(64), creater_headurl varchar(64), " +
                    "last_update_time integer)");
        }
        if (!Utils.IsTableExist(db, "clazzmsg")) {
            db.execSQL("create table clazzmsg (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, num integer, act_id varchar(64), " +
                    "data varchar(1024), creater_id varchar(64), creater_name varchar(64), type varchar(32), " +
                    "state varchar(32), head_img varchar(64), duration integer)");
        }
        if (!Utils.IsTableExist(db, "label")) {
            db.execSQL("create table label (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, id varchar(32), " +
                    "data varchar(256))");
        }
        // SQLite fills an added column with NULL for rows that already exist, so readers of
        // last_num and the later added columns must allow NULL.
        if (!Utils.IsColumnExist(db, "lesson", "last_num")) {
            db.execSQL("alter table lesson add last_num integer");
        }
        if (!Utils.IsTableExist(db, "member")) {
            db.execSQL("create table member (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "member_id varchar(32), team_id varchar(32), truename varchar(64), " +
                    "nickname varchar(64), clazz varchar(64), " +
                    "headurl varchar(64), department varchar(64))");
        }
        if (!Utils.IsTableExist(db, "message")) {
            db.execSQL("create table message (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, msg_id varchar(32), team_id varchar(32), " +
                    "type varchar(32), state varchar(32), data varchar(1024), time integer, creater_id varchar(32), " +
                    "msg_duration integer, aq_id varchar(32))");
        }
        if (!Utils.IsTableExist(db, "notice")) {
            db.execSQL("create table notice (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, notice_id varchar(32), " +
                    "team_id varchar(32), creater_id varchar(32), creater_name varchar(32), title varchar(256), creater_nickname varchar(64), " +
                    "creater_headurl varchar(64), data varchar(1024), time integer)");
        }
        if (!Utils.IsTableExist(db, "team")) {
            db.execSQL("create table team (_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "team_id varchar(32), term_id varchar(32), team_name varchar(64), headurl varchar(64), " +
                    "state integer, last_readed_msg_time integer, notice_last_time integer)");
        }
        if (!Utils.IsColumnExist(db, "content", "cache_data")) {
            db.execSQL("alter table content add cache_data varchar(256)");
        }
        if (!Utils.IsColumnExist(db, "content", "notation")) {
            db.execSQL("alter table content add notation varchar(32)");
        }
        if (!Utils.IsColumnExist(db, "content", "len")) {
            // NUMERIC gives len numeric affinity in SQLite, unlike the integer and varchar columns
            // added elsewhere.
            db.execSQL("alter table content add len NUMERIC");
        }
        if (!Utils.IsColumnExist(db, "act", "issub")) {
            db.execSQL("alter table act add issub integer");
        }
        if (!Utils.IsColumnExist(db, "act", "status")) {
            db.execSQL("alter table act add status varchar(32)");
        }
        if (!Utils.IsColumnExist(db, "course", "secret_type")) {
            db.execSQL("alter table course add secret_type integer");
        }
        if (!Utils.IsColumnExist(db, "course", "secret_before")) {
            db.execSQL("alter table course add secret_before integer");
        }
        if (!Utils.IsColumnExist(db, "course", "secret_last")) {
            db.execSQL("alter table course add secret_last integer");
        }
    }

    /**
     * 检查数据库是否存在，存在时执行升级
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = dBPath + "/" + DB_NAME;
            File file = new File(myPath);
            boolean dbfile = file.exists();

            // A missing file leaves checkDB null, so false is returned and createDataBase copies
            // the resource.
            if (dbfile)
                checkDB = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);

        } catch (SQLiteException e) {
            e.printStackTrace();
            // Keep a file that could not be opened; one the open removed as corrupt is copied again.
            return new File(dBPath + "/" + DB_NAME).exists();
        }

        // The upgrade runs on the handle opened for the check, which is closed straight after;
        // only a file that exists and opens returns true.
        if (checkDB != null) {
            Upgrade(checkDB);
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * 将raw资源中的数据库文件复制到指定目录中
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = myContext.getResources().openRawResource(
                R.raw.iatdb);

        String outFileName = dBPath + "/" + DB_NAME;

        // The streams are closed in nested finally blocks, so an exception during the copy still
        // releases both the resource and the output file.
        try {
            OutputStream myOutput = new FileOutputStream(outFileName);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // Reads 1024 bytes at a time: a 3000-byte resource takes reads of 1024, 1024 and
                // 952 bytes before read returns -1.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                myOutput.close();
            }
        } finally {
            myInput.close();
        }
    }

    /**
     * 数据库不存在时从资源复制
     */
    public void createDataBase() throws IOException {
        // The check upgrades an existing file as a side effect, so that file is updated in place
        // rather than replaced by the bundled copy.
        if (!checkDataBase()) {
            try {
                copyDataBase();
            } catch (IOException e) {
                // A failed copy is logged, the partial file is removed, and the error is passed on.
                e.printStackTrace();
                new File(dBPath + "/" + DB_NAME).delete();
                throw e;
            }
        }
    }

    /**
     * 打开数据库，返回可写数据库
     */
    public SQLiteDatabase openReadDataBase() {
        // Both open methods open the same path read-write and need createDataBase to have placed
        // the file there.
        return SQLiteDatabase.openDatabase(dBPath + "/" + DB_NAME,
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * 打开数据库，返回可写数据库
     */
    public SQLiteDatabase openWriteDataBase() {
        return SQLiteDatabase.openDatabase(dBPath + "/" + DB_NAME,
                null, SQLiteDatabase.OPEN_READWRITE);
    }
}
