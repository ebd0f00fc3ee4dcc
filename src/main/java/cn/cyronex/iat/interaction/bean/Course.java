/*
 * Holds one course of a term, built from a database row, from server JSON, from a history JSON
 * entry or from explicit values, and keeps it in step with the "course" and "lesson" tables
 * through the EachDBManager passed into each call. Lessons are loaded lazily by the first call to
 * getLesson, getLessons or getFlag and then kept in memory, so later calls share that one list.
 * Those lesson methods and addLesson synchronize on the instance, and setFlag runs getFlag on a
 * new thread before writing the result back. The icon, read-state and secret setters write the
 * table and the fields, and update rewrites a row from fresh JSON.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.utils.EachDBManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Course {
    /**
     * Null until first loaded from the "lesson" table; addLesson needs it loaded first.
     */
    private List<Lesson> lessons;
    private String termId;
    private String courseId;
    private String courseName;
    private String teacherId;
    private String teacherName;
    private String shortName;
    private int score;
    private int gotScore;
    private int credit;
    /**
     * getFlag sets this to 1 only when no lesson has readed 0, and to 0 otherwise.
     */
    private int readed;
    private String clazz;
    private int iconIdx;
    private int secretType;
    private int secretBefore;
    private int secretLast;
    private long lastUpdateTime;
    /**
     * Turns lessonTime strings into epoch milliseconds in the JSON constructor and in update.
     */
    private SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads each column by name from the cursor's current row; the caller positions the cursor and
     * closes it.
     */
    public Course(Cursor cursor) {
        this.termId = cursor.getString(cursor.getColumnIndex("term_id"));
        this.courseId = cursor.getString(cursor.getColumnIndex("course_id"));
        this.courseName = cursor.getString(cursor.getColumnIndex("course_name"));
        this.shortName = cursor.getString(cursor.getColumnIndex("shortName"));
        this.teacherId = cursor.getString(cursor.getColumnIndex("teacher_id"));
        this.teacherName = cursor.getString(cursor.getColumnIndex("teacher_name"));
        this.credit = cursor.getInt(cursor.getColumnIndex("credit"));
        this.score = cursor.getInt(cursor.getColumnIndex("score"));
        this.gotScore = cursor.getInt(cursor.getColumnIndex("got_score"));
        this.readed = cursor.getInt(cursor.getColumnIndex("readed"));
        this.clazz = cursor.getString(cursor.getColumnIndex("clazz"));
        this.iconIdx = cursor.getInt(cursor.getColumnIndex("iconIdx"));
        this.secretType = cursor.getInt(cursor.getColumnIndex("secret_type"));
        this.secretBefore = cursor.getInt(cursor.getColumnIndex("secret_before"));
        this.secretLast = cursor.getInt(cursor.getColumnIndex("secret_last"));
        this.lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_update_time"));
    }

    /**
     * Accepts either subject or courseName and either teacher or teacherName, trying the first key
     * of each pair; rid becomes the term id when termId is absent. Secret fields, clazz and
     * iconIdx keep their defaults.
     */
    public Course(JSONObject course, int readed, String rid) {
        this.termId = course.has("termId") ? course.optString("termId") : rid;
        this.courseId = course.optString("courseId");
        this.courseName = course.optString(course.has("subject") ? "subject" : "courseName");
        this.teacherId = course.optString("teacherId");
        this.teacherName = course.optString(course.has("teacher") ? "teacher" : "teacherName");
        this.shortName = course.optString("shortName");
        this.credit = course.optInt("credit");
        this.score = course.optInt("score");
        this.gotScore = course.optInt("gotScore");
        this.readed = readed;
        try {
            // An explicit lastUpdateTime wins; otherwise lessonTime is parsed, and if parsing
            // fails the time stays 0.
            this.lastUpdateTime = course.has("lastUpdateTime") ? course.optLong("lastUpdateTime") : ymdhms.parse(course.optString("lessonTime")).getTime();
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a history course whose term id is always "history" and whose time is ct.
     */
    public Course(JSONObject course, long ct) {
        this.termId = "history";
        // The id is the plain concatenation of subject, class and teacher, e.g. "A", "B" and "C"
        // give "ABC", so the same triple always yields the same id.
        this.courseId = course.optString("subject") + course.optString("clazz") + course.optString("teacher");
        this.courseName = course.optString("subject");
        this.teacherName = course.optString("teacher");
        this.clazz = course.optString("clazz");
        this.iconIdx = course.has("iconIdx") ? course.optInt("iconIdx") : 0;
        this.lastUpdateTime = ct;
    }

    public Course(String termId, String courseId, String courseName, String shortName, String teacherId, String teacherName, int score, int gotScore, int credit, int readed, String clazz, int iconIdx, long lastUpdateTime) {
        this.termId = termId;
        this.courseId = courseId;
        this.courseName = courseName;
        this.shortName = shortName;
        this.teacherId = teacherId;
        this.teacherName = teacherName;
        this.score = score;
        this.gotScore = gotScore;
        this.credit = credit;
        this.readed = readed;
        this.clazz = clazz;
        this.iconIdx = iconIdx;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Saves the lesson with both extra arguments 0, then adds it to the in-memory list only when
     * no equal lesson is already there.
     */
    public synchronized void addLesson(Lesson lesson, EachDBManager dbManager) {
        lesson.save(dbManager, 0, 0);
        if (!lessons.contains(lesson)) {
            lessons.add(lesson);
        }
    }

    /**
     * Two courses are equal when course id and term id both match; every other field is ignored.
     */
    public boolean equals(Object object) {
        return courseId.equals(((Course) object).getCourseId()) && termId.equals(((Course) object).getTermId());
    }

    public String getClazz() {
        return clazz;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getCredit() {
        return credit;
    }

    /**
     * Loads lessons through getLessons when needed, which also sorts and renumbers them, then
     * returns 1 only if no lesson has readed 0, so an empty list gives 1. The result is cached in
     * readed but not written to the table here.
     */
    public synchronized int getFlag(EachDBManager dbManager) {
        if (lessons == null) {
            getLessons(dbManager, 1, DataModule.instance.getPeriodStaMap());
        }
        int flag = 1;
        int i = 0;
        while (i < lessons.size()) {
            if (lessons.get(i).getReaded() == 0) {
                flag = 0;
            }
            i++;
        }
        readed = flag;
        return flag;
    }

    public int getGotScore() {
        return gotScore;
    }

    public int getIconIdx() {
        return iconIdx;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Loads lessons on first use ordered by date ascending, then scans them all; if several share
     * lessonId the last one wins, and null comes back when none match.
     */
    public synchronized Lesson getLesson(String lessonId, EachDBManager dbManager) {
        if (lessons == null) {
            lessons = new ArrayList();
            Cursor cursor = dbManager.rawQuery("lesson", null, "course_id = ?", new String[]{courseId}, "date asc", null);
            while (cursor.moveToNext()) {
                lessons.add(new Lesson(cursor));
            }
            cursor.close();
        }
        
        Lesson requested = null;
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).getLessonId().equals(lessonId)) {
                requested = lessons.get(i);
            }
        }
        return requested;
    }

    /**
     * Returns the shared live list after loading it if needed, sorting it and renumbering seqNum
     * so that the earliest lesson is always 1.
     */
    public List<Lesson> getLessons(EachDBManager dbManager, int desc, final Map<Integer, String> staMap) {
        synchronized (this) {
            if (lessons == null) {
                lessons = new ArrayList();
                Cursor cursor = dbManager.rawQuery("lesson", null, "course_id = ?", new String[]{courseId}, "date asc", null);
                while (cursor.moveToNext()) {
                    lessons.add(new Lesson(cursor));
                }
                cursor.close();
            }
            // History lessons carry a full timestamp with seconds in their date; other lessons are
            // timed by date plus the start time staMap gives for their period number.
            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            int i = 0;
            // desc 1 sorts earliest first; any other value sorts latest first.
            if (desc == 1) {
                Collections.sort(lessons, new Comparator<Lesson>() {
                    public int compare(Lesson lesson1, Lesson lesson2) {
                        // Stays -1 when lesson1 is earlier or when a time fails to parse.
                        int ret = -1;
                        if (!termId.equals("history")) {
                            try {
                                // Joins the lesson date, a space and its period's start time such
                                // as "08:00", then parses with minute precision.
                                if (simpleDateFormat.parse(lesson1.getDate() + " " + ((String) staMap.get(lesson1.getStaNum()))).getTime() > simpleDateFormat.parse(lesson2.getDate() + " " + ((String) staMap.get(lesson2.getStaNum()))).getTime()) {
                                    ret = 1;
                                } else if (simpleDateFormat.parse(lesson1.getDate() + " " + ((String) staMap.get(lesson1.getStaNum()))).getTime() == simpleDateFormat.parse(lesson2.getDate() + " " + ((String) staMap.get(lesson2.getStaNum()))).getTime()) {
                                    ret = 0;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (simpleDateFormat2.parse(lesson1.getDate()).getTime() > simpleDateFormat2.parse(lesson2.getDate()).getTime()) {
                                    ret = 1;
                                } else if (simpleDateFormat2.parse(lesson1.getDate()).getTime() == simpleDateFormat2.parse(lesson2.getDate()).getTime()) {
                                    ret = 0;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        return ret;
                    }
                });
                // Earliest-first order gets seqNum 1, 2, 3 from the front.
                while (i < lessons.size()) {
                    lessons.get(i).setSeqNum(i + 1);
                    i++;
                }
            } else {
                // Same comparison with lesson1 and lesson2 swapped, so the latest lesson comes
                // first.
                Collections.sort(lessons, new Comparator<Lesson>() {
                    public int compare(Lesson lesson1, Lesson lesson2) {
                        int ret = -1;
                        if (!termId.equals("history")) {
                            try {
                                if (simpleDateFormat.parse(lesson2.getDate() + " " + ((String) staMap.get(lesson2.getStaNum()))).getTime() > simpleDateFormat.parse(lesson1.getDate() + " " + ((String) staMap.get(lesson1.getStaNum()))).getTime()) {
                                    ret = 1;
                                } else if (simpleDateFormat.parse(lesson2.getDate() + " " + ((String) staMap.get(lesson2.getStaNum()))).getTime() == simpleDateFormat.parse(lesson1.getDate() + " " + ((String) staMap.get(lesson1.getStaNum()))).getTime()) {
                                    ret = 0;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (simpleDateFormat2.parse(lesson2.getDate()).getTime() > simpleDateFormat2.parse(lesson1.getDate()).getTime()) {
                                    ret = 1;
                                } else if (simpleDateFormat2.parse(lesson2.getDate()).getTime() == simpleDateFormat2.parse(lesson1.getDate()).getTime()) {
                                    ret = 0;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        return ret;
                    }
                });
                // With three lessons latest first, seqNum runs 3, 2, 1, so numbering still counts
                // up from the earliest lesson.
                while (i < lessons.size()) {
                    lessons.get(i).setSeqNum(lessons.size() - i);
                    i++;
                }
            }
            return lessons;
        }
    }

    public int getReaded() {
        return readed;
    }

    public int getScore() {
        return score;
    }

    public int getSecretBefore() {
        return secretBefore;
    }

    public int getSecretLast() {
        return secretLast;
    }

    public int getSecretType() {
        return secretType;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTermId() {
        return termId;
    }

    /**
     * Writes every stored column except the secret ones, which only their setters persist; the row
     * is matched by course_id.
     */
    public void save(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("term_id", termId);
        values.put("course_id", courseId);
        values.put("course_name", courseName);
        values.put("shortName", shortName);
        values.put("teacher_id", teacherId);
        values.put("teacher_name", teacherName);
        values.put("score", score);
        values.put("got_score", gotScore);
        values.put("credit", credit);
        values.put("clazz", clazz);
        values.put("iconIdx", iconIdx);
        values.put("readed", readed);
        values.put("last_update_time", lastUpdateTime);
        dbManager.rawInsert("course", values, "course_id = ?", new String[]{courseId});
    }

    /**
     * Returns at once: getFlag, the change to readed and the table write all happen later on the
     * new thread.
     */
    public void setFlag(final EachDBManager dbManager) {
        new Thread(new Runnable() {
            public void run() {
                int flag = getFlag(dbManager);
                ContentValues values = new ContentValues();
                values.put("readed", flag);
                dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
            }
        }).start();
    }

    /**
     * Skips both the field change and the write when the index is unchanged.
     */
    public void setIcon(int iconIdx, EachDBManager dbManager) {
        if (this.iconIdx != iconIdx) {
            this.iconIdx = iconIdx;
            ContentValues values = new ContentValues();
            values.put("iconIdx", iconIdx);
            dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
        }
    }

    /**
     * Marks the course unread with the given time, in the table first and then in the fields.
     */
    public void setReadedAndTime(EachDBManager dbManager, long time) {
        ContentValues values = new ContentValues();
        values.put("readed", 0);
        values.put("last_update_time", time);
        dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
        readed = 0;
        lastUpdateTime = time;
    }

    /**
     * This and the other two secret setters write the table first and then the field, without
     * comparing with the old value.
     */
    public void setSecretBefore(int secretBefore, EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("secret_before", secretBefore);
        dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
        this.secretBefore = secretBefore;
    }

    public void setSecretLast(int secretLast, EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("secret_last", secretLast);
        dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
        this.secretLast = secretLast;
    }

    public void setSecretType(int secretType, EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("secret_type", secretType);
        dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
        this.secretType = secretType;
    }

    /**
     * ct above 0 selects a history-style update of teacher, class and time only; otherwise the
     * term fields are refreshed from JSON with the same key fallbacks as the constructor.
     */
    public void update(JSONObject course, int readed, long ct, EachDBManager dbManager) throws ParseException{
        ContentValues values = new ContentValues();
        if (ct > 0) {
            String clazz = course.optString("clazz");
            this.teacherName = course.optString("teacher");
            this.clazz = clazz;
            this.lastUpdateTime = ct;
            values.put("teacher_name", teacherName);
            values.put("clazz", clazz);
            values.put("last_update_time", ct);
        } else {
            this.courseName = course.optString(course.has("subject") ? "subject" : "courseName");
            this.teacherId = course.optString("teacherId");
            this.teacherName = course.optString(course.has("teacher") ? "teacher" : "teacherName");
            this.shortName = course.optString("shortName");
            this.credit = course.optInt("credit");
            // Score and gotScore are written only when their keys are present, so a reply without
            // them keeps the stored values.
            if (course.has("score")) {
                this.score = course.optInt("score");
                values.put("score", score);
            }
            if (course.has("gotScore")) {
                this.gotScore = course.optInt("gotScore");
                values.put("got_score", gotScore);
            }
            this.readed = readed;
            // Unlike the constructor, a lessonTime that fails to parse throws ParseException out
            // of here, after the earlier fields have changed in memory and before the table is
            // updated.
            if (course.has("lastUpdateTime") || course.has("lessonTime")) {
                lastUpdateTime = course.has("lastUpdateTime") ? course.optLong("lastUpdateTime") : ymdhms.parse(course.optString("lessonTime")).getTime();
                values.put("last_update_time", lastUpdateTime);
            }
            values.put("course_name", courseName);
            values.put("shortName", shortName);
            values.put("teacher_id", teacherId);
            values.put("teacher_name", teacherName);
            values.put("credit", credit);
            values.put("readed", this.readed);
        }
        // Rows are matched by course_id alone, not by term id.
        dbManager.updateTable("course", values, "course_id = ?", new String[]{courseId});
    }
    /**
     * A single static slot shared across the app; this class never assigns it.
     */
    public static Course current;
}
