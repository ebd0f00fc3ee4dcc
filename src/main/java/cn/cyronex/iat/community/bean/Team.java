/*
 * Team holds one team's record and lazily caches its articles, messages, notices and members,
 * which it loads from the local database through EachDBManager the first time any method needs
 * them. Later calls change the cached lists in place and write the matching rows, so every caller
 * shares the same list objects. The message cache holds only the 20 newest rows that are not in
 * state DEL; older history enters through addPastMsg. addNotice, addPastNotice and delMsgs do not
 * load their lists, so getNotices or a message loader must run before them.
 */
package cn.cyronex.iat.community.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.utils.EachDBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class Team {
    /**
     * Shared static reference to one Team instance; nothing in this class assigns it.
     */
    public static Team current;
    private String name;
    private String teamId;
    private String termId;
    private String headUrl;
    private int state;
    /**
     * The three counters below exist only in memory: neither constructor, save nor update reads or
     * writes them.
     */
    private int artCnt;
    private int notCnt;
    private int quizCnt;
    private List<Article> articles;
    private List<Msg> msgs;
    private List<Notice> notices;
    private List<Member> members;
    /**
     * Loaded from the team row by the cursor constructor; the JSON constructor leaves it at 0.
     */
    private long lastReadedMsgTime;
    private long noticeLastTime;
    /**
     * In-memory flag only; it is never persisted.
     */
    private boolean headIsDown;

    /**
     * Reads one row of the team table; the cursor must already be positioned on that row.
     */
    public Team(Cursor dbCursor) {
        this.termId = dbCursor.getString(dbCursor.getColumnIndex("term_id"));
        this.teamId = dbCursor.getString(dbCursor.getColumnIndex("team_id"));
        this.name = dbCursor.getString(dbCursor.getColumnIndex("team_name"));
        this.headUrl = dbCursor.getString(dbCursor.getColumnIndex("headurl"));
        this.state = dbCursor.getInt(dbCursor.getColumnIndex("state"));
        this.lastReadedMsgTime = dbCursor.getLong(dbCursor.getColumnIndex("last_readed_msg_time"));
        this.noticeLastTime = dbCursor.getLong(dbCursor.getColumnIndex("notice_last_time"));
    }

    /**
     * Builds a team from server JSON. optString yields an empty string for absent keys, and state
     * defaults to 0.
     */
    public Team(JSONObject jo) {
        this.termId = jo.optString("termId");
        this.teamId = jo.optString("teamId");
        this.name = jo.optString("teamName");
        this.headUrl = jo.optString("teamImg");
        this.state = jo.has("state") ? jo.optInt("state") : 0;
    }

    /**
     * Loads the team's stored articles on first use, then appends art only if the list does not
     * already contain it; the article itself is not saved here.
     */
    public void addArticle(EachDBManager einDb, Article art) {
        if (articles == null) {
            articles = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("article", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
            cursor.close();
        }
        if (!articles.contains(art)) {
            articles.add(art);
        }
    }

    public void addMsg(Msg msg, EachDBManager einDb) {
        if (msgs == null) {
            msgs = new ArrayList<>();
            // Loads the 20 newest messages that are not in state DEL ("time desc", limit "0,20"),
            // so the list starts newest first until getMsgs sorts it.
            Cursor cursor = einDb.rawQuery("message", null, "team_id=? and state != ?", new String[]{teamId, "DEL"}, "time desc", "0,20");
            while (cursor.moveToNext()) {
                msgs.add(new Msg(cursor));
            }
            cursor.close();
        }
        // The message is saved even when it is already cached, so repeat deliveries still reach
        // the database.
        msg.save(einDb);
        if (!msgs.contains(msg)) {
            msgs.add(msg);
        }
    }

    /**
     * Requires notices to be loaded already, for example by getNotices, because this method does
     * not create the list.
     */
    public void addNotice(Notice notice, EachDBManager einDb){
        notice.save(einDb);
        notices.add(notice);
    }

    /**
     * Puts an older message at index 0, ahead of the cached newest messages. It returns false if
     * the cache was never loaded or already holds the message, and it does not persist.
     */
    public boolean addPastMsg(Msg pastMsg) {
        if (msgs != null && !msgs.contains(pastMsg)) {
            msgs.add(0, pastMsg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends at the end because getNotices keeps notices newest first, so older ones go last. It
     * returns false when the cache is unloaded or holds a duplicate.
     */
    public boolean addPastNotice(Notice pastNotice) {
        if (notices != null && !notices.contains(pastNotice)) {
            notices.add(pastNotice);
            return true;
        } else {
            return false;
        }
    }

    public void addUpdateMember(Member updmem, EachDBManager einDb, IatApplication eadb) {
        if (members == null) {
            members = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("member", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                members.add(new Member(cursor));
            }
            cursor.close();
        }
        // New members are appended. A known member is found by member id and updated in place.
        if (!members.contains(updmem)) {
            members.add(updmem);
        } else {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getMemberId().equals(updmem.getMemberId())) {
                    Member member = members.get(i);
                    // The path is built from the old headUrl before update replaces it, so the
                    // image file that gets deleted is the outdated one.
                    File headFile = new File(eadb.getUserDataPath() + "/"
                            + member.getTeamId() + "/" + member.getHeadUrl() + ".jpg");
                    member.update(updmem);
                    if (headFile.exists()) {
                        headFile.delete();
                    }
                }
            }
        }
        // Runs in both branches, so the stored row always matches updmem.
        updmem.save(einDb);
    }

    public void delMember(Member delmem, EachDBManager einDb, IatApplication eadb) {
        if (members == null) {
            members = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("member", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                members.add(new Member(cursor));
            }
            cursor.close();
        }
        // The database row is deleted even if the member is not cached; the head image file is
        // only removed for cached members.
        delmem.delete(einDb);
        if (members.contains(delmem)) {
            File headFile = new File(eadb.getUserDataPath() + "/"
                    + delmem.getTeamId() + "/" + delmem.getHeadUrl() + ".jpg");
            members.remove(delmem);
            if (headFile.exists()) {
                headFile.delete();
            }
        }
    }

    /**
     * Deletes every message row for this team, not just the 20 cached ones, then empties the
     * cache. msgs must already be loaded.
     */
    public void delMsgs(EachDBManager einDb) {
        einDb.deleteTable("message", "team_id = ?", new String[]{teamId});
        msgs.clear();
    }

    /**
     * Two teams are equal when their teamId matches, so contains and remove on Team lists match by
     * id alone.
     */
    @Override
    public boolean equals(Object obj) {
        Team t = (Team) obj;
        if (getTeamId().equals(t.getTeamId())) {
            return true;
        }
        return false;
    }

    public int getArtCnt() {
        return artCnt;
    }

    /**
     * With a null pattern, the cache is reloaded with all the team's articles. Otherwise it is
     * replaced by the articles whose title, abstract or any label matches, and it stays filtered
     * until a call with a null pattern. Either way the list is sorted newest first.
     */
    public List<Article> getArticles(EachDBManager einDb, String pattern) {
        if (articles == null) {
            articles = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("article", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
            cursor.close();
        }
        if (pattern != null) {
            articles.clear();
            // For the pattern "java", the LIKE argument is "%java%", which matches the text
            // anywhere in the title.
            Cursor cursor = einDb.rawQuery("article", null, "team_id = ? and title like ? ", new String[]{teamId, "%" + pattern + "%"}, null, null);
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
            cursor.close();
            // Abstract matches are added only when they are not already in the list, so an article
            // matching both title and abstract appears once.
            cursor = einDb.rawQuery("article", null, "team_id = ? and article_abstract like ? ", new String[]{teamId, "%" + pattern + "%"}, null, null);
            while (cursor.moveToNext()) {
                Article temp = new Article(cursor);
                if (!articles.contains(temp)) {
                    articles.add(temp);
                }
            }
            cursor.close();
            // The id column of each matching label is used as an article_id. Only articles of this
            // team are kept.
            cursor = einDb.rawQuery("label", new String[]{"id"}, "data like ? ", new String[]{"%" + pattern + "%"}, null, null);
            while (cursor.moveToNext()) {
                Cursor ca = einDb.rawQuery("article", null, "team_id = ? and article_id = ? ", new String[]{teamId, cursor.getString(0)}, null, null);
                if (ca.moveToNext()) {
                    Article temp = new Article(ca);
                    if (!articles.contains(temp)) {
                        articles.add(temp);
                    }
                }
                ca.close();
            }
            cursor.close();
        } else if (articles != null) {
            articles.clear();
            Cursor cursor = einDb.rawQuery("article", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                Article temp = new Article(cursor);
                if (!articles.contains(temp)) {
                    articles.add(temp);
                }
            }
            cursor.close();
        }
        // Descending order: an lhs with the larger time returns -1, so the newest article comes
        // first.
        Collections.sort(articles, new Comparator<Article>() {
            @Override
            public int compare(Article lhs, Article rhs) {
                if (lhs.getTime() > rhs.getTime()) {
                    return -1;
                } else if (lhs.getTime() == rhs.getTime()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return articles;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public long getLastReadedMsgTime() {
        return lastReadedMsgTime;
    }

    /**
     * Linear scan by member id. If several entries match, the last one wins; null means the id is
     * not cached.
     */
    public Member getMember(String memberUserId, EachDBManager einDb) {
        if (members == null) {
            members = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("member", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                members.add(new Member(cursor));
            }
            cursor.close();

        }
        Member member = null;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getMemberId().equals(memberUserId)) {
                member = members.get(i);
            }
        }
        return member;

    }

    public List<Member> getMembers(EachDBManager einDb) {
        if (members == null) {
            members = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("member", null, "team_id = ?", new String[]{teamId}, null, null);
            while (cursor.moveToNext()) {
                members.add(new Member(cursor));
            }
            cursor.close();

        }
        return members;
    }

    /**
     * Same loading as getMsgs but without sorting. It returns null when msgid is not among the
     * cached messages.
     */
    public Msg getMsg(EachDBManager einDb, String msgid) {
        if (msgs == null) {
            msgs = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("message", null, "team_id=? and state != ?", new String[]{teamId, "DEL"}, "time desc", "0,20");
            while (cursor.moveToNext()) {
                msgs.add(new Msg(cursor));
            }
            cursor.close();
        }

        Msg tempmsg = null;
        for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i).getMsgId().equals(msgid)) {
                tempmsg = msgs.get(i);
            }
        }
        return tempmsg;
    }

    public List<Msg> getMsgs(EachDBManager einDb) {
        if (msgs == null) {
            msgs = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("message", null, "team_id=? and state != ?", new String[]{teamId, "DEL"}, "time desc", "0,20");
            while (cursor.moveToNext()) {
                msgs.add(new Msg(cursor));
            }
            cursor.close();
        }
        // Ascending order, the opposite of articles and notices: the oldest cached message comes
        // first and the newest last.
        Collections.sort(msgs, new Comparator<Msg>() {

            @Override
            public int compare(Msg lhs, Msg rhs) {
                if (lhs.getTime() > rhs.getTime()) {
                    return 1;
                } else if (lhs.getTime() == rhs.getTime()) {
                    return 0;
                } else {
                    return -1;
                }

            }
        });
        return msgs;
    }

    public String getName() {
        return name;
    }

    public int getNotCnt() {
        return notCnt;
    }

    public long getNoticeLastTime(){
        return noticeLastTime;
    }

    /**
     * Loads the 20 newest notices on first use, then sorts the whole cache newest first, which
     * also orders notices added since loading.
     */
    public List<Notice> getNotices(EachDBManager einDb) {
        if (notices == null) {
            notices = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("notice", null, "team_id = ?", new String[]{teamId}, "time desc", "0,20");
            while (cursor.moveToNext()) {
                notices.add(new Notice(cursor));
            }
            cursor.close();
        }
        Collections.sort(notices, new Comparator<Notice>() {
            @Override
            public int compare(Notice lhs, Notice rhs) {
                if (lhs.getTime() > rhs.getTime()) {
                    return -1;
                } else if (lhs.getTime() == rhs.getTime()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return notices;
    }

    public int getQuizCnt() {
        return quizCnt;
    }

    public int getState() {
        return state;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getTermId() {
        return termId;
    }

    public boolean isHeadIsDown() {
        return headIsDown;
    }

    /**
     * Writes only the term, id, name, head URL and state columns, with team_id and term_id passed
     * to rawInsert as the match condition. The read times and counters are not included.
     */
    public void save(EachDBManager einDb) {
        ContentValues values = new ContentValues();
        values.put("term_id", this.termId);
        values.put("team_id", this.teamId);
        values.put("team_name", this.name);
        values.put("headurl", this.headUrl);
        values.put("state", this.state);
        einDb.rawInsert("team", values, "team_id = ? and term_id = ?", new String[]{teamId, termId});
    }

    public void setArtCnt(int artCnt) {
        this.artCnt = artCnt;
    }

    public void setHeadIsDown(boolean headIsDown) {
        this.headIsDown = headIsDown;
    }

    /**
     * Marks the newest cached message as read and stores its time in the team row.
     */
    public void setLastReadedMagTime(EachDBManager einDb) {
        if (msgs == null) {
            msgs = new ArrayList<>();
            Cursor cursor = einDb.rawQuery("message", null, "team_id=? and state != ?", new String[]{teamId, "DEL"}, "time desc", "0,20");
            while (cursor.moveToNext()) {
                msgs.add(new Msg(cursor));
            }
            cursor.close();
            // The query returns newest first, so reversing puts the newest message at the end, the
            // same place getMsgs' ascending sort puts it.
            Collections.reverse(msgs);
        }
        // The last element's time is used, which is the newest only while the list is in ascending
        // order. An empty cache stores 0.
        lastReadedMsgTime = msgs.size() > 0 ? msgs.get(msgs.size() - 1).getTime() : 0;
        ContentValues values = new ContentValues();
        values.put("last_readed_msg_time", lastReadedMsgTime);
        einDb.updateTable("team", values, "team_id = ?", new String[]{teamId});
    }

    public void setNotCnt(int notCnt) {
        this.notCnt = notCnt;
    }

    public void setQuizCnt(int quizCnt) {
        this.quizCnt = quizCnt;
    }

    /**
     * Copies only name, head URL and state from upd. The team and term ids stay as they are, and
     * the row is matched by team_id alone.
     */
    public void update(EachDBManager einDb, Team upd) {
        this.name = upd.getName();
        this.headUrl = upd.getHeadUrl();
        this.state = upd.getState();
        ContentValues values = new ContentValues();
        values.put("team_name", this.name);
        values.put("headurl", this.headUrl);
        values.put("state", this.state);
        einDb.updateTable("team", values, "team_id = ?", new String[]{teamId});
    }

    /**
     * The column is written before the field changes, so both end up holding the same time.
     */
    public void updateNoticeLastTime(EachDBManager einDb, long time){
        ContentValues values = new ContentValues();
        values.put("notice_last_time", time);
        einDb.updateTable("team", values, "team_id = ?", new String[]{teamId});
        noticeLastTime = time;
    }
}
