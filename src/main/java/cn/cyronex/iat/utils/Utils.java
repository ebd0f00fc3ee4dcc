/*
 * Static helpers for this app: SQLite schema checks against sqlite_master, file copying, deleting,
 * reading and writing, a cached storage root, sync-time bookkeeping, and banner image sizing. The
 * import chain starts at saveLocalCourseData, which reads Subject.json and calls
 * saveLocalLessonData for each course; that reads Lessons.json and calls saveLocalActData for each
 * lesson, which reads Acts.json. At each level the entity is saved through EachDBManager, a folder
 * named after its id is made, and the matching local source folder is passed down. Sync times are
 * kept both in the database and in the application's in-memory list.
 */
package cn.cyronex.iat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.own.Student;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Filled on the first getDataPath call and never reset, so later changes in storage state do
     * not change the returned path.
     */
    private static String dataPath = null;  //私有文件路径

    /**
     * 判断某张表中是否存在某字段
     */
    public static boolean IsColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // The column name is matched as text anywhere in the stored CREATE statement of the
            // entry named tableName, so any returned row counts as true.
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            if (null != cursor && cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception exception) {
            // Query errors are printed and not rethrown, so the method returns false.
            exception.printStackTrace();
        } finally {
            // Runs on every path, including the early return of true.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    // 判断表名是否存在
    public static boolean IsTableExist(SQLiteDatabase database, String tableName) {
        boolean result = false;
        // Returning here avoids calling trim on null.
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // 利用系统内置的sqlite_master表查询
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
            // The name is trimmed, so surrounding spaces do not stop a match.
            cursor = database.rawQuery(sql, new String[]{tableName.trim()});
            // count(*) yields one row; only a count above zero sets the result.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 复制单个文件
     *
     * @param srcFileName  待复制的文件名
     * @param destFileName 目标文件名
     */
    public static void copyFile(String srcFileName, String destFileName) {
        // A missing source returns silently, the destination is created or overwritten, and any
        // failure is printed, not thrown.
        try {
            File srcFile = new File(srcFileName);
            // 判断源文件是否存在
            if (!srcFile.exists()) {
                return;
            }
            // 准备复制文件
            // 读入原文件
            InputStream in = new FileInputStream(srcFileName);
            try {
                // Nested finally blocks close out before in, and still close in if opening out
                // fails.
                FileOutputStream out = new FileOutputStream(destFileName);
                try {
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    int length = -1;
                    while ((length = in.read(buffer)) != -1) {
                        count += length;
                        // Prints the running byte total after each chunk; a 2500-byte file prints
                        // 1024, 2048, then 2500.
                        System.out.println(count);
                        out.write(buffer, 0, length);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * 递归删除
     */
    public static void deleteDir(File f) {

        // A path that does not exist is a no-op.
        if (!f.exists()) {
            return;
        }

        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            // listFiles returns null on an I/O error; that case, like an empty directory, just
            // tries to delete the directory itself.
            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                f.delete();
            } else {
                for (File file : files) {
                    deleteDir(file);
                }
                // The children are deleted first because File.delete fails on a non-empty
                // directory; results of delete are ignored.
                f.delete();
            }
        }
    }

    //获取app下的文件存储路径
    public synchronized static String getDataPath(Context context) {
        // The method is synchronized, so concurrent first callers compute the path only once.
        if (dataPath == null) {
            // On API 26 and above the app-specific external directory is used, and below that the
            // shared external storage root; without mounted storage both fall back to the data
            // directory, always with "/Iat" appended.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))//判断sdcard是否存在
                    dataPath = context.getExternalFilesDir("") + "/Iat";
                else
                    dataPath = Environment.getDataDirectory().getAbsolutePath() + "/Iat";
            } else {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))//判断sdcard是否存在
                    dataPath = Environment.getExternalStorageDirectory().getPath() + "/Iat";
                else
                    dataPath = Environment.getDataDirectory().getAbsolutePath() + "/Iat";
            }
        }
        return dataPath;
    }


    /**
     * 获得上次同步时间
     */
    public static long getLastSyncTime(IatApplication iatApplication, int data_id, String term_id) {
        // Every entry is scanned without a break, so the last match wins; with no match the result
        // is 0.
        List<SyncTime> syncTimes = iatApplication.getSyncTimes();
        long lastSyncTime = 0;
        for (int i = 0; i < syncTimes.size(); i++) {
            if (syncTimes.get(i).getDataId() == data_id && syncTimes.get(i).getTermId().equals(term_id)) {
                lastSyncTime = syncTimes.get(i).getLastSyncTime();
            }
        }
        return lastSyncTime;
    }

    /**
     * 判读字符是否非空
     */
    public static boolean isNoEmpty(String param) {
        // True only if at least one non-whitespace character exists: "  " gives false, " a " gives
        // true.
        return !TextUtils.isEmpty(param) && param != null && !TextUtils.isEmpty(param.trim());
    }

    public static void makeDir(String dir) {
        File dirFile = new File(dir);
        // mkdirs also creates missing parent folders; its result is ignored.
        if (!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void makeFile(String file) {
        File dirFile = new File(file);
        // createNewFile does not create parent folders, so a missing parent ends in a printed
        // IOException.
        if (!dirFile.exists()) {
            try {
                dirFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines are joined with their terminators dropped, so "a\nb" comes back as "ab"; on a read
     * error the text read so far is returned, or "" if none.
     */
    public static String readFile(String pathname) {
        String str = "";
        BufferedReader br = null;
        try {
            FileInputStream fis = new FileInputStream(pathname);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                str += line;
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also closes the reader when the loop throws before the close inside the try.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * Each act from Acts.json is built and saved, then its data file is copied under the same
     * relative name into the lesson folder; for replyType 2, the reply image named by seqNum is
     * copied and renamed by actId.
     */
    public static void saveLocalActData(String userDataPathLesson, EachDBManager eachDBManager, String localData, String lessonId, IatApplication iatApplication) {
        try {
            File lessonFile = new File(userDataPathLesson);
            String actsStr = localData + "/Acts.json";
            if (new File(actsStr).exists()) {
                // A JSONException here or in the loop stops the remaining acts, and it is only
                // printed.
                JSONArray actsArray = new JSONArray(Utils.readFile(actsStr));
                for (int i = 0; i < actsArray.length(); i++) {
                    JSONObject actJson = actsArray.optJSONObject(i);
                    Act act = new Act(actJson, lessonId, "old", iatApplication);
                    act.save(actJson, eachDBManager);  //保存act
                    // copyFileWithin skips the copy unless both paths stay inside their folders.
                    copyFileWithin(localData, localData + "/" + act.getContent().getData().getData(), lessonFile, lessonFile.getAbsolutePath() + "/" + act.getContent().getData().getData());
                    //复制恢复结果文件
                    if (actJson.optInt("replyType") == 2)
                        copyFileWithin(localData, localData + "/" + act.getSeqNum() + "_reply.jpg", lessonFile, lessonFile.getAbsolutePath() + "/" + act.getActId() + "_reply.jpg");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private static void copyFileWithin(String srcDir, String srcFileName, File destDir, String destFileName) {
        // Copies only when the canonical source lies inside srcDir and the canonical destination
        // inside destDir, so a name with "../" that resolves outside is skipped silently.
        if (isInDir(new File(srcDir), new File(srcFileName)) && isInDir(destDir, new File(destFileName))) {
            copyFile(srcFileName, destFileName);
        }
    }

    private static boolean isInDir(File dir, File file) {
        try {
            // The separator is appended so that "/a/b" does not accept "/a/bc/x"; the folder
            // itself does not count as inside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A failure to resolve a canonical path is treated as outside.
            return false;
        }
    }

    public static void saveLocalCourseData(String loginFans, EachDBManager eachDBManager, String userDataPathCourse, IatApplication iatApplication) {
        // loginFans is the local source folder holding Subject.json and one subfolder per course.
        String subjectStr = loginFans + "/Subject.json";
        try {
            if (new File(subjectStr).exists()) {
                JSONArray subjectArray = new JSONArray(Utils.readFile(subjectStr));
                for (int j = 0; j < subjectArray.length(); j++) {
                    JSONObject subjectJson = subjectArray.optJSONObject(j);
                    long lastTime = subjectJson.optLong("lastTime");  //课程的最后活跃时间
                    Course course = new Course(subjectJson, lastTime);
                    course.save(eachDBManager);
                    String userDataPathLesson = userDataPathCourse + "/" + course.getCourseId();
                    Utils.makeDir(userDataPathLesson);//创建课时文件夹
                    // The local course folder is named subject_clazz_teacher, e.g. loginFans +
                    // "/Math_C1_T".
                    String localCourse = loginFans + "/" + subjectJson.optString("subject") + "_" + subjectJson.optString("clazz") + "_" + subjectJson.optString("teacher");
                    saveLocalLessonData(userDataPathLesson, eachDBManager, localCourse, course.getCourseId(), iatApplication);
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining subjects, and only its message is printed.
            System.out.println(e.getMessage());
        }
    }

    public static void saveLocalLessonData(String userDataPathLesson, EachDBManager eachDBManager, String localCourse, String courseId, IatApplication iatApplication) {
        try {
            String lessonStr = localCourse + "/Lessons.json";
            if (new File(lessonStr).exists()) {
                JSONArray lessonArray = new JSONArray(Utils.readFile(lessonStr));
                for (int j = 0; j < lessonArray.length(); j++) {
                    JSONObject lessonJson = lessonArray.optJSONObject(j);
                    Lesson lesson = new Lesson(lessonJson, courseId);  //保存课时
                    // Each lesson is saved before its folder is made and its acts are imported, so
                    // acts follow the lesson in the database.
                    lesson.save(eachDBManager, 0, 0);
                    //lesson目录下建立acts文件夹
                    String userDataPathLesson1 = userDataPathLesson + "/" + lesson.getLessonId();
                    Utils.makeDir(userDataPathLesson1);//创建课时文件夹
                    // For num 3 this is localCourse + "/3"; optInt gives 0 when num is absent.
                    String localLesson = localCourse + "/" + lessonJson.optInt("num");
                    saveLocalActData(userDataPathLesson1, eachDBManager, localLesson, lesson.getLessonId(), iatApplication);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveLocalStudentData(ComDBManager comDBManager, EachDBManager eachDBManager, JSONObject jsonObject) {
        // The student goes into the per-user database, then its id goes into the common "user"
        // table marked as the last login.
        Student student = new Student(jsonObject);
        student.save(eachDBManager);
        ContentValues userValues = new ContentValues();
        userValues.put("student_id", jsonObject.optString("id")); //学生的ID
        userValues.put("isLastLogin", "1"); //上次登录用户通过此项fastLogin判断
        comDBManager.rawOnlyInsert("user", userValues);
    }

    public static void setImgHight(ImageView courseBanner, IatApplication iatApplication, String bitmaPath) {
        ViewGroup.LayoutParams lp = courseBanner.getLayoutParams();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the dimensions are read and no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmaPath, options);
        int actualWidth = options.outWidth;
        int actualHight = options.outHeight;
        long result = 0;
        if (actualWidth != 0) {
            // The height keeps the image's aspect ratio at the configured width: width 1080 and an
            // 800x400 image give 1080*400/800 = 540.
            result = iatApplication.getImgWidth() * actualHight / actualWidth;
        }
        // The result is capped at the configured maximum height, and a zero width (unreadable
        // file) uses that maximum directly.
        if (result > iatApplication.getImgHight() || actualWidth == 0) {
            result = iatApplication.getImgHight();
        }
        lp.height = (int) result;//圖片高度
        courseBanner.setLayoutParams(lp);
    }

    /**
     * Sunday comes first, at index 0.
     */
    public static String[] weekdays = new String[]{"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * 更新本地同步时间
     */
    public static void updateTime(IatApplication iatApplication, int data_id, String term_id, long new_last_sync_time) {
        ContentValues syncValues = new ContentValues();
        syncValues.put("data_id", data_id);
        syncValues.put("term_id", term_id);
        syncValues.put("last_sync_time", new_last_sync_time);
        // The row is written against the data_id and term_id pair given in the where clause.
        iatApplication.getEachDBManager().rawInsert("synctime", syncValues, "data_id = ? and term_id = ?", new String[]{data_id + "", term_id});

        SyncTime syncTime = new SyncTime();
        syncTime.setDataId(data_id);
        syncTime.setLastSyncTime(new_last_sync_time);
        syncTime.setTermId(term_id);

        // contains and remove use SyncTime's equals to find an existing entry before the new one
        // is appended.
        if (iatApplication.getSyncTimes().contains(syncTime)) {
            iatApplication.getSyncTimes().remove(syncTime);
        }
        iatApplication.getSyncTimes().add(syncTime);

        //更新本地时间差值
        ContentValues contentValues = new ContentValues();
        // This is the given sync time minus the local clock; a time 5000 ms ahead of now gives
        // 5000.
        long time_out = new_last_sync_time - System.currentTimeMillis();//计算误差
        contentValues.put("time_out", time_out);
        // A null where clause applies the value to every sysconfig row; the in-memory config is
        // then set to match.
        iatApplication.getEachDBManager().updateTable("sysconfig", contentValues, null, null);
        iatApplication.getSysConfig().setTimeOut(time_out);
    }

    public static void writeFile(String s, String string) {
        try {
            File file = new File(s);
            // This only makes sure the file exists; FileOutputStream then truncates and overwrites
            // it.
            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(s);
            try {
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                osw.write(string);
                osw.flush();
                // Closing the writer also closes fos; the finally block still closes fos if the
                // write throws.
                osw.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
