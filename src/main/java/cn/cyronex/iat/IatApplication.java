/*
 * Holds the app's process-wide state: the two database managers, login data (school server
 * address, student id and password, session, term ids), sync times, lessons waiting for sync, the
 * sync log and a flag for a lesson in progress. Other classes fill it through the setters and read
 * it through the getters; LoginActivity, for example, sets the school address and last student
 * after a login. The three lists are synchronized wrappers that several threads share. onCreate
 * works out the image size once from the screen.
 */
package cn.cyronex.iat;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.cyronex.iat.bean.LogBean;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.interaction.bean.SysConfig;
import cn.cyronex.iat.own.Student;
import cn.cyronex.iat.utils.ComDBManager;
import cn.cyronex.iat.utils.EachDBManager;

/**
 * 全局状态：数据库、登录信息、同步时间、同步日志
 */
public class IatApplication extends Application {

    private EachDBManager eachDBManager;
    private ComDBManager comDBManager;
    private String userDataPath;
    private String schoolIp;
    /**
     * Starts as an empty string, not null, so it can be read before any login has set it.
     */
    private String lastStuId = "";
    private String lastStuPwd = "";
    private String mSession;
    private String termId;
    private String currTermId;
    private SysConfig sysConfig;
    /**
     * Each single call on a synchronized wrapper is atomic, but iterating needs a lock on the list
     * itself; setSyncTimes replaces this wrapper with whatever list it is given.
     */
    private List<SyncTime> syncTimes = Collections.synchronizedList(new ArrayList<SyncTime>());
    private Student student;
    private int community;
    // 等待同步活动的课堂
    private final List<Lesson> updates = Collections.synchronizedList(new ArrayList<Lesson>());
    private long lessonLastSyncTime;
    /**
     * Holds at most one entry per LogBean that is equal under LogBean.equals, because addLog
     * removes any equal entry before adding.
     */
    private final List<LogBean> logs = Collections.synchronizedList(new ArrayList<LogBean>());
    // 正在上课（课堂互动进行中）
    private volatile boolean bgLesson;
    private int imgWidth;
    private int imgHight;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        imgWidth = dm.widthPixels;
        // Integer math multiplies before dividing; for example, a 1920 px tall screen gives 1920 *
        // 2 / 3 = 1280.
        imgHight = dm.heightPixels * 2 / 3;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public boolean isApkInDebug() {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable setting, which debug builds normally
        // turn on.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // 同一种同步只保留最新一条日志
    public void addLog(LogBean log) {
        // The lock makes remove and add one step, so another thread cannot slip in an equal log
        // between them and leave two. Removing first also moves the newest entry to the end.
        synchronized (logs) {
            logs.remove(log);
            logs.add(log);
        }
    }

    public List<LogBean> getLogs() {
        // Returns the live shared list, not a copy; callers that iterate it must synchronize on
        // it, as LogListActivity does.
        return logs;
    }

    public EachDBManager getEachDBManager() {
        return eachDBManager;
    }

    public void setEachDBManager(EachDBManager eachDBManager) {
        this.eachDBManager = eachDBManager;
    }

    public ComDBManager getComDBManager() {
        return comDBManager;
    }

    public void setComDBManager(ComDBManager comDBManager) {
        this.comDBManager = comDBManager;
    }

    public String getUserDataPath() {
        return userDataPath;
    }

    public void setUserDataPath(String userDataPath) {
        this.userDataPath = userDataPath;
    }

    public String getSchoolIp() {
        return schoolIp;
    }

    public void setSchoolIp(String schoolIp) {
        this.schoolIp = schoolIp;
    }

    public String getLastStuId() {
        return lastStuId;
    }

    public void setLastStuId(String lastStuId) {
        this.lastStuId = lastStuId;
    }

    public String getLastStuPwd() {
        return lastStuPwd;
    }

    public void setLastStuPwd(String lastStuPwd) {
        this.lastStuPwd = lastStuPwd;
    }

    public String getmSession() {
        return mSession;
    }

    public void setmSession(String mSession) {
        this.mSession = mSession;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public String getCurrTermId() {
        return currTermId;
    }

    public void setCurrTermId(String currTermId) {
        this.currTermId = currTermId;
    }

    public SysConfig getSysConfig() {
        return sysConfig;
    }

    public void setSysConfig(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    public List<SyncTime> getSyncTimes() {
        return syncTimes;
    }

    public void setSyncTimes(List<SyncTime> syncTimes) {
        this.syncTimes = syncTimes;
    }

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public int getCommunity() {
        return community;
    }

    public void setCommunity(int community) {
        this.community = community;
    }

    public List<Lesson> getUpdates() {
        // Live shared list of lessons; iterate it only while holding its lock.
        return updates;
    }

    public long getLessonLastSyncTime() {
        return lessonLastSyncTime;
    }

    public void setLessonLastSyncTime(long lessonLastSyncTime) {
        this.lessonLastSyncTime = lessonLastSyncTime;
    }

    public boolean isBgLesson() {
        return bgLesson;
    }

    public void setBgLesson(boolean bgLesson) {
        this.bgLesson = bgLesson;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHight() {
        return imgHight;
    }
}
