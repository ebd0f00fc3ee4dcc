/*
 * Keeps a process-wide cache of one student's timetable data (terms, periods, classrooms, courses,
 * teams) in step with two SQLite stores reached through the application object: a shared database
 * and a per-student database. init must run first. It opens the shared database, restores the last
 * login, moves data from an older flat file layout into a per-student directory when needed, and
 * opens the per-student database. Only then does it build the singleton, whose constructor reads
 * from that database. Getters fill caches from the per-student database and sort them. The update
 * methods apply server JSON to database rows and caches, most record a sync time through
 * Utils.updateTime, and screens are refreshed on the UI thread.
 */
package cn.cyronex.iat.bean;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.ClassRoom;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Period;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.interaction.bean.SysConfig;
import cn.cyronex.iat.interaction.bean.Term;
import cn.cyronex.iat.interaction.past.PastFragment;
import cn.cyronex.iat.interaction.present.PresentFragment;
import cn.cyronex.iat.own.MemberFragment;
import cn.cyronex.iat.own.Student;
import cn.cyronex.iat.utils.ComDBHelper;
import cn.cyronex.iat.utils.ComDBManager;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.utils.EachDBHelper;
import cn.cyronex.iat.utils.EachDBManager;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataModule {

    /**
     * Set only by init. If the private constructor throws, init just prints the exception, so this
     * keeps its earlier value, which is null before the first init.
     */
    public static DataModule instance;

    /**
     * Set by init and read by every method, static and instance. Some update methods reach the
     * cache through instance rather than this.
     */
    private static IatApplication iApp;
    /**
     * Root storage directory. Each student's data lives in a subdirectory named by the student id,
     * and the older flat layout sits directly here.
     */
    private static String rootPath;
    private static Context context;

    /**
     * getTerms and setTerm sort this by start date. getCurrTerm searches it only when it is
     * non-empty and otherwise queries the database.
     */
    private List<Term> terms;
    private List<Period> periods;
    /**
     * Holds both the viewed term's courses and every "history" course, which the constructor loads
     * into the same list. addCourse and updateCourse add to it.
     */
    private List<Course> courses;
    private List<ClassRoom> classRooms;

    /**
     * Maps period id to start time. getPeriodStaMap rebuilds it from periods when it is empty, and
     * updatePeriod rebuilds it on every call.
     */
    private Map<Integer, String> periodStaMap;

    /**
     * Maps period id to end time. The same two methods keep it in step with periodStaMap.
     */
    private Map<Integer, String> periodEndMap;

    /**
     * The constructor loads these ordered by last_readed_msg_time, newest first. Teams added later
     * are appended at the end.
     */
    private List<Team> teams;

    /**
     * getTermTeams reuses this one list, clearing and refilling it on each call, so a list
     * returned earlier changes under whoever holds it.
     */
    private List<Team> termTeams;

    /**
     * Maps classroom id to name and is built lazily from classRooms. updateClassroom clears it, so
     * the next getClassRoomMap call rebuilds it.
     */
    private Map<String, String> classRoomMap;

    /**
     * Leaves every cache field null, unlike the private constructor that init uses.
     */
    public DataModule() {
    }

    /**
     * A flag of 1 means a fresh start: the login in the application object and both database
     * managers are dropped, the per-student database is reopened even if one is open, and term ids
     * are reset from the per-student config. initSysDB then reloads the login from the shared user
     * table if a row is marked as the last login. The steps run in this order because the
     * constructor at the end queries the per-student database.
     */
    public static void init(String rootPath, IatApplication iApp, Context context, int flag) {
        DataModule.iApp = iApp;
        DataModule.context = context;
        DataModule.rootPath = rootPath;

        if (flag == 1) {
            DataModule.iApp.setLastStuId("");
            DataModule.iApp.setLastStuPwd("");

            // Only the per-student database is closed. The shared manager reference is just
            // dropped, so initSysDB builds a new one.
            if (DataModule.iApp.getEachDBManager() != null)
                DataModule.iApp.getEachDBManager().closeDatabase();
            DataModule.iApp.setComDBManager(null);
            DataModule.iApp.setEachDBManager(null);
        }
        // isMoved is 0 when sysconfig has no row or opening failed, and then the older layout is
        // checked. If member.json exists its data is migrated; otherwise the flag is written so
        // later starts skip this branch.
        if (initSysDB() == 0) {
            if (new File(DataModule.rootPath + "/member.json").exists()) {
                dataMove();
            } else {
                ContentValues values = new ContentValues();
                values.put("isMoved", 1);
                DataModule.iApp.getComDBManager().rawInsert("sysconfig", values, null, null);
            }
        }
        // Picks the per-student directory only when a last student id is known and its directory
        // exists on disk. dataMove sets that id, so a student just migrated is opened here.
        if (Utils.isNoEmpty(DataModule.iApp.getLastStuId()) && new File(DataModule.rootPath + "/" + DataModule.iApp.getLastStuId()).exists())
            initUserDb(flag);
        else {
            // With no usable student directory, the per-student database lives directly at
            // rootPath. A manager that is already open is kept as it is.
            DataModule.iApp.setUserDataPath(DataModule.rootPath);
            try {
                if (DataModule.iApp.getEachDBManager() == null) {
                    EachDBHelper eachDb = new EachDBHelper(DataModule.context, DataModule.rootPath);
                    eachDb.createDataBase();
                    DataModule.iApp.setEachDBManager(EachDBManager.getInstance(eachDb));
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        try {
            // Built last, after both managers exist. Any exception is printed and swallowed, which
            // leaves instance unchanged.
            instance = new DataModule(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the shared database if needed and copies the last-login id and password, school ip and
     * community flag into the application object. It returns isMoved from the first sysconfig row.
     * On IOException it prints the error and returns 0, which init treats as not yet moved.
     */
    private static int initSysDB() {
        int isMoved = 0;
        try {
            if (iApp.getComDBManager() == null) {
                ComDBHelper comDb = new ComDBHelper(context);
                comDb.createDataBase();
                iApp.setComDBManager(ComDBManager.getInstance(comDb));
            }

            Cursor cursorLast = iApp.getComDBManager().rawQuery("user", new String[]{"student_id", "student_pwd"}, "isLastLogin = ?", new String[]{"1"}, null, null);
            if (cursorLast != null) {
                // Only the first row with isLastLogin = 1 is used. Without such a row, the values
                // already in the application object stay.
                if (cursorLast.moveToNext()) {
                    iApp.setLastStuId(cursorLast.getString(0));
                    iApp.setLastStuPwd(cursorLast.getString(1));
                }
                cursorLast.close();
            }

            Cursor cursor = iApp.getComDBManager().rawQuery("sysconfig", new String[]{"school_ip", "isMoved", "community"}, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Columns are read by their position in the projection: school_ip, isMoved,
                    // community.
                    isMoved = cursor.getInt(1);
                    iApp.setSchoolIp(cursor.getString(0));
                    iApp.setCommunity(cursor.getInt(2));
                }
                cursor.close();
            }

        } catch (IOException io) {
            io.printStackTrace();
        }
        return isMoved;
    }

    /**
     * Sets the user data path to rootPath/lastStuId. It opens that directory's database when none
     * is open or when flag is 1, so a fresh start always switches to the current student's
     * database. An IOException is only printed.
     */
    private static void initUserDb(int flag) {
        try {
            String userDataPath = rootPath + "/" + iApp.getLastStuId();
            iApp.setUserDataPath(userDataPath);
            if (iApp.getEachDBManager() == null || flag == 1) {
                EachDBHelper eachDb = new EachDBHelper(context, userDataPath);
                eachDb.createDataBase();
                iApp.setEachDBManager(EachDBManager.getInstance(eachDb));
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    // Moves legacy data stored directly under rootPath into a per-student directory
    private static void dataMove() {
        String memberPath = rootPath + "/member.json";
        if (new File(memberPath).exists()) {
            try {
                // The "id" field of member.json names the student and the target directory. That
                // directory is deleted and recreated empty, so a partly finished earlier move
                // leaves nothing behind.
                JSONObject uInfo = new JSONObject(Utils.readFile(memberPath));
                final String studentId = uInfo.optString("id");
                String userDataPath = rootPath + "/" + studentId;
                Utils.deleteDir(new File(userDataPath));
                Utils.makeDir(userDataPath);

                Utils.copyFile(rootPath + "/head.jpg", userDataPath + "/head.jpg");
                iApp.setUserDataPath(userDataPath);

                // The per-student database must be open before the two save calls, which write
                // student and course rows into it.
                if (iApp.getEachDBManager() == null) {
                    EachDBHelper eachDBHelper = new EachDBHelper(context, userDataPath);
                    eachDBHelper.createDataBase();
                    iApp.setEachDBManager(EachDBManager.getInstance(eachDBHelper));
                }
                Utils.saveLocalStudentData(iApp.getComDBManager(), iApp.getEachDBManager(), uInfo);
                Utils.saveLocalCourseData(rootPath, iApp.getEachDBManager(), iApp.getUserDataPath(), iApp);
                // isMoved is written before the old files are removed. A failure during cleanup
                // therefore does not repeat the move on the next start. A failure before this
                // point leaves isMoved at 0 and member.json in place, so the move runs again.
                ContentValues values = new ContentValues();
                values.put("isMoved", 1);
                iApp.getComDBManager().rawOnlyInsert("sysconfig", values);
                Utils.deleteDir(new File(memberPath));
                // Each old course directory is named subject_clazz_teacher from one Subject.json
                // entry. For example, subject "Math", clazz "3" and teacher "T" give
                // rootPath/Math_3_T.
                String subjectsPath = rootPath + "/Subject.json";
                if (new File(subjectsPath).exists()) {
                    JSONArray subList = new JSONArray(Utils.readFile(subjectsPath));
                    for (int i = 0; i < subList.length(); i++) {
                        JSONObject cInfo = subList.optJSONObject(i);
                        String courseDir = rootPath + "/" + cInfo.optString("subject") + "_" + cInfo.optString("clazz") + "_" + cInfo.optString("teacher");
                        Utils.deleteDir(new File(courseDir));
                    }
                }
                Utils.deleteDir(new File(subjectsPath));
                Utils.deleteDir(new File(rootPath + "/head.jpg"));
                Utils.deleteDir(new File(rootPath + "/tmp"));
                // Setting the last student id lets init choose this student's directory right
                // after the move.
                iApp.setLastStuId(uInfo.optString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates every cache empty, then reads the per-student sysconfig, sync times, courses, teams
     * and the student row. init catches any exception thrown here.
     */
    private DataModule(int flag) {
        courses = new ArrayList<>();
        periodEndMap = new HashMap<>();
        periodStaMap = new HashMap<>();
        teams = new ArrayList<>();
        termTeams = new ArrayList<>();
        classRoomMap = new HashMap<>();
        periods = new ArrayList<>();
        classRooms = new ArrayList<>();
        terms = new ArrayList<>();

        // On a fresh start the term ids are cleared so the config values replace them. Otherwise
        // values already in the application object win and the config only fills nulls.
        if (flag == 1) {
            iApp.setCurrTermId(null);
            iApp.setTermId(null);
        }
        // Only the first sysconfig row is read.
        Cursor cursorConf = iApp.getEachDBManager().rawQuery("sysconfig", null, null, null, null, null);
        if (cursorConf.moveToNext()) {
            SysConfig conf = new SysConfig(cursorConf);
            iApp.setSysConfig(conf);
            if (flag == 1) {
                iApp.setTermId(conf.getCurrTermId());
                iApp.setCurrTermId(conf.getCurrTermId());
            } else {
                if (iApp.getTermId() == null)
                    iApp.setTermId(conf.getCurrTermId());
                if (iApp.getCurrTermId() == null)
                    iApp.setCurrTermId(conf.getCurrTermId());
            }
        }
        cursorConf.close();

        Cursor cursorTime = iApp.getEachDBManager().rawQuery("synctime", null, null, null, null, null);
        List<SyncTime> syncTimes = new ArrayList<>();
        while (cursorTime.moveToNext()) {
            syncTimes.add(new SyncTime(cursorTime));
        }
        iApp.setSyncTimes(syncTimes);
        cursorTime.close();

        // The viewed term's courses and all teams load only when a viewed term id is known.
        // History courses and the student row load either way.
        if (iApp.getTermId() != null) {
            // Within this query the newest last_update_time comes first. getCourses later re-sorts
            // the whole list.
            Cursor cursor = iApp.getEachDBManager().rawQuery("course", null, "term_id = ?", new String[]{
                    iApp.getTermId()}, "last_update_time desc", null);

            while (cursor.moveToNext()) {
                Course course = new Course(cursor);
                courses.add(course);
            }
            cursor.close();

            Cursor cursorTeam = iApp.getEachDBManager().rawQuery("team", null, null, null, "last_readed_msg_time desc", null);
            while (cursorTeam.moveToNext()) {
                Team team = new Team(cursorTeam);
                teams.add(team);
            }
            cursorTeam.close();
        }
        // "history" is matched as a term id value, so these rows are appended after the viewed
        // term's courses in the same list.
        Cursor cursor = iApp.getEachDBManager().rawQuery("course", null, "term_id = ?", new String[]{
                "history"}, "last_update_time desc", null);
        while (cursor.moveToNext()) {
            Course course = new Course(cursor);
            courses.add(course);
        }
        cursor.close();
        // Only the first student row is used. If there is none, the application keeps its previous
        // student.
        cursor = iApp.getEachDBManager().rawQuery("student", null, null, null, null, null);
        if (cursor.moveToNext()) {
            Student student = new Student(cursor);
            iApp.setStudent(student);
        }
        cursor.close();
    }

    /**
     * Calls save on every call. The cache gets the course only if no equal course is present by
     * Course.equals, so adding it again updates the row without a duplicate entry.
     */
    public void addCourse(Course course, EachDBManager eachDBManager) {
        course.save(eachDBManager);

        if (!courses.contains(course))
            courses.add(course);
    }

    /**
     * Scans the whole cache without stopping at a match, so with duplicate ids the last one wins.
     * Returns null when no cached course has the id; the database is not searched.
     */
    public Course getCourse(String id) {

        Course course = null;
        for (int i = 0; i < courses.size(); i++) {
            Course c = courses.get(i);
            if (c.getCourseId().equals(id))
                course = courses.get(i);
        }

        return course;
    }

    /**
     * Returns 0 when the course is not cached.
     */
    public int getCourseIcon(String courseId) {
        Course course = getCourse(courseId);
        return course == null ? 0 : course.getIconIdx();
    }

    /**
     * When the viewed term is the current term, returns the cache itself, which also holds history
     * courses and is the same list getCourses sorts. Otherwise returns new Course objects read for
     * the current term only, or an empty list when no current term id is set.
     */
    public List<Course> getAllCourses(EachDBManager eachDBManager) {
        if (Utils.isNoEmpty(iApp.getTermId()) && Utils.isNoEmpty(iApp.getCurrTermId()) && iApp.getTermId().equals(iApp.getCurrTermId())) {
            return courses;
        } else {
            List<Course> allCourses = new ArrayList<>();
            if (Utils.isNoEmpty(iApp.getCurrTermId())) {
                Cursor cursor = eachDBManager.rawQuery("course", null, "term_id = ?", new String[]{
                        iApp.getCurrTermId()}, null, null);

                while (cursor.moveToNext()) {
                    Course course = new Course(cursor);
                    allCourses.add(course);
                }
                cursor.close();
            }
            return allCourses;
        }
    }

    /**
     * Loads from the database only when the cache is empty, so an empty classroom table is queried
     * again on every call.
     */
    public List<ClassRoom> getClassRooms() {
        if (classRooms == null || classRooms.size() <= 0) {
            classRooms = new ArrayList<>();
            Cursor result = iApp.getEachDBManager().rawQuery("classroom", null, null, null, null, null);
            while (result.moveToNext()) {
                classRooms.add(new ClassRoom(result));
            }
            result.close();
        }
        return classRooms;
    }

    /**
     * Built once from the classroom list, which is loaded first if empty. When classroom ids
     * repeat, the last name wins.
     */
    public Map<String, String> getClassRoomMap() {

        if (classRoomMap == null || classRoomMap.size() <= 0) {
            classRoomMap = new HashMap<>();
            if (classRooms == null || classRooms.size() <= 0)
                getClassRooms();

            for (int i = 0; i < classRooms.size(); i++) {
                classRoomMap.put(classRooms.get(i).getClassRoomId(), classRooms.get(i).getClassRoomName());
            }
        }

        return classRoomMap;
    }

    /**
     * Queries fresh rows on every call, for the current term rather than the viewed one. Returns
     * an empty list when no current term id is set.
     */
    public List<Lesson> getAllLessons(EachDBManager eachDBManager) {
        List<Lesson> allLessons = new ArrayList<>();

        if (Utils.isNoEmpty(iApp.getCurrTermId())) {
            Cursor lCursor = eachDBManager.rawQuery("lesson", null, "term_id = ?", new String[]{
                    iApp.getCurrTermId()}, null, null);
            while (lCursor.moveToNext()) {
                Lesson lesson = new Lesson(lCursor);
                allLessons.add(lesson);
            }
            lCursor.close();
        }
        return allLessons;
    }

    /**
     * Sorts the cached list in place, so every holder of the list sees the new order.
     * Collections.sort is stable. The first pass moves "history" courses after all others. The
     * second keeps "history" courses last, groups other terms by term id, and orders courses of
     * the same term newest lastUpdateTime first.
     */
    public List<Course> getCourses() {
        Collections.sort(courses, new Comparator<Course>() {
            @Override
            public int compare(Course lhs, Course rhs) {
                if (!lhs.getTermId().equals(rhs.getTermId()))
                    if (lhs.getTermId().equals("history"))
                        return 1;
                    else if (rhs.getTermId().equals("history"))
                        return -1;
                    else
                        return 0;
                else
                    return 0;
            }
        });
        // Example: courses A (term T2, time 5), B (history, 9), C (T1, 3) and D (T1, 7) end up as
        // D, C, A, B, because T1 sorts before T2 by string order.
        Collections.sort(courses, new Comparator<Course>() {
            @Override
            public int compare(Course lhs, Course rhs) {
                if (lhs.getTermId().equals(rhs.getTermId()))
                    if (rhs.getLastUpdateTime() > lhs.getLastUpdateTime())
                        return 1;
                    else if (rhs.getLastUpdateTime() < lhs.getLastUpdateTime())
                        return -1;
                    else
                        return 0;
                else if (lhs.getTermId().equals("history"))
                    return 1;
                else if (rhs.getTermId().equals("history"))
                    return -1;
                else
                    return lhs.getTermId().compareTo(rhs.getTermId());
            }
        });

        return courses;
    }

    /**
     * With terms cached, returns the cached term whose id equals the current term id, or null.
     * Otherwise reads that single row without filling the cache.
     */
    public Term getCurrTerm(EachDBManager eachDBManager) {
        Term rTerm = null;

        if (terms.size() > 0) {
            for (int i = 0; i < terms.size(); i++) {
                if (terms.get(i).getTermId().equals(iApp.getCurrTermId())) {
                    rTerm = terms.get(i);
                    break;
                }
            }
        } else {
            Cursor cursor = eachDBManager.rawQuery("term", null, "term_id = ?", new String[]{iApp.getCurrTermId()}, null, null);

            if (cursor.moveToNext()) {
                Term term = new Term(cursor);
                rTerm = term;
            }
            cursor.close();
        }
        return rTerm;
    }

    /**
     * Re-sorts by ascending period id on every call, including when the list came from the cache.
     */
    public List<Period> getPeriods() {

        if (periods == null || periods.size() <= 0) {
            periods = new ArrayList<>();
            Cursor result = iApp.getEachDBManager().rawQuery("period", null, null, null, null, null);
            while (result.moveToNext()) {
                periods.add(new Period(result));
            }
            result.close();
        }
        Collections.sort(periods, new Comparator<Period>() {
            @Override
            public int compare(Period lhs, Period rhs) {
                if (lhs.getPeriodId() > rhs.getPeriodId())
                    return 1;
                if (lhs.getPeriodId() == rhs.getPeriodId())
                    return 0;
                else
                    return -1;
            }
        });
        return periods;
    }

    /**
     * Built once from the sorted periods. updatePeriod rebuilds it directly instead.
     */
    public Map<Integer, String> getPeriodStaMap() {
        if (periodStaMap == null || periodStaMap.size() <= 0) {
            periodStaMap = new HashMap<>();
            if (periods == null || periods.size() <= 0)
                getPeriods();
            for (int i = 0; i < periods.size(); i++) {
                periodStaMap.put(periods.get(i).getPeriodId(), periods.get(i).getStartTime());
            }
        }
        return periodStaMap;
    }

    public Map<Integer, String> getPeriodEndMap() {
        if (periodEndMap == null || periodEndMap.size() <= 0) {
            periodEndMap = new HashMap<>();
            if (periods == null || periods.size() <= 0)
                getPeriods();
            for (int i = 0; i < periods.size(); i++) {
                periodEndMap.put(periods.get(i).getPeriodId(), periods.get(i).getEndTime());
            }
        }
        return periodEndMap;
    }

    /**
     * Appends without a duplicate check. updateTeam(String, Activity) tests contains before
     * calling this.
     */
    public void addTeam(Team team) {
        teams.add(team);
    }

    /**
     * Uses the same last-match scan as getCourse and returns null when no team has the id.
     */
    public Team getTeam(String teamId) {
        Team team = null;
        for (int i = 0; i < teams.size(); i++) {
            Team t = teams.get(i);
            if (t.getTeamId().equals(teamId))
                team = teams.get(i);
        }
        return team;
    }

    /**
     * Loads only when teams is null. After the private constructor it never is, so this returns
     * the in-memory list even when it is empty.
     */
    public List<Team> getTeams() {
        if (teams == null) {
            teams = new ArrayList<>();
            Cursor result = iApp.getEachDBManager().rawQuery("team", null, null, null, null, null);
            while (result.moveToNext()) {
                Team t = new Team(result);
                teams.add(t);
            }
            result.close();
        }
        return teams;
    }

    /**
     * Like getPeriods, it loads only when the list is empty and sorts by ascending termStaDate on
     * every call.
     */
    public List<Term> getTerms() {
        if (terms == null || terms.size() <= 0) {
            terms = new ArrayList<>();
            Cursor result = iApp.getEachDBManager().rawQuery("term", null, null, null, null, null);
            while (result.moveToNext()) {
                Term term = new Term(result);
                terms.add(term);
            }
            result.close();
        }
        Collections.sort(terms, new Comparator<Term>() {
            @Override
            public int compare(Term lhs, Term rhs) {
                if (lhs.getTermStaDate() > rhs.getTermStaDate())
                    return 1;
                if (lhs.getTermStaDate() == rhs.getTermStaDate())
                    return 0;
                else
                    return -1;
            }
        });
        return terms;
    }

    /**
     * Returns the teams of termId, plus the first team whose term id is "CLAZZ" only when termId
     * is the current term. Example: termId T1, current term T1, teams (T1, CLAZZ, T2, CLAZZ) gives
     * the T1 team and the first CLAZZ team. A null termId gives an empty list.
     */
    public List<Team> getTermTeams(String termId) {

        if (termTeams == null)
            termTeams = new ArrayList<>();
        else
            termTeams.clear();

        if (termId != null) {
            for (int i = 0; i < teams.size(); i++) {
                Team t = teams.get(i);
                if (t.getTermId().equals(termId)) {
                    termTeams.add(t);
                }
            }
        }
        if (termId != null && iApp.getCurrTermId() != null && termId.equals(iApp.getCurrTermId())) {
            for (int i = 0; i < teams.size(); i++) {
                Team t = teams.get(i);
                if (t.getTermId().equals("CLAZZ")) {
                    termTeams.add(t);
                    break;
                }
            }
        }
        return termTeams;
    }

    /**
     * Updates only the first cached team with the same id. Before the update it deletes the head
     * image stored at userDataPath/teamId/headUrl.jpg under the old headUrl. A team that is not
     * cached is left alone.
     */
    public void updateTeam(EachDBManager eachDB, Team team) {

        for (int i = 0; i < teams.size(); i++) {
            Team t = teams.get(i);
            if (t.getTeamId().equals(team.getTeamId())) {
                File headFile = new File(iApp.getUserDataPath() + "/" + teams.get(i).getTeamId() + "/" + teams.get(i).getHeadUrl() + ".jpg");
                if (headFile.exists()) {
                    headFile.delete();
                }
                teams.get(i).update(eachDB, team);
                break;
            }
        }
    }

    /**
     * Example: with terms spanning [1, 10] and [11, 20] and the clock at 15, the second term is
     * current. At 25 no term covers the time, so the term with the latest start is taken.
     * updateTerm calls this only after filling terms.
     */
    public void setTerm() {
        Collections.sort(terms, new Comparator<Term>() {
            @Override
            public int compare(Term lhs, Term rhs) {
                if (lhs.getTermStaDate() > rhs.getTermStaDate())
                    return 1;
                if (lhs.getTermStaDate() == rhs.getTermStaDate())
                    return 0;
                else
                    return -1;
            }
        });
        long currTime = System.currentTimeMillis();
        Term currTerm = null;
        for (int i = 0; i < terms.size(); i++) {
            // Both bounds are inclusive, so a time equal to a term's start or end date selects
            // that term.
            if (currTime >= terms.get(i).getTermStaDate() && currTime <= terms.get(i).getTermEndDate()) {
                currTerm = terms.get(i);
                break;
            }
        }
        // No term covers the current time: fall back to the latest one
        if (currTerm == null)
            currTerm = terms.get(terms.size() - 1);

        // The update has no where clause, so curr_term_id is written to every per-student
        // sysconfig row. The viewed term follows only when it was empty.
        if (currTerm != null) {
            ContentValues values = new ContentValues();
            values.put("curr_term_id", currTerm.getTermId());
            iApp.getEachDBManager().updateTable("sysconfig", values, null, null);
            if (!Utils.isNoEmpty(iApp.getTermId()))
                iApp.setTermId(currTerm.getTermId());
            iApp.setCurrTermId(currTerm.getTermId());
        }
    }

    /**
     * Writes community = 1 to the shared sysconfig and mirrors it in the application object.
     * Nothing here sets it back.
     */
    public void setCommunity(ComDBManager comDBManager) {
        ContentValues values = new ContentValues();
        values.put("community", 1);
        comDBManager.updateTable("sysconfig", values, null, null);
        iApp.setCommunity(1);
    }

    /**
     * Parses the student JSON, then saves and caches it. Community is switched on when the
     * response has a true community field and it is not already 1. The member screen refresh goes
     * through runOnUiThread, so it runs on the main thread whichever thread calls this.
     */
    public void updateStudent(String response, Activity activity) throws JSONException {
        JSONObject student = new JSONObject(response);

        Student s = new Student(student);
        s.save(iApp.getEachDBManager());
        iApp.setStudent(s);

        if (student.has("community") && student.optBoolean("community") && iApp.getCommunity() != 1) {
            instance.setCommunity(iApp.getComDBManager());
        }
        if (MemberFragment.current != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MemberFragment.current.initData();
                }
            });
    }

    /**
     * An empty terms array leaves the table and cache as they are. A non-empty one replaces both
     * completely, and then setTerm picks the current term. The sync time is recorded either way.
     */
    public void updateTerm(String response, Activity activity) throws JSONException {
        JSONObject allTerm = new JSONObject(response);
        if (allTerm.optJSONArray("terms").length() > 0) {
            if (terms != null) {
                terms.clear();
            } else
                terms = new ArrayList<>();

            // The table is emptied before the new rows are saved, so afterwards it holds exactly
            // the response's terms.
            iApp.getEachDBManager().deleteTable("term", null, null);
            JSONArray currTerm = allTerm.optJSONArray("terms");
            for (int i = 0; i < currTerm.length(); i++) {
                JSONObject currObject = currTerm.optJSONObject(i);
                Term term = new Term(currObject);
                term.save(iApp.getEachDBManager());
                terms.add(term);
            }
            setTerm();
            if (PresentFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PresentFragment.current.refresh();
                    }
                });
            if (GroupFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GroupFragment.current.refresh();
                    }
                });
        }
        Utils.updateTime(iApp, 5, "common", allTerm.optLong("last_sync_time"));
    }

    /**
     * Replaces periods only when the response has some. Either way it re-sorts the list, rebuilds
     * both time maps from it and records the sync time.
     */
    public void updatePeriod(String response, Activity activity) throws JSONException {
        JSONObject allPeriod = new JSONObject(response);
        if (allPeriod.optJSONArray("periods").length() > 0) {
            if (periods != null) {
                periods.clear();
            } else
                periods = new ArrayList<>();


            iApp.getEachDBManager().deleteTable("period", null, null);
            JSONArray currPeriod = allPeriod.optJSONArray("periods");
            for (int i = 0; i < currPeriod.length(); i++) {
                JSONObject eachPeriod = currPeriod.optJSONObject(i);
                Period p = new Period(eachPeriod);
                p.save(iApp.getEachDBManager());
                periods.add(p);
            }
            if (PresentFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PresentFragment.current.refresh();
                    }
                });
        }
        Collections.sort(periods, new Comparator<Period>() {
            @Override
            public int compare(Period lhs, Period rhs) {
                if (lhs.getPeriodId() > rhs.getPeriodId())
                    return 1;
                if (lhs.getPeriodId() == rhs.getPeriodId())
                    return 0;
                else
                    return -1;
            }
        });
        if (periodEndMap != null)
            periodEndMap.clear();
        else
            periodEndMap = new HashMap<>();
        if (periodStaMap != null)
            periodStaMap.clear();
        else
            periodStaMap = new HashMap<>();

        // Both maps are filled in one pass, so they hold the same period ids.
        for (int i = 0; i < periods.size(); i++) {
            periodStaMap.put(periods.get(i).getPeriodId(), periods.get(i).getStartTime());
            periodEndMap.put(periods.get(i).getPeriodId(), periods.get(i).getEndTime());
        }
        Utils.updateTime(iApp, 3, "common", allPeriod.optLong("last_sync_time"));
    }

    /**
     * Clears both classroom caches before reading the response. With an empty classrooms array the
     * table stays but the caches are empty, so the next getClassRooms or getClassRoomMap call
     * reloads them from the table.
     */
    public void updateClassroom(String response, Activity activity) throws JSONException {
        JSONObject classinfo = new JSONObject(response);
        if (classRooms != null) {
            classRooms.clear();
        } else
            classRooms = new ArrayList<>();
        if (classRoomMap != null)
            classRoomMap.clear();

        if (classinfo.optJSONArray("classrooms").length() > 0) {
            iApp.getEachDBManager().deleteTable("classroom", null, null);
            JSONArray classlist = classinfo.optJSONArray("classrooms");
            for (int i = 0; i < classlist.length(); i++) {
                JSONObject classobject = classlist.optJSONObject(i);
                ClassRoom classroom = new ClassRoom(classobject);
                classroom.save(iApp.getEachDBManager());
                classRooms.add(classroom);
            }
            if (PresentFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PresentFragment.current.refresh();
                    }
                });
        }
        Utils.updateTime(iApp, 1, "common", classinfo.optLong("last_sync_time"));
    }

    /**
     * Course ids not yet cached become new courses tagged with the viewed term id; known ones are
     * updated. The secret fields are written only when the JSON has them.
     */
    public void updateCourse(String response, Activity activity) throws ParseException, JSONException {
        JSONObject courseObject = new JSONObject(response);
        JSONArray courseList = courseObject.optJSONArray("courses");
        for (int i = 0; courseList.length() > 0 && i < courseList.length(); i++) {
            JSONObject eachCourse = courseList.optJSONObject(i);
            Course course = getCourse(eachCourse.optString("courseId"));

            if (course == null) {
                Course mCourse = new Course(eachCourse, 1, iApp.getTermId());
                addCourse(mCourse, iApp.getEachDBManager());
                if (eachCourse.has("secretType"))
                    mCourse.setSecretType(eachCourse.optInt("secretType"), iApp.getEachDBManager());
                if (eachCourse.has("secretBefore"))
                    mCourse.setSecretBefore(eachCourse.optInt("secretBefore"), iApp.getEachDBManager());
                if (eachCourse.has("secretLast"))
                    mCourse.setSecretLast(eachCourse.optInt("secretLast"), iApp.getEachDBManager());
            } else {
                course.update(eachCourse, 1, 0L, iApp.getEachDBManager());
                if (eachCourse.has("secretType"))
                    course.setSecretType(eachCourse.optInt("secretType"), iApp.getEachDBManager());
                if (eachCourse.has("secretBefore"))
                    course.setSecretBefore(eachCourse.optInt("secretBefore"), iApp.getEachDBManager());
                if (eachCourse.has("secretLast"))
                    course.setSecretLast(eachCourse.optInt("secretLast"), iApp.getEachDBManager());
            }
        }

        // Entries in updates only move a cached course's lastUpdateTime forward, through
        // setReadedAndTime. An older or equal time, or a course that is not cached, is ignored.
        JSONArray updates = courseObject.optJSONArray("updates");
        for (int i = 0; updates.length() > 0 && i < updates.length(); i++) {
            JSONObject eachCourse = updates.optJSONObject(i);
            Course course = getCourse(eachCourse.optString("courseId"));
            if (course != null) {
                if (course.getLastUpdateTime() < eachCourse.optLong("lastUpdateTime")) {
                    course.setReadedAndTime(iApp.getEachDBManager(), eachCourse.optLong("lastUpdateTime"));
                }
            }
        }

        // The present screen is refreshed only while the viewed term is the current term. The past
        // screen is refreshed whenever it exists.
        if (courseList.length() > 0 || updates.length() > 0) {
            if (iApp.getTermId().equals(iApp.getCurrTermId()) && PresentFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PresentFragment.current.refresh();
                    }
                });
            if (PastFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PastFragment.current.refresh();
                    }
                });

        }
        // The sync time is recorded under the viewed term id.
        Utils.updateTime(iApp, 2, iApp.getTermId(), courseObject.optLong("last_sync_time"));
    }

    /**
     * Each lesson goes to its cached course, added or updated. A lesson whose course is not cached
     * is still saved to the table on its own, with zero times.
     */
    public void updateLesson(String response, Activity activity) throws JSONException {
        JSONObject lessonList = new JSONObject(response);
        JSONArray lArray = lessonList.optJSONArray("lessons");
        for (int i = 0; lArray.length() > 0 && i < lArray.length(); i++) {
            JSONObject lParent = lArray.optJSONObject(i);
            Course course = getCourse(lParent.optString("course_id"));
            if (course != null) {
                Lesson lesson = course.getLesson(lParent.optString("lessonId"), iApp.getEachDBManager());
                if (lesson == null) {
                    Lesson l = new Lesson(lParent, 1, iApp.getTermId());
                    course.addLesson(l, iApp.getEachDBManager());
                } else {
                    lesson.update(iApp.getEachDBManager(), lParent, 1);
                }
            } else {
                Lesson lesson = new Lesson(lParent, 1, iApp.getTermId());
                lesson.save(iApp.getEachDBManager(), 0L, 0L);
            }
        }

        JSONArray lUpdates = lessonList.optJSONArray("updates");
        for (int i = 0; lUpdates.length() > 0 && i < lUpdates.length(); i++) {
            JSONObject lucObject = lUpdates.optJSONObject(i);
            // For a lesson found in the table whose course is cached, lessons that are not
            // deleted are queued once in the application's update list, then marked unread.
            // Other lessons are marked unread by id only.
            Cursor lCursor = iApp.getEachDBManager().rawQuery("lesson", new String[]{"course_id"}, "lesson_id = ?", new String[]{lucObject.optString("lessonId")}, null, null);
            Course course = lCursor.moveToNext() ? getCourse(lCursor.getString(0)) : null;
            if (course != null) {
                Lesson lesson = course.getLesson(lucObject.optString("lessonId"), iApp.getEachDBManager());
                if (lesson.getIsDel() == 0 && !iApp.getUpdates().contains(lesson))
                    iApp.getUpdates().add(lesson);
                lesson.setReaded(iApp.getEachDBManager(), 0);
            } else {
                ContentValues values = new ContentValues();
                values.put("readed", 0);
                iApp.getEachDBManager().updateTable("lesson", values, "lesson_id = ?", new String[]{lucObject.optString("lessonId")});
            }
            lCursor.close();
        }

        // The refresh and the DataChangeEvent go through runOnUiThread only when lessons or
        // updates arrived.
        if (lArray.length() > 0 || lUpdates.length() > 0) {
            if (iApp.getCurrTermId().equals(iApp.getTermId()) && PresentFragment.current != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PresentFragment.current.refresh();
                    }
                });
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new DataChangeEvent(6));
                }
            });
        }

        // When there were updates, the time is kept in the application object instead of going
        // through Utils.updateTime.
        if (lUpdates.length() > 0) {
            iApp.setLessonLastSyncTime(lessonList.optLong("last_sync_time"));
        } else
            Utils.updateTime(iApp, 6, iApp.getTermId(), lessonList.optLong("last_sync_time"));
    }

    /**
     * Every entry in acts is added as a new Act without first looking it up, unlike updateAct.
     * Both lesson sync times take the response's last_sync_time before the answers are applied.
     */
    public void updateLessonAct(String response, Lesson lesson, Activity activity, String userDataPath) throws JSONException {

        JSONObject actObject = new JSONObject(response);
        JSONArray acts = actObject.optJSONArray("acts");
        for (int j = 0; acts.length() > 0 && j < acts.length(); j++) {
            JSONObject aParent = acts.optJSONObject(j);
            Act act = new Act(aParent, lesson.getLessonId(), "new", iApp);
            lesson.addAct(act, iApp.getEachDBManager(), aParent, null);
        }
        lesson.setAbLastSyncTime(iApp.getEachDBManager(), actObject.optLong("last_sync_time"));
        lesson.setCurLastSyncTime(iApp.getEachDBManager(), actObject.optLong("last_sync_time"));
        // An answer for an act not found on the lesson is written straight to the content table,
        // unless its seq_num is -1. For a found act, the answer and score go to its main content
        // when the content id matches, otherwise to each sub-content with that id. setGotScore
        // receives the lesson directory userDataPath/courseId/lessonId.
        JSONArray cArray = actObject.optJSONArray("answers");
        for (int j = 0; j < cArray.length(); j++) {
            JSONObject aParent = cArray.optJSONObject(j);
            Act act = lesson.getAct(iApp.getEachDBManager(), aParent.optString("act_id"));
            if (act == null && aParent.optInt("seq_num") != -1) {
                ContentValues values = new ContentValues();
                values.put("answer_data", aParent.optString("data"));
                iApp.getEachDBManager().updateTable("content", values, "act_id = ? and content_id = ?", new String[]{aParent.optString("act_id"), aParent.optString("content_id")});
            } else if (act != null) {
                if (act.getContent().getContentId().equals(aParent.optString("content_id"))) {
                    act.setAnswer(iApp.getEachDBManager(), aParent.optString("data"));
                    act.setGotScore(iApp.getEachDBManager(), aParent.optInt("gotScore"), aParent.has("marks") ? aParent.optString("marks") : null, aParent.has("notation") ? aParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                } else {
                    List<Content> contents = act.getContent().getContents(iApp.getEachDBManager());
                    for (int m = 0; m < contents.size(); m++) {
                        if (contents.get(m).getContentId().equals(aParent.optString("content_id"))) {
                            contents.get(m).setAnswer(iApp.getEachDBManager(), aParent.optString("data"), act.getActId());
                            contents.get(m).setGotScore(iApp.getEachDBManager(), aParent.optInt("gotScore"), act.getActId(), aParent.has("marks") ? aParent.optString("marks") : null, aParent.has("notation") ? aParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                        }
                    }
                }
            }
        }
        // The event is posted only when acts or answers arrived.
        if (acts.length() > 0 || cArray.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new DataChangeEvent(7));
                }
            });
        }
    }

    /**
     * Existing acts are updated in place through updateCenterAct. An act not found is added unless
     * its seq_num is -1, in which case it is skipped.
     */
    public void updateAct(String response, Lesson lesson, Activity activity, String userDataPath) throws JSONException {
        JSONObject actObject = new JSONObject(response);
        JSONArray acts = actObject.optJSONArray("acts");
        for (int j = 0; acts.length() > 0 && j < acts.length(); j++) {
            JSONObject aParent = acts.optJSONObject(j);
            Act al = lesson.getAct(iApp.getEachDBManager(), aParent.optString("act_id"));
            if (al == null && aParent.optInt("seq_num") != -1) {
                Act act = new Act(aParent, lesson.getLessonId(), "new", iApp);
                lesson.addAct(act, iApp.getEachDBManager(), aParent, null);
            } else if (al != null) {
                al.updateCenterAct(aParent, iApp.getEachDBManager(), userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
            }
        }
        lesson.setAbLastSyncTime(iApp.getEachDBManager(), actObject.optLong("last_sync_time"));
        lesson.setCurLastSyncTime(iApp.getEachDBManager(), actObject.optLong("last_sync_time"));
        // Answers are handled the same way as in updateLessonAct.
        JSONArray cArray = actObject.optJSONArray("answers");
        for (int j = 0; j < cArray.length(); j++) {
            JSONObject aParent = cArray.optJSONObject(j);
            Act act = lesson.getAct(iApp.getEachDBManager(), aParent.optString("act_id"));
            if (act == null && aParent.optInt("seq_num") != -1) {
                ContentValues values = new ContentValues();
                values.put("answer_data", aParent.optString("data"));
                iApp.getEachDBManager().updateTable("content", values, "act_id = ? and content_id = ?", new String[]{aParent.optString("act_id"), aParent.optString("content_id")});
            } else if (act != null) {
                if (act.getContent().getContentId().equals(aParent.optString("content_id"))) {
                    act.setAnswer(iApp.getEachDBManager(), aParent.optString("data"));
                    act.setGotScore(iApp.getEachDBManager(), aParent.optInt("gotScore"), aParent.has("marks") ? aParent.optString("marks") : null, aParent.has("notation") ? aParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                } else {
                    List<Content> contents = act.getContent().getContents(iApp.getEachDBManager());
                    for (int m = 0; m < contents.size(); m++) {
                        if (contents.get(m).getContentId().equals(aParent.optString("content_id"))) {
                            contents.get(m).setAnswer(iApp.getEachDBManager(), aParent.optString("data"), act.getActId());
                            contents.get(m).setGotScore(iApp.getEachDBManager(), aParent.optInt("gotScore"), act.getActId(), aParent.has("marks") ? aParent.optString("marks") : null, aParent.has("notation") ? aParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                        }
                    }
                }
            }
        }
        if (acts.length() > 0 || cArray.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new DataChangeEvent(7));
                }
            });
        }
    }

    /**
     * Applies scores only. With the course cached, the score goes to the act's main content or a
     * matching sub-content, and nothing happens if the lesson or act is missing. With the course
     * not cached, gotScore is written to the content table by act and content id.
     */
    public void updateAnswer(String response, Activity activity, String userDataPath) throws JSONException {
        JSONObject actObject = new JSONObject(response);
        JSONArray uStates = actObject.optJSONArray("answers");
        for (int j = 0; uStates.length() > 0 && j < uStates.length(); j++) {
            JSONObject uParent = uStates.optJSONObject(j);
            Course course = getCourse(uParent.optString("course_id"));
            if (course != null) {
                Lesson lesson = course.getLesson(uParent.optString("lesson_id"), iApp.getEachDBManager());
                if (lesson != null) {
                    Act act = lesson.getAct(iApp.getEachDBManager(), uParent.optString("act_id"));
                    if (act != null) {
                        if (act.getContent().getContentId().equals(uParent.optString("content_id"))) {
                            act.getContent().setGotScore(iApp.getEachDBManager(), uParent.optInt("gotScore"), act.getActId(),uParent.has("marks") ? uParent.optString("marks") : null,uParent.has("notation") ? uParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                        } else {
                            List<Content> contents = act.getContent().getContents(iApp.getEachDBManager());
                            for (int m = 0; m < contents.size(); m++) {
                                if (contents.get(m).getContentId().equals(uParent.optString("content_id"))) {
                                    contents.get(m).setGotScore(iApp.getEachDBManager(), uParent.optInt("gotScore"), act.getActId(),uParent.has("marks") ? uParent.optString("marks") : null,uParent.has("notation") ? uParent.optString("notation") : null, userDataPath + "/" + lesson.getCourseId() + "/" + lesson.getLessonId());
                                }
                            }
                        }
                    }
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("gotScore", uParent.optInt("gotScore"));
                iApp.getEachDBManager().updateTable("content", values, "act_id = ? and content_id = ?", new String[]{uParent.optString("act_id"), uParent.optString("content_id")});
            }
        }
        if (uStates.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new DataChangeEvent(7));
                }
            });
        }
        // The sync time is recorded under the viewed term id.
        Utils.updateTime(iApp, 4, iApp.getTermId(), actObject.optLong("last_sync_time"));
    }

    /**
     * Teams in the response are matched against the cache by Team.equals: matches are updated,
     * others saved and appended. Members then go to their cached team, added or updated when
     * statusId is NORMAL and removed for any other status. Members of teams not in the cache are
     * dropped.
     */
    public void updateTeam(String response, Activity activity) throws JSONException {
        JSONObject teamList = new JSONObject(response);
        if (teamList.has("teams") && teamList.optJSONArray("teams").length() > 0) {


            // This local array hides the teams field, so the cache is reached through instance.
            JSONArray teams = teamList.optJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.optJSONObject(i);
                Team t = new Team(team);
                if (instance.getTeams().contains(t)) {
                    instance.updateTeam(iApp.getEachDBManager(), t);
                } else {
                    t.save(iApp.getEachDBManager());
                    instance.addTeam(t);
                }
            }
        }
        if (teamList.has("members") && teamList.optJSONArray("members").length() > 0) {

            JSONArray members = teamList.optJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject mem = members.optJSONObject(i);
                String status = mem.optString("statusId");
                Member member = new Member(mem);
                Team t = instance.getTeam(member.getTeamId());
                if (t != null)
                    if (status.equals("NORMAL"))
                        t.addUpdateMember(member, iApp.getEachDBManager(), iApp);
                    else
                        t.delMember(member, iApp.getEachDBManager(), iApp);
            }
        }
        // The group screen is refreshed even when the response held no teams or members.
        if (GroupFragment.current != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GroupFragment.current.teamRefresh();
                }
            });
    }
}
