/*
 * Models one classroom activity item, built either from server JSON (an "old" format or a newer
 * snake_case one) or from a row of the "act" table. Most setters write the column through
 * EachDBManager first and then mirror it in the field. The save, close and update methods also
 * delegate to the attached Content, which persists its own data. Messages are loaded lazily from
 * the "clazzmsg" table into one cached list shared by getMsg, getMsgs, addMsg and addPastMsg. When
 * a group activity ends with an image reply, the reply file is fetched again from the host and
 * port in Persent.current.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.utils.EachDBManager;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class Act implements Serializable {
    /**
     * A static slot holding one Act, visible to every caller. Nothing in this class assigns it.
     */
    public static Act current;
    private String actId;
    private int seqNum;
    private String lessonId;
    private String actType;
    private Content content;
    private int forme;
    /**
     * Set to 1 for a scored type "2" item that has not yet been credited. close, update, updateMax
     * and updateCenterAct clear it to 0 once a score arrives or the local answer matches the
     * correct data.
     */
    private int isFavorite;
    private int readed;
    /**
     * -1 when the key is absent; a present value is stored as given.
     */
    private long endTime;
    private int isActive;
    /**
     * An absolute deadline in epoch seconds (current seconds plus the server's limit), or -1 when
     * no positive limit was given.
     */
    private long limitTime;
    /**
     * Epoch milliseconds, or -1. It is stored in the submit_time column.
     */
    private long secretTime;
    private long startTime;
    private int groupMode;
    private String status;
    /**
     * Null means not yet loaded. getMsg, getMsgs and addMsg fill it from the database on first
     * use, and addPastMsg does nothing while it is null.
     */
    private List<ClazzMsg> clazzMsgs;
    private int visibleContent;
    private int visibleCorrect;
    private int isSub;

    public int getIsSub() {
        return isSub;
    }

    public int getVisibleCorrect() {
        return visibleCorrect;
    }

    public int getVisibleContent() {
        return visibleContent;
    }

    /**
     * The type argument selects the JSON format: "old" uses camelCase keys and builds the id from
     * lessonId plus num, while anything else reads snake_case keys. Content is built last in both
     * branches because it needs the final actId.
     */
    public Act(JSONObject actObject, String lessonId, String type, IatApplication application) {
        if (type.equals("old")) {
            // For example, lessonId "L7" and num 3 give the actId "L73".
            this.actId = lessonId + actObject.optString("num");
            this.seqNum = actObject.optInt("num");
            this.lessonId = lessonId;
            // Every act built from the old format is given act type "2".
            this.actType = "2";
            this.forme = actObject.optInt("forme");
            if (actObject.has("isFavorite")) {
                this.isFavorite = actObject.optInt("isFavorite");
            } else {
                // Without an explicit flag, a type 2 item with a positive score starts flagged.
                // Type 2 with score 5 gives 1; score 0 or any other type gives 0.
                this.isFavorite = (actObject.optInt("type") == 2) && (actObject.optInt("score")) > 0 ? 1 : 0;
            }
            this.readed = (actObject.has("isReaded") && actObject.optBoolean("isReaded")) ? 1 : 0;
            this.endTime = actObject.has("endTime") ? actObject.optLong("endTime") : -1;
            this.isActive = actObject.has("isActive") ? actObject.optInt("isActive") : 0;
            // For example, limitTime 30 read at 1700000000000 ms stores 1700000000 + 30 =
            // 1700000030 seconds.
            this.limitTime = actObject.has("limitTime") && actObject.optInt("limitTime") > 0 ? System.currentTimeMillis() / 1000 + actObject.optInt("limitTime") : -1;
            this.groupMode = actObject.optInt("groupMode");
            this.status = "AS_NORMAL";
        } else {
            this.actId = actObject.optString("act_id");
            this.seqNum = actObject.optInt("seq_num");
            this.lessonId = lessonId;
            this.actType = actObject.optString("act_type");
            this.forme = actObject.optInt("prior_num");
            // actType was just read from act_type, so the two act_type checks agree. The result is
            // 1 only for act_type "2", content_type "2" and a positive score.
            isFavorite = actType.equals("2") && actObject.optString("content_type").equals("2") && actObject.optInt("score") > 0 && actObject.optString("act_type").equals("2") ? 1 : 0;
            this.readed = 0;
            this.endTime = actObject.has("end_time") ? actObject.optLong("end_time") : -1;
            this.isActive = actObject.has("isActive") ? actObject.optInt("isActive") : 0;
            this.limitTime = actObject.has("limit_time") && actObject.optInt("limit_time") > 0 ? System.currentTimeMillis() / 1000 + actObject.optInt("limit_time") : -1;
            // Only this branch sets startTime; the old format leaves it at 0.
            this.startTime = actObject.has("start_time") && actObject.optLong("start_time") > 0 ? actObject.optLong("start_time") : -1;
            if (actObject.has("secret_time") && actObject.optLong("secret_time") > 0) {
                // a 10-digit value is in seconds, convert it to milliseconds
                int length = 0;
                long time = actObject.optLong("secret_time");
                // Counts the decimal digits by repeated division. Only a length of exactly 10 is
                // scaled, so a 13-digit value, for example, is stored unchanged.
                while (time > 0) {
                    time = time / 10;
                    length++;
                }
                if (length == 10) {
                    this.secretTime = 1000 * actObject.optLong("secret_time");
                } else {
                    this.secretTime = actObject.optLong("secret_time");
                }
            } else {
                if (actType.equals("2") && actObject.optString("content_type").equals("3")) {
                    if (Course.current != null && Course.current.getSecretType() == 1) {
                        // A content_type "3" item under a current course whose secret type is 1
                        // gets a deadline set a fixed offset after now. Every other case without
                        // secret_time gets -1.
                        this.secretTime = System.currentTimeMillis() + 1187194880L;
                    } else {
                        this.secretTime = -1;
                    }
                } else {
                    this.secretTime = -1;
                }
            }
            this.groupMode = actObject.optInt("groupMode");
            if (actObject.has("status")) {
                this.status = actObject.optString("status");
            } else {
                // status is still null at this point in the constructor, so this branch always
                // yields "AS_NORMAL".
                this.status = status != null ? status : "AS_NORMAL";
            }
        }
        content = new Content(actObject, "-1", actId, type);
    }

    /**
     * Rebuilds the act from one "act" row. secretTime comes from submit_time, groupMode from
     * isGroup, and an empty status falls back to "AS_NORMAL". content stays null here, so
     * setContent must be called before save, close, update or any other method that reads content.
     */
    public Act(Cursor actCursor) {
        this.actId = actCursor.getString(actCursor.getColumnIndex("act_id"));
        this.lessonId = actCursor.getString(actCursor.getColumnIndex("lesson_id"));
        this.actType = actCursor.getString(actCursor.getColumnIndex("type"));
        this.seqNum = actCursor.getInt(actCursor.getColumnIndex("seq_num"));
        this.limitTime = actCursor.getLong(actCursor.getColumnIndex("limit_time"));
        this.startTime = actCursor.getLong(actCursor.getColumnIndex("start_time"));
        this.endTime = actCursor.getLong(actCursor.getColumnIndex("end_time"));
        this.secretTime = actCursor.getLong(actCursor.getColumnIndex("submit_time"));
        readed = actCursor.getInt(actCursor.getColumnIndex("readed"));
        forme = actCursor.getInt(actCursor.getColumnIndex("forme"));
        isFavorite = actCursor.getInt(actCursor.getColumnIndex("isFavorite"));
        isActive = actCursor.getInt(actCursor.getColumnIndex("isActive"));
        visibleContent = actCursor.getInt(actCursor.getColumnIndex("visible_content"));
        visibleCorrect = actCursor.getInt(actCursor.getColumnIndex("visible_correct"));
        groupMode = actCursor.getInt(actCursor.getColumnIndex("isGroup"));
        isSub = actCursor.getInt(actCursor.getColumnIndex("issub"));
        this.status = Utils.isNoEmpty(actCursor.getString(actCursor.getColumnIndex("status"))) ? actCursor.getString(actCursor.getColumnIndex("status")) : "AS_NORMAL";
    }

    @Override
    public boolean equals(Object obj) {
        // Two Acts are equal when their actIds match. obj is cast to Act without a type check.
        if (actId.equals(((Act) obj).getActId())) return true;
        return false;
    }

    /**
     * Loads the cache if it is null, then scans it for the given num. It returns null when no
     * message matches and, if several match, the last one in list order.
     */
    public ClazzMsg getMsg(EachDBManager dbManager, long num) {
        ClazzMsg msg = null;
        if (clazzMsgs == null) {
            clazzMsgs = new ArrayList<>();
            String where = "act_id = ? and state != ?";
            String[] whereA = {actId, "DEL"};
            String order = "num desc";
            // Offset 0 and count 20 with num descending, so only the 20 newest non-deleted
            // messages are cached.
            String rows = "0,20";
            Cursor cursor = dbManager.rawQuery("clazzmsg", null, where, whereA, order, rows);
            while (cursor.moveToNext()) {
                ClazzMsg clazzMsg = new ClazzMsg(cursor);
                clazzMsgs.add(clazzMsg);
            }
            cursor.close();
        }
        for (int i = 0; i < clazzMsgs.size(); i++) {
            if (clazzMsgs.get(i).getNum() == num) {
                msg = clazzMsgs.get(i);
            }
        }
        return msg;
    }

    /**
     * Returns the cached list itself, re-sorted ascending by num on every call so the newest
     * message ends up last. Callers share this live list with the other message methods.
     */
    public List<ClazzMsg> getMsgs(EachDBManager dbManager) {
        if (clazzMsgs == null) {
            clazzMsgs = new ArrayList<>();
            String where = "act_id = ? and state != ?";
            String[] whereA = {actId, "DEL"};
            String order = "num desc";
            String rows = "0,20";
            Cursor cursor = dbManager.rawQuery("clazzmsg", null, where, whereA, order, rows);
            while (cursor.moveToNext()) {
                ClazzMsg clazzMsg = new ClazzMsg(cursor);
                clazzMsgs.add(clazzMsg);
            }
            cursor.close();
        }
        Collections.sort(clazzMsgs, new Comparator<ClazzMsg>() {
            @Override
            public int compare(ClazzMsg lhs, ClazzMsg rhs) {
                if (lhs.getNum() > rhs.getNum()) return 1;
                else if (lhs.getNum() == rhs.getNum()) return 0;
                else return -1;
            }
        });
        return clazzMsgs;
    }

    /**
     * Content is saved before the act row. The visible_content, visible_correct and issub columns
     * are not among the values written here.
     */
    public void save(JSONObject contentObject, EachDBManager dbManager) {
        ContentValues actCv = new ContentValues();
        actCv.put("act_id", actId);
        actCv.put("seq_num", seqNum);
        actCv.put("lesson_id", lessonId);
        actCv.put("type", actType);
        actCv.put("forme", forme);
        actCv.put("isFavorite", isFavorite);
        actCv.put("readed", readed);
        actCv.put("end_time", endTime);
        actCv.put("isActive", isActive);
        actCv.put("limit_time", limitTime);
        actCv.put("submit_time", secretTime);
        actCv.put("start_time", startTime);
        actCv.put("isGroup", groupMode);
        actCv.put("status", status);
        content.save(contentObject, dbManager);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.rawInsert("act", actCv, where, whereA);
    }

    /**
     * The database is written first, then the field.
     */
    public void setFavorite(int isFa, EachDBManager dbManager) {
        ContentValues actCv = new ContentValues();
        actCv.put("isFavorite", isFa);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
        this.isFavorite = isFa;
    }

    public void setAnswer(EachDBManager dbManager, String answer) {
        content.setAnswer(dbManager, answer, actId);
    }

    /**
     * The cache is loaded before msg is saved. msg is always saved, but it is appended to the
     * cache only when no equal message is already in it.
     */
    public void addMsg(ClazzMsg msg, EachDBManager dbManager) {
        if (clazzMsgs == null) {
            clazzMsgs = new ArrayList<>();
            String where = "act_id = ? and state != ?";
            String[] whereA = {actId, "DEL"};
            String order = "num desc";
            String rows = "0,20";
            Cursor cursor = dbManager.rawQuery("clazzmsg", null, where, whereA, order, rows);
            while (cursor.moveToNext()) {
                ClazzMsg clazzMsg = new ClazzMsg(cursor);
                clazzMsgs.add(clazzMsg);
            }
            cursor.close();
        }
        msg.save(dbManager);
        if (clazzMsgs.contains(msg)) return;
        clazzMsgs.add(msg);
    }

    /**
     * Prepends an older message to an already loaded cache and writes nothing to the database.
     * Returns false when the cache was never loaded or an equal message is already present.
     */
    public boolean addPastMsg(ClazzMsg msg) {
        boolean flag = false;
        if (clazzMsgs != null && !clazzMsgs.contains(msg)) {
            clazzMsgs.add(0, msg);
            flag = true;
        }
        return flag;
    }

    /**
     * Marks the act inactive and settles scoring from the end-of-activity payload. Scored type "2"
     * content earns its full score when id appears in the scores list. Group items of type "2" or
     * "3" take gotScore from the payload and may refetch an image reply. Type "4" credits each
     * scored type "2" sub-content whose answer equals its correct data. The act row is written
     * once, at the end.
     */
    public void close(EachDBManager dbManager, JSONObject actOverObject, String id, String AnswerPath) {
        ContentValues actCv = new ContentValues();
        actCv.put("isActive", 0);
        isActive = 0;
        if (content.getType().equals("2") && content.getScore() > 0) {
            // For example, scores "s1;s2;s3" with id "s2" gives gotScore equal to the content's
            // score; an id not in the list leaves 0.
            String[] submits = actOverObject.optString("scores").split(";");
            int gotScore = 0;
            for (int i = 0; i < submits.length; i++) {
                if (id.equals(submits[i])) {
                    gotScore = content.getScore();
                    break;
                }
            }
            // The flag is also cleared when the local answer equals corrects. An answer of
            // "000000" is treated like an empty one and never counts as a match.
            if (gotScore > 0 || (content.getAnswer().getData() != null && !TextUtils.isEmpty(content.getAnswer().getData()) && !content.getAnswer().getData().equals("000000") && content.getAnswer().getData().equals(actOverObject.optString("corrects")))) {
                actCv.put("isFavorite", 0);
                isFavorite = 0;
            }
            content.close(dbManager, actOverObject, gotScore, actId);
        }
        if ((content.getType().equals("3") || content.getType().equals("2")) && groupMode == 1) {
            content.groupClose(dbManager, actOverObject, actOverObject.optInt("gotScore"), actId);
            if (actOverObject.optInt("gotScore") > 0) {
                actCv.put("isFavorite", 0);
                isFavorite = 0;
            }
            // When answer_data_type is "2", any existing reply file is deleted and answer_data is
            // downloaded again to the same path. For actId "A1" that path is
            // AnswerPath/A1_reply.jpg.
            if (actOverObject.optString("answer_data_type").equals("2")) {
                File file = new File(AnswerPath + "/" + actId + "_reply.jpg");
                if (file.exists()) {
                    file.delete();
                }
                String fileName = actOverObject.optString("answer_data");
                String fileUrl = Act.getUtf8Url(fileName);
                downClazzImg(file, fileUrl);
            }
        }
        if (content.getType().equals("4")) {
            List<Content> subContents = content.getContents(dbManager);
            for (int i = 0; i < subContents.size(); i++) {
                Content subContent = subContents.get(i);
                if (subContent.getType().equals("2") && subContent.getScore() > 0) {
                    if (subContent.getAnswer().getData() != null && !TextUtils.isEmpty(subContent.getAnswer().getData()) && !subContent.getAnswer().getData().equals("000000") && subContent.getAnswer().getData().equals(subContent.getCorrect().getData()))
                        subContent.setGotScore(dbManager, subContent.getScore(), actId, null, null, null);
                }
            }
        }
        // actCv holds only isActive and possibly isFavorite, so the other columns keep their
        // values.
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
    }

    public void setGotScore(EachDBManager dbManager, int gotScore, String groupGuId, String groupGuName, String actName) {
        content.setGotScore(dbManager, gotScore, actId, groupGuId, groupGuName, actName);
    }

    /**
     * Applies an activity-state change. isActive is written immediately, and the flag is cleared
     * when the score is positive and the correct data equals the local answer. Then type "2"
     * content updates itself. If the act has become inactive in group mode, group results for type
     * "2" or "3" content are refreshed and an image reply is refetched.
     */
    public void update(EachDBManager dbManager, JSONObject actObject, String AnswerPath) {
        ContentValues actCv = new ContentValues();
        actCv.put("isActive", actObject.optInt("isActive"));
        isActive = actObject.optInt("isActive");
        // corrects takes priority over correct_data. If neither key exists, org.json's optString
        // returns "", which matches only an empty local answer.
        String corrects = actObject.has("corrects") ? actObject.optString("corrects") : actObject.optString("correct_data");
        if (actObject.optInt("score") > 0 && corrects.equals(content.getAnswer().getData())) {
            actCv.put("isFavorite", 0);
            isFavorite = 0;
        }
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
        // Only type "2" content gets this per-content update, while the group branch below also
        // covers type "3".
        if (content.getType().equals("2")) {
            content.update(dbManager, actObject, actId);
        }
        if (actObject.optInt("isActive") == 0 && groupMode == 1) {
            if (content.getType().equals("3") || content.getType().equals("2")) {
                content.updateGroupMax(dbManager, actObject, actId);
                if (actObject.optInt("gotScore") > 0) {
                    // The act row was already written above without it, so the flag is written
                    // separately here.
                    setFavorite(0, dbManager);
                }
                if (actObject.optString("answer_data_type").equals("2")) {
                    File file = new File(AnswerPath + "/" + actId + "_reply.jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                    String fileName = actObject.optString("answer_data");
                    String fileUrl = Act.getUtf8Url(fileName);
                    downClazzImg(file, fileUrl);
                }

            }
        }
    }

    private void downClazzImg(final File file, String path) {
        String uUrl = String.format("http://" + Persent.current.getHost() + ":" + Persent.current.getPort() + "/%s", path);
        MyHttpUtils.getInstance().downClazzFile(uUrl, file, null, null, null, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailed() {
                file.delete();
            }
        });
    }

    // URL-encodes every character that is not a single byte in the default charset
    private static String getUtf8Url(String url) {
        char[] c = url.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0, l = c.length; i < l; i++) {
            char cc = c[i];
            // getBytes uses the platform default charset. Under UTF-8, an ASCII character such as
            // '/' stays one byte and is copied as is, while a CJK character takes three bytes and
            // becomes three %XX escapes.
            byte[] temp = ("" + cc).getBytes();
            if (temp.length == 1) {
                sb.append(cc);
            } else {
                try {
                    String tempStr = String.valueOf(cc);
                    sb.append(URLEncoder.encode(tempStr, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Refreshes the fields from newer-format JSON with the same rules as the constructor, except
     * that a missing secret_time always gives -1. Content then updates itself, and the flag is
     * recomputed from it. The act row is updated afterwards, while actId, lessonId and groupMode
     * keep their earlier values.
     */
    public void updateCenterAct(JSONObject actObject, EachDBManager dbManager, String AnswerPath) {
        this.seqNum = actObject.optInt("seq_num");
        this.actType = actObject.optString("act_type");
        this.forme = actObject.optInt("prior_num");
        this.readed = 0;
        this.endTime = actObject.has("end_time") ? actObject.optLong("end_time") : -1;
        this.isActive = actObject.has("isActive") ? actObject.optInt("isActive") : 0;
        this.limitTime = actObject.has("limit_time") && actObject.optInt("limit_time") > 0 ? System.currentTimeMillis() / 1000 + actObject.optInt("limit_time") : -1;
        this.startTime = actObject.has("start_time") && actObject.optLong("start_time") > 0 ? actObject.optLong("start_time") : -1;
        if (actObject.has("secret_time") && actObject.optLong("secret_time") > 0) {
            int length = 0;
            long time = actObject.optLong("secret_time");
            while (time > 0) {
                time = time / 10;
                length++;
            }
            if (length == 10) {
                this.secretTime = 1000 * actObject.optLong("secret_time");
            } else {
                this.secretTime = actObject.optLong("secret_time");
            }
        } else {
            this.secretTime = -1;
        }
        // Unlike in the constructor, status may already be set here, so a missing key keeps the
        // previous value.
        this.status = actObject.has("status") ? actObject.optString("status") : status != null ? status : "AS_NORMAL";
        // Content must be updated first, because the flag below reads its type, score and
        // gotScore. For example, type "2" with score 5 and gotScore 0 gives 1, and a gotScore of 5
        // gives 0.
        content.updateCenterContent(actId, actObject, "-1", dbManager, AnswerPath);
        this.isFavorite = (content.getType().equals("2")) && (content.getScore() > 0) && ((content.getGotScore() <= 0)) ? 1 : 0;
        ContentValues actCv = new ContentValues();
        actCv.put("seq_num", seqNum);
        actCv.put("type", actType);
        actCv.put("forme", forme);
        actCv.put("readed", readed);
        actCv.put("end_time", endTime);
        actCv.put("isActive", isActive);
        actCv.put("isFavorite", isFavorite);
        actCv.put("limit_time", limitTime);
        actCv.put("submit_time", secretTime);
        actCv.put("start_time", startTime);
        actCv.put("status", status);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
    }

    /**
     * Acts only when the numeric content type is above 1: "1" is skipped and "2", "3" and "4" are
     * handled. parseInt throws on a non-numeric type. The scoring branches mirror close, but each
     * runs only when the payload reports isActive 0.
     */
    public void updateMax(EachDBManager dbManager, JSONObject actObject, String AnswerPath) {
        if (Integer.parseInt(content.getType()) > 1) {
            ContentValues actCv = new ContentValues();
            actCv.put("isActive", actObject.optInt("isActive"));
            isActive = actObject.optInt("isActive");
            // For type "2" content, the max data is updated first, and the flag is cleared when
            // corrects equals the local answer.
            if (actObject.optInt("isActive") == 0 && content.getType().equals("2")) {
                content.updateMax(dbManager, actObject, actId);
                if (actObject.optString("corrects") != null && actObject.optString("corrects").equals(content.getAnswer().getData())) {
                    actCv.put("isFavorite", 0);
                    isFavorite = 0;
                }
            }
            if (actObject.optInt("isActive") == 0 && groupMode == 1) {
                if (content.getType().equals("3") || content.getType().equals("2")) {
                    content.updateGroupMax(dbManager, actObject, actId);
                    if (actObject.optInt("gotScore") > 0) {
                        actCv.put("isFavorite", 0);
                        isFavorite = 0;
                    }
                    if (actObject.optString("answer_data_type").equals("2")) {
                        File file = new File(AnswerPath + "/" + actId + "_reply.jpg");
                        if (file.exists()) {
                            file.delete();
                        }
                        String fileName = actObject.optString("answer_data");
                        String fileUrl = Act.getUtf8Url(fileName);
                        downClazzImg(file, fileUrl);
                    }
                }
            }
            // Sub-contents are credited locally from their own correct data; the payload is not
            // consulted for them.
            if (actObject.optInt("isActive") == 0 && content.getType().equals("4")) {
                List<Content> subContents = content.getContents(dbManager);
                for (int i = 0; i < subContents.size(); i++) {
                    Content subContent = subContents.get(i);
                    if (subContent.getType().equals("2") && subContent.getScore() > 0) {
                        if (subContent.getAnswer().getData() != null && !TextUtils.isEmpty(subContent.getAnswer().getData()) && !subContent.getAnswer().getData().equals("000000") && subContent.getAnswer().getData().equals(subContent.getCorrect().getData()))
                            subContent.setGotScore(dbManager, subContent.getScore(), actId, null, null, null);
                    }
                }
            }
            // Everything put into actCv above is written in a single update at the end.
            String where = "act_id = ?";
            String[] whereA = {actId};
            dbManager.updateTable("act", actCv, where, whereA);
        }
    }

    /**
     * This setter and the three below each write one column as 1 and then set the field; none of
     * them can set the value back to 0.
     */
    public void setReaded(EachDBManager dbManager) {
        ContentValues actCv = new ContentValues();
        actCv.put("readed", 1);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
        this.readed = 1;
    }

    /**
     * Unlike the other setters, failures are caught and printed. Because the field assignment
     * follows the update, isSub then stays unchanged.
     */
    public void setSub(EachDBManager dbManager) {
        try {
            ContentValues actCv = new ContentValues();
            actCv.put("issub", 1);
            String where = "act_id = ?";
            String[] whereA = {actId};
            dbManager.updateTable("act", actCv, where, whereA);
            this.isSub = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCorrectVisible(EachDBManager dbManager) {
        ContentValues actCv = new ContentValues();
        actCv.put("visible_correct", 1);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
        this.visibleCorrect = 1;
    }

    public void setContentVisible(EachDBManager dbManager) {
        ContentValues actCv = new ContentValues();
        actCv.put("visible_content", 1);
        String where = "act_id = ?";
        String[] whereA = {actId};
        dbManager.updateTable("act", actCv, where, whereA);
        this.visibleContent = 1;
    }


    public String getActId() {
        return actId;
    }

    /**
     * Changes only the field; the seq_num column is written by save or updateCenterAct.
     */
    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public String getActType() {
        return actType;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Needed after the Cursor constructor, which leaves content null.
     */
    public void setContent(Content content) {
        this.content = content;
    }

    public int getForme() {
        return forme;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getReaded() {
        return readed;
    }

    public int getIsActive() {
        return isActive;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public String getLessonId() {
        return lessonId;
    }

    public long getSecretTime() {
        return secretTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getGroupMode() {
        return groupMode;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public String getStatus() {
        return status;
    }
}
