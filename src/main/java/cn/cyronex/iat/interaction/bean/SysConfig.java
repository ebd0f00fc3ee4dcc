/*
 * Holds system settings read from one database row: an auto-login value, the current term id and a
 * timeout, plus a set of refresh intervals that keep their defaults.
 */
package cn.cyronex.iat.interaction.bean;

import android.database.Cursor;

public class SysConfig {
    private String autoLogin;
    private String currTermId;
    private long timeOut;
    /**
     * The refresh intervals are never read from the cursor; each starts at the value set here,
     * 86400000 (24*60*60*1000) for all but lessons, and only answerRefresh can be changed later
     * through a setter.
     */
    private long termRefresh=86400000L;
    private long periodRefresh=86400000L;
    private long classRoomRefresh=86400000L;
    private long courseRefresh=86400000L;
    /**
     * The lesson interval is shorter: 3000000 is 50*60*1000.
     */
    private long lessonRefresh=3000000L;
    private long answerRefresh=86400000L;
    /**
     * Reads the row the cursor is positioned on; the column names differ from the field names.
     */
    public SysConfig(Cursor c){
        autoLogin=c.getString(c.getColumnIndex("autologin"));
        currTermId=c.getString(c.getColumnIndex("curr_term_id"));
        timeOut=c.getLong(c.getColumnIndex("time_out"));
    }

    public long getAnswerRefresh() {
        return answerRefresh;
    }

    public long getClassRoomRefresh() {
        return classRoomRefresh;
    }

    public long getCourseRefresh() {
        return courseRefresh;
    }

    public String getCurrTermId() {
        return currTermId;
    }

    public long getLessonRefresh() {
        return lessonRefresh;
    }

    public long getPeriodRefresh() {
        return periodRefresh;
    }

    public long getTermRefresh() {
        return termRefresh;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public void setAnswerRefresh(long answerRefresh) {
        this.answerRefresh = answerRefresh;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }
}
