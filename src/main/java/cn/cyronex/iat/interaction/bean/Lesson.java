/*
 * Models one lesson of a course: its schedule, score split, read flag and sync times. A lesson is
 * built from a lesson-table row or from server JSON, and is written back to the lesson table
 * through EachDBManager, matched by lessonId. Its acts are read lazily from the act and content
 * tables into one shared list, acts, the first time any of the synchronized getters runs. bActs,
 * cActs, aActs and favoriteActs are filtered from that list and hold the same Act objects. The
 * setters that take a manager update one column of the lesson row together with the field, and the
 * delete methods remove database rows and files before clearing the in-memory lists.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 课次类。保存课次的详细信息
 */
public class Lesson implements Serializable {

    /**
     * termId comes from the JSON when present, otherwise from the caller; lessons built by the
     * history constructor get the fixed value "history".
     */
    private String termId;
    private String courseId;
    private String lessonId;
    private String title;
    /**
     * staNum and endNum hold the period_id_start and period_id_end columns, the first and last
     * period the lesson spans.
     */
    private int staNum;
    private int endNum;
    private String classRoomId;
    /**
     * getWeekday parses date with the pattern yyyy-MM-dd, so the value must begin in that form for
     * a weekday to be found.
     */
    private String date;
    /**
     * readed is set by the constructors, by setReaded, by getFlag and by update, where the isEdit
     * argument itself is stored here.
     */
    private int readed;

    //分数情况
    private int scoreBef;     //课前环节分值
    private int gotScoreBef;  //课前得分
    private int scoreCur;     //课中评价分数
    private int gotScoreCur;  //课中得分
    private int scoreAft;     //课后评价分数
    private int gotScoreAft;  //课后得分

    /**
     * The history constructor takes seqNum from num, the same number it appends to courseId to
     * build lessonId.
     */
    private int seqNum;
    private int isDel;   //表示该课次在课表中是否被删除， 1 : 删除状态
    private long curLastSyncTime; // 保存课中上次同步的时间
    private long abLastSyncTime; // 保存课后上次同步的时间
    /**
     * groupId is written to the database by setGroup and setGroupId, not by save.
     */
    private String groupId;

    /**
     * lastNum is read from last_num with getInt although the field is long; save does not write
     * it, and only setLastNum does.
     */
    private long lastNum;

    //记录当前课次的点赞数量
    private int heartCnt;
    //当前课次的活动
    private List<Act> acts;
    //收藏的活动
    private List<Act> favoriteActs;

    /**
     * bActs, cActs and aActs hold the acts of type "1", "2" and "3". Each one is filled only by
     * its own getter and only grows there; delCurAct clears cActs.
     */
    private List<Act> bActs;
    private List<Act> cActs;
    private List<Act> aActs;

    //课中活动的最大序号
    private int maxActNum;

    //当前课次
    public static Lesson current;

    /**
     * Reads a full lesson row, so every column named below must be in the cursor's projection.
     * acts stays null until one of the getters loads it.
     */
    public Lesson(Cursor cursor) {
        // 初始化当前课次信息
        termId = cursor.getString(cursor.getColumnIndex("term_id"));
        courseId = cursor.getString(cursor.getColumnIndex("course_id"));
        lessonId = cursor.getString(cursor.getColumnIndex("lesson_id"));
        title = cursor.getString(cursor.getColumnIndex("lesson_title"));
        staNum = cursor.getInt(cursor.getColumnIndex("period_id_start"));
        endNum = cursor.getInt(cursor.getColumnIndex("period_id_end"));
        classRoomId = cursor.getString(cursor.getColumnIndex("classroom_id"));
        date = cursor.getString(cursor.getColumnIndex("date"));
        readed = cursor.getInt(cursor.getColumnIndex("readed"));
        scoreBef = cursor.getInt(cursor.getColumnIndex("score_bef"));
        gotScoreBef = cursor.getInt(cursor.getColumnIndex("got_score_bef"));
        scoreCur = cursor.getInt(cursor.getColumnIndex("score_cur"));
        gotScoreCur = cursor.getInt(cursor.getColumnIndex("got_score_cur"));
        scoreAft = cursor.getInt(cursor.getColumnIndex("score_aft"));
        gotScoreAft = cursor.getInt(cursor.getColumnIndex("got_score_aft"));
        seqNum = cursor.getInt(cursor.getColumnIndex("seq_num"));
        isDel = cursor.getInt(cursor.getColumnIndex("isdel"));
        curLastSyncTime = cursor.getLong(cursor.getColumnIndex("cur_last_sync_time"));
        abLastSyncTime = cursor.getLong(cursor.getColumnIndex("ab_last_sync_time"));
        groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        lastNum = cursor.getInt(cursor.getColumnIndex("last_num"));
    }

    /**
     * Builds a lesson from server JSON that may use camelCase or snake_case keys. Each has() check
     * picks whichever key form is present. readed comes from the caller, and absent score keys
     * give 0 through optInt.
     */
    public Lesson(JSONObject o, final int readed, String termId) {
        // A termId inside the JSON takes precedence over the argument.
        this.termId = o.has("termId") ? o.optString("termId") : termId;
        this.courseId = o.optString(o.has("courseId") ? "courseId" : "course_id");
        this.lessonId = o.optString(o.has("lessonId") ? "lessonId" : "lesson_id");
        seqNum = o.optInt("seq_num");
        this.title = o.optString("lessonTitle");
        this.staNum = o.optInt("period_id_start");
        this.endNum = o.optInt("period_id_end");
        this.classRoomId = o.optString(o.has("classroomId") ? "classroomId" : "classroom_id");
        this.date = o.optString(o.has("lessonTime") ? "lessonTime" : "date");
        this.readed = readed;

        scoreBef = o.optInt("score_bef");
        gotScoreBef = o.optInt("got_score_bef");
        scoreCur = o.optInt("score_cur");
        gotScoreCur = o.optInt("got_score_cur");
        scoreAft = o.optInt("score_aft");
        gotScoreAft = o.optInt("got_score_aft");
    }

    /**
     * Builds a history lesson. lessonId is courseId followed by num, so courseId "c2" with num 5
     * gives "c25", and seqNum is 5. Title, periods, classroom and scores keep their defaults.
     */
    public Lesson(JSONObject o, String courseId) {
        this.termId = "history";
        this.courseId = courseId;
        lessonId = courseId + (o.optInt("num"));
        seqNum = o.optInt("num");
        // The date key falls back from lessonTime to time.
        this.date = o.optString(o.has("lessonTime") ? "lessonTime" : "time");
        isDel = 0;
    }

    public String getTermId() {
        return termId;
    }

    public String getClassRoomId() {
        return classRoomId;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public int getStaNum() {
        return staNum;
    }

    public int getEndNum() {
        return endNum;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public int getIsDel() {
        return isDel;
    }

    public long getCurLastSyncTime() {
        return curLastSyncTime;
    }

    public long getAbLastSyncTime() {
        return abLastSyncTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getLastNum() {
        return lastNum;
    }

    /**
     * Sets the field, then writes last_num to the lesson row matched by lessonId.
     */
    public void setLastNum(long lastNum, EachDBManager manager) {
        this.lastNum = lastNum;
        ContentValues values = new ContentValues();
        values.put("last_num", this.lastNum);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
    }

    public int getHeartCnt() {
        return heartCnt;
    }

    public void setHeartCnt(int heartCnt) {
        this.heartCnt = heartCnt;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    /**
     * Requires Persent.current to be set. It builds a plain http base from that object's host and
     * port, joins filename after a slash, and hands the download into file to MyHttpUtils.
     */
    private void downClazzImg(File file, String filename) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("http://");
        urlString.append(Persent.current.getHost());
        urlString.append(":");
        urlString.append(Persent.current.getPort());
        MyHttpUtils.getInstance().downClazzFile(String.format(Locale.getDefault(), "%s/%s", urlString.toString(), filename), file, null, null, null,
                new MyHttpUtils.OnListener() {
                    @Override
                    public void onSuccess(String json) {
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

    /**
     * Saves act with o first. When answer_data_type is "2" and optionIdPath is non-null, it
     * downloads the image named by answer_data into optionIdPath as the act id followed by
     * _reply.jpg. acts must already be loaded by a getter, because the act is appended to it
     * directly.
     */
    public synchronized void addAct(Act act, EachDBManager manager, JSONObject o, String optionIdPath) {
        act.save(o, manager);
        if (optionIdPath != null && o.has("answer_data_type") && o.optString("answer_data_type").equals("2"))
            downClazzImg(new File(optionIdPath + "/" + act.getActId() + "_reply.jpg"), o.optString("answer_data"));
        acts.add(act);
    }

    /**
     * Empties acts and favoriteActs but keeps the lists. Later getters therefore treat them as
     * loaded and do not reread the database. bActs, cActs and aActs are left as they are.
     */
    public synchronized void delAct() {
        if (acts != null) acts.clear();
        if (favoriteActs != null) favoriteActs.clear();
        maxActNum = 0;
    }

    /**
     * Removes every type "2" act from acts, stepping i back after each removal so the element that
     * slides into slot i is also checked. For types "2", "2", "1" the index returns to 0 twice and
     * only the type "1" act remains. cActs is emptied and maxActNum reset, so getMaxActNum
     * recomputes from what is left.
     */
    public synchronized void delCurAct() {
        for (int i = 0; acts != null && i < acts.size(); i++) {
            if (acts.get(i).getActType().equals("2")) {
                acts.remove(i);
                i--;
            }
        }
        if (cActs != null) cActs.clear();
        maxActNum = 0;
    }

    /**
     * For each type "2" act of this lesson, it deletes every content row with its option rows,
     * removes the image file under dir when the content's data type is "2", and then deletes the
     * act row. delCurAct then drops the same acts from memory.
     */
    public void delCurrAct(EachDBManager manager, String dir) {
        Cursor cursor = manager.rawQuery("act", new String[]{"act_id"}, "lesson_id = ? and type = ?", new String[]{lessonId, "2"}, null, null);
        while (cursor.moveToNext()) {
            Cursor cursor1 = manager.rawQuery("content", new String[]{"content_id", "content_data", "content_data_type"}, "act_id = ?", new String[]{cursor.getString(0)}, null, null);
            while (cursor1.moveToNext()) {

                // content_data holds the image's file name relative to dir.
                if (cursor1.getString(2).equals("2")) {
                    File img = new File(dir + "/" + cursor1.getString(1));
                    if (img.exists()) img.delete();
                }
                // Option rows are removed before the content row they belong to; both are matched
                // on content_id and act_id.
                manager.deleteTable("option", "content_id = ? and act_id = ?", new String[]{cursor1.getString(0), cursor.getString(0)});
                manager.deleteTable("content", "content_id = ? and act_id = ?", new String[]{cursor1.getString(0), cursor.getString(0)});
            }
            cursor1.close();
            manager.deleteTable("act", "act_id = ? and type = ?", new String[]{cursor.getString(0), "2"});
        }
        cursor.close();
        delCurAct();
    }

    /**
     * Deletes every act of this lesson, whatever its type, together with its content and option
     * rows. It then removes the whole directory at path and clears the lists with delAct.
     */
    public void delete(EachDBManager manager, String path) {
        Cursor cursor = manager.rawQuery("act", new String[]{"act_id"}, "lesson_id = ?", new String[]{lessonId}, null, null);
        while (cursor.moveToNext()) {
            Cursor cursor1 = manager.rawQuery("content", new String[]{"content_id"}, "act_id = ?", new String[]{cursor.getString(0)}, null, null);
            while (cursor1.moveToNext()) {
                manager.deleteTable("option", "content_id = ? and act_id = ?", new String[]{cursor1.getString(0), cursor.getString(0)});
                manager.deleteTable("content", "content_id = ? and act_id = ?", new String[]{cursor1.getString(0), cursor.getString(0)});
            }
            cursor1.close();
            manager.deleteTable("act", "act_id = ?", new String[]{cursor.getString(0)});
        }
        cursor.close();
        Utils.deleteDir(new File(path));
        delAct();
    }

    @Override
    public boolean equals(Object o) {
        // Compares lessonId only.
        if (lessonId.equals(((Lesson) o).getLessonId())) return true;
        return false;
    }

    /**
     * acts is loaded from the database once, on the first call to any getter. Each act gets only
     * the first content row whose p_id is "-1". Rows written to the database later are not picked
     * up while acts is non-null. The getters that load it hold the lesson's lock, so a thread never
     * reads it half-filled while another loads it (the course screen's pie and its worker).
     */
    public synchronized List<Act> getActs(EachDBManager manager) {
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        // Sorts acts in place by seqNum, highest first. The comparator returns 1 when t1 has the
        // larger number, so 1, 3, 2 becomes 3, 2, 1. Because acts itself is reordered, every other
        // reader of acts sees this order. Collections.sort is stable, so equal numbers keep their
        // relative order.
        Collections.sort(acts, new Comparator<Act>() {
            @Override
            public int compare(Act act, Act t1) {
                if (t1.getSeqNum() > act.getSeqNum()) {
                    return 1;
                } else if (t1.getSeqNum() == act.getSeqNum()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return acts;
    }

    /**
     * Adds each type "1" act that bActs does not already contain, judged by Act's equals, then
     * sorts bActs highest seqNum first. Nothing is removed here, so entries stay even after delAct
     * empties acts.
     */
    public synchronized List<Act> getBActs(EachDBManager manager) {
        if (bActs == null) bActs = new ArrayList<>();
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getActType().equals("1") && !bActs.contains(acts.get(i))) {
                bActs.add(acts.get(i));
            }
        }
        Collections.sort(bActs, new Comparator<Act>() {
            @Override
            public int compare(Act act, Act t1) {
                if (t1.getSeqNum() > act.getSeqNum()) {
                    return 1;
                } else if (t1.getSeqNum() == act.getSeqNum()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return bActs;
    }

    /**
     * Collects type "2" acts the same way getBActs collects type "1", filtered by curLessonActSeq.
     * Entries added by an earlier call stay, so a later call with a smaller curLessonActSeq does
     * not remove them.
     */
    public synchronized List<Act> getCActs(EachDBManager manager, int curLessonActSeq) {
        if (cActs == null) cActs = new ArrayList<>();
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        for (int i = 0; i < acts.size(); i++) {

            // Example: with curLessonActSeq 4, type "2" acts numbered 2, 5 and -1 add only the act
            // numbered 2; with -1, all three are added.
            if (acts.get(i).getActType().equals("2") && !cActs.contains(acts.get(i))) {
                // curLessonActSeq 为 -1 时加入全部课中活动，
                // 否则只加入序号不为 -1 且不超过 curLessonActSeq 的活动
                if (curLessonActSeq == -1 || (acts.get(i).getSeqNum() <= curLessonActSeq && acts.get(i).getSeqNum() != -1)) {
                    cActs.add(acts.get(i));
                }
            }
        }
        Collections.sort(cActs, new Comparator<Act>() {
            @Override
            public int compare(Act act, Act t1) {
                if (t1.getSeqNum() > act.getSeqNum()) {
                    return 1;
                } else if (t1.getSeqNum() == act.getSeqNum()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return cActs;
    }

    /**
     * Same scheme as getBActs, for act type "3".
     */
    public synchronized List<Act> getAActs(EachDBManager manager) {
        if (aActs == null) {
            aActs = new ArrayList<>();
        }
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getActType().equals("3") && !aActs.contains(acts.get(i))) {
                aActs.add(acts.get(i));
            }
        }
        Collections.sort(aActs, new Comparator<Act>() {
            @Override
            public int compare(Act act, Act t1) {
                if (t1.getSeqNum() > act.getSeqNum()) {
                    return 1;
                } else if (t1.getSeqNum() == act.getSeqNum()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return aActs;
    }

    /**
     * Scans the whole list, so when several acts share actId the last one in list order wins.
     * Returns null when nothing matches.
     */
    public synchronized Act getAct(EachDBManager manager, String actId) {
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        Act curAct = null;
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getActId().equals(actId))
                curAct = acts.get(i);
        }
        return curAct;
    }

    /**
     * Returns the last act whose seqNum equals seq, or null if none matches.
     */
    public synchronized Act getAct(EachDBManager manager, int seq) {
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        Act curAct = null;
        // seq is compared against every act regardless of type, so acts of different types with
        // the same number compete for the result.
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getSeqNum() == seq)
                curAct = acts.get(i);
        }
        return curAct;
    }

    /**
     * Rebuilds favoriteActs from acts on every call, taking the acts whose isFavorite is 1, and
     * sorts it highest seqNum first. The list therefore follows the flags currently held by the
     * loaded Act objects.
     */
    public synchronized List<Act> getFavoriteActs(EachDBManager manager) {
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        if (favoriteActs == null)
            favoriteActs = new ArrayList<>();
        favoriteActs.clear();
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getIsFavorite() == 1)
                favoriteActs.add(acts.get(i));
        }
        Collections.sort(favoriteActs, new Comparator<Act>() {
            @Override
            public int compare(Act act, Act t1) {
                if (t1.getSeqNum() > act.getSeqNum()) {
                    return 1;
                } else if (t1.getSeqNum() == act.getSeqNum()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        // The acts keep their own seqNum: they are the same objects as in acts. FavoriteActivity
        // numbers them down from the list size.
        return favoriteActs;
    }

    /**
     * Stores the flag through act.setFavorite first, then keeps favoriteActs in step. When
     * favoriteActs is still null, it is filled from the act rows flagged isFavorite = 1 as new Act
     * objects rather than from acts.
     */
    public void updateFavoriteActs(Act act, int isFavorite, EachDBManager manager) {
        act.setFavorite(isFavorite, manager);
        if (favoriteActs == null) {
            favoriteActs = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ? and isFavorite = ?", new String[]{lessonId, "1"}, null, null);
            while (cursor.moveToNext()) {
                Act act1 = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act1.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act1.setContent(content);
                }
                cursor1.close();
                favoriteActs.add(act1);
            }
            cursor.close();
        }
        // isAdd becomes false once actId is found in the list. An existing entry is removed only
        // for isFavorite 0, and a new entry is appended only for isFavorite 1, so setting 1 twice
        // leaves a single entry.
        boolean isAdd = true;
        for (int i = 0; i < favoriteActs.size(); i++) {
            if (favoriteActs.get(i).getActId().equals(act.getActId())) {
                if (isFavorite == 0)
                    favoriteActs.remove(i);
                isAdd = false;
            }
        }
        if (isAdd && isFavorite == 1)
            favoriteActs.add(act);
    }

    /**
     * maxActNum only rises here, through Math.max over the seqNum of type "2" acts: numbers 3 and
     * 7 give 7. With no type "2" acts it returns the previous value, which is 0 on a new lesson or
     * after delAct or delCurAct.
     */
    public synchronized int getMaxActNum(EachDBManager manager) {
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        for (int i = 0; acts.size() > 0 && i < acts.size(); i++) {
            if (acts.get(i).getActType().equals("2")) {
                maxActNum = Math.max(maxActNum, acts.get(i).getSeqNum());
            }
        }
        return maxActNum;
    }

    /**
     * Returns 0 as soon as a loaded act has readed 0, otherwise 1; an empty acts list also gives
     * 1. The result is stored in the field but not in the database, which is setFlag's job.
     */
    public synchronized int getFlag(EachDBManager manager) {
        int flag = 1;
        if (acts == null) {
            acts = new ArrayList<>();
            Cursor cursor = manager.rawQuery("act", null, "lesson_id = ?", new String[]{lessonId}, null, null);
            while (cursor.moveToNext()) {
                Act act = new Act(cursor);
                Cursor cursor1 = manager.rawQuery("content", null, "act_id = ? and p_id = ?", new String[]{act.getActId(), "-1"}, null, null);
                if (cursor1.moveToNext()) {
                    Content content = new Content(cursor1);
                    act.setContent(content);
                }
                cursor1.close();
                acts.add(act);
            }
            cursor.close();
        }
        for (int i = 0; i < acts.size(); i++) {
            if (acts.get(i).getReaded() == 0) {
                flag = 0;
                break;
            }
        }
        readed = flag;
        return flag;
    }

    public int getReaded() {
        return readed;
    }

    /**
     * Writes the column first, then the field.
     */
    public void setReaded(EachDBManager manager, int readed) {
        ContentValues values = new ContentValues();
        values.put("readed", readed);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
        this.readed = readed;
    }

    /**
     * When isEdit is -1, only the lesson's presence is restored: date is reread and isdel goes
     * back to 0. Any other value rewrites title, periods, classroom and date, and stores isEdit as
     * readed. The six score values change only when the JSON has score_bef. In both cases the row
     * is updated by lessonId.
     */
    public void update(EachDBManager manager, JSONObject o, int isEdit) {
        ContentValues values = new ContentValues();
        if (isEdit == -1) {
            date = o.optString(o.has("lessonTime") ? "lessonTime" : "time");
            isDel = 0;
            values.put("date", date);
            values.put("isdel", isDel);
        } else {

            title = o.optString("lessonTitle");
            // The period keys accept snake_case or periodStart and periodEnd; the JSON constructor
            // reads only the snake_case form.
            staNum = o.optInt(o.has("period_id_start") ? "period_id_start" : "periodStart");
            endNum = o.optInt(o.has("period_id_end") ? "period_id_end" : "periodEnd");
            classRoomId = o.optString(o.has("classroomId") ? "classroomId" : "classroom_id");
            // lessonTime must hold at least ten characters. Only its first ten, the length of a
            // yyyy-MM-dd value, are kept, while a date key is taken whole.
            date = o.has("lessonTime") ? o.optString("lessonTime").substring(0, 10) : o.optString("date");

            this.readed = isEdit;

            if (o.has("score_bef")) {
                scoreBef = o.optInt("score_bef");
                gotScoreBef = o.optInt("got_score_bef");
                scoreCur = o.optInt("score_cur");
                gotScoreCur = o.optInt("got_score_cur");
                scoreAft = o.optInt("score_aft");
                gotScoreAft = o.optInt("got_score_aft");
            }

            values.put("lesson_title", title);
            values.put("period_id_start", staNum);
            values.put("period_id_end", endNum);
            values.put("classroom_id", classRoomId);
            values.put("date", date);
            values.put("readed", this.readed);

            if (o.has("score_bef")) {
                values.put("score_bef", scoreBef);
                values.put("got_score_bef", gotScoreBef);
                values.put("score_cur", scoreCur);
                values.put("got_score_cur", gotScoreCur);
                values.put("score_aft", scoreAft);
                values.put("got_score_aft", gotScoreAft);
            }
        }
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
    }

    /**
     * Writes every column except group_id and last_num. The two sync times come from the
     * arguments, and the fields keep their old values. The row is addressed through rawInsert with
     * the lesson_id selection.
     */
    public void save(EachDBManager manager, long curLastSyncTime, long abLastSyncTime) {
        ContentValues values = new ContentValues();
        values.put("term_id", termId);
        values.put("course_id", courseId);
        values.put("lesson_id", lessonId);
        values.put("lesson_title", title);
        values.put("period_id_start", staNum);
        values.put("period_id_end", endNum);
        values.put("classroom_id", classRoomId);
        values.put("date", date);
        values.put("readed", readed);

        values.put("score_bef", scoreBef);
        values.put("got_score_bef", gotScoreBef);
        values.put("score_cur", scoreCur);
        values.put("got_score_cur", gotScoreCur);
        values.put("score_aft", scoreAft);
        values.put("got_score_aft", gotScoreAft);

        values.put("seq_num", seqNum);
        values.put("isdel", isDel);
        values.put("cur_last_sync_time", curLastSyncTime);
        values.put("ab_last_sync_time", abLastSyncTime);

        manager.rawInsert("lesson", values, "lesson_id = ?", new String[]{lessonId});
    }

    /**
     * This setter and the two sync-time setters below write their column for this lessonId first
     * and set the field afterwards.
     */
    public void setDel(int isDel, EachDBManager manager) {
        ContentValues values = new ContentValues();
        values.put("isdel", isDel);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
        this.isDel = isDel;
    }

    public void setCurLastSyncTime(EachDBManager manager, long time) {
        ContentValues values = new ContentValues();
        values.put("cur_last_sync_time", time);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
        curLastSyncTime = time;
    }

    public void setAbLastSyncTime(EachDBManager manager, long time) {
        ContentValues values = new ContentValues();
        values.put("ab_last_sync_time", time);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
        abLastSyncTime = time;
    }

    /**
     * Takes group_id from the JSON and stores whatever optString returns, including its default
     * when the key is absent.
     */
    public void setGroup(JSONObject object, EachDBManager manager) {
        this.groupId = object.optString("group_id");
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
    }

    public void setGroupId(String groupId, EachDBManager manager) {
        this.groupId = groupId;
        ContentValues values = new ContentValues();
        values.put("group_id", this.groupId);
        manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
    }

    /**
     * Parses date as yyyy-MM-dd and indexes Utils.weekdays with DAY_OF_WEEK - 1, which runs from 0
     * for Sunday to 6 for Saturday. A date that fails to parse yields an empty string.
     */
    public String getWeekday() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String weekday = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(date));
            weekday = Utils.weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (ParseException e) {
        }
        return weekday;
    }

    /**
     * Computes the flag on a new thread and writes it to the readed column. getFlag holds the
     * lesson's lock while it may load acts, but the database write happens after that lock is
     * released. The method returns before either step finishes.
     */
    public void setFlag(final EachDBManager manager) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int flag = getFlag(manager);
                ContentValues values = new ContentValues();
                values.put("readed", flag);
                manager.updateTable("lesson", values, "lesson_id = ?", new String[]{lessonId});
            }
        }).start();
    }
}
