/*
 * Models one content item of an activity, with its resource data, answer, correct answer and
 * score, where type "4" items own child Content rows linked by p_id and type "2" items may own
 * Option rows. Instances come from a cursor row or from server JSON in an "old" or newer key
 * layout, and save inserts the row and then recursively inserts children or options. Children and
 * options are loaded lazily from the database into cached lists that the get and save methods
 * share. The update methods write a subset of columns to the row that matches contentId and an
 * activity id, and mirror most values in the fields.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.cyronex.iat.bean.DataResource;
import cn.cyronex.iat.utils.EachDBManager;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content {
    private String actId;
    private String contentId;
    private String type;
    private DataResource data;
    private String title;
    private int seqNum;
    /**
     * Cache of child rows whose p_id equals this contentId; it stays null until first loaded or
     * filled by save, and it is never reloaded afterwards.
     */
    private List<Content> contents;
    private int score;
    private int gotScore;
    private DataResource correct;
    private DataResource answer;
    /**
     * Cache of this content's option rows, filled lazily by getOption/getOptions or by save.
     */
    private List<Option> options;
    private String allowMult;
    private String notation;

    private boolean isDown;

    /**
     * Read from the cache_data column and changed by setCache; save does not write it.
     */
    private String cacheData;

    public String getCacheData() {
        return cacheData;
    }

    /**
     * Content id of the parent; children of a type "4" item carry that item's contentId here.
     */
    private String pId;

    private int optionNum;

    public String getpId() {
        return pId;
    }

    /**
     * Layout tag given to the JSON constructor and handed on to children in save. It is not read
     * from the cursor, so it is null for loaded rows.
     */
    private String state;

    private long len;

    public long getLen() {
        return len;
    }

    /**
     * Writes len to the row keyed by contentId and the field actId, then updates the field.
     */
    public void setLen(EachDBManager dbManager, long len) {
        ContentValues values = new ContentValues();
        values.put("len", len);
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
        this.len = len;
    }

    /**
     * Requires a cursor on a content row with every listed column; each DataResource pairs a type
     * column with its data column.
     */
    public Content(Cursor cursor) {
        actId = cursor.getString(cursor.getColumnIndex("act_id"));
        contentId = cursor.getString(cursor.getColumnIndex("content_id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        seqNum = cursor.getInt(cursor.getColumnIndex("seq_num"));
        type = cursor.getString(cursor.getColumnIndex("content_type"));
        data = new DataResource(cursor.getString(cursor.getColumnIndex("content_data_type")), cursor.getString(cursor.getColumnIndex("content_data")));
        allowMult = cursor.getString(cursor.getColumnIndex("allowMult"));
        score = cursor.getInt(cursor.getColumnIndex("score"));
        gotScore = cursor.getInt(cursor.getColumnIndex("gotScore"));
        correct = new DataResource(cursor.getString(cursor.getColumnIndex("correct_data_type")), cursor.getString(cursor.getColumnIndex("correct_data")));
        answer = new DataResource(cursor.getString(cursor.getColumnIndex("answer_data_type")), cursor.getString(cursor.getColumnIndex("answer_data")));
        notation = cursor.getString(cursor.getColumnIndex("notation"));
        cacheData = cursor.getString(cursor.getColumnIndex("cache_data"));
        pId = cursor.getString(cursor.getColumnIndex("p_id"));
        optionNum = cursor.getInt(cursor.getColumnIndex("option_num"));
        len = cursor.getLong(cursor.getColumnIndex("len"));
    }

    /**
     * state must be non-null: "old" selects the legacy key set and any other value selects the
     * newer one.
     */
    public Content(JSONObject contentJson, String pId, String actId, String state) {
        if (state.equals("old")) {
            title = contentJson.optString("str");
            String newfile;
            // A name ending in .pptx or .xlsx loses its last character, e.g. "deck.pptx" becomes
            // "deck.ppt". A name with a dot after its first character is kept as is, and any other
            // name gets ".jpg" appended, e.g. "img01" becomes "img01.jpg".
            if (contentJson.optString("file").toLowerCase().endsWith(".pptx")
                    || contentJson.optString("file").toLowerCase().endsWith(".xlsx"))
                newfile = contentJson.optString("file").substring(0, contentJson.optString("file").length() - 1);
            else if (contentJson.optString("file").indexOf(".") > 0)
                newfile = contentJson.optString("file");
            else
                newfile = contentJson.optString("file") + ".jpg";
            // Without text the item becomes a type "2" file resource; with text, the text itself
            // becomes type "1" data and the title is cleared.
            if (title == null || TextUtils.isEmpty(title)) {
                data = new DataResource("2", newfile);
            } else {
                data = new DataResource("1", title);
                title = null;
            }
            type = contentJson.optString("type");
            // old-format contents take the passed-in id as their content id
            contentId = actId;
            // optionNum is expected as "count_flag". For example, "4_1" gives allowMult "1" here
            // and optionNum 4 below, and a value without an underscore or a numeric count makes
            // these lines throw.
            allowMult = contentJson.optString("optionNum").split("_")[1];
            // An absent corrects key falls back to "000000".
            correct = new DataResource("1", contentJson.has("corrects") ? contentJson.optString("corrects") : "000000");
            // A replyType of 0, which optInt also returns when the key is absent, maps to answer
            // type "1"; any other value is kept as a string.
            answer = new DataResource((contentJson.optInt("replyType") == 0) ? "1" : contentJson.optString("replyType"), contentJson.optString("answer"));
            optionNum = Integer.parseInt(contentJson.optString("optionNum").split("_")[0]);
            score = contentJson.optInt("score");
            gotScore = contentJson.optInt("gotScore");
        } else {
            contentId = contentJson.optString("content_id");
            // Applies the same .pptx/.xlsx trimming as the old layout, but without the .jpg
            // fallback.
            String newfile = contentJson.optString("content_data").toLowerCase().endsWith(".pptx") || contentJson.optString("content_data").toLowerCase().endsWith(".xlsx") ?
                    contentJson.optString("content_data").substring(0, contentJson.optString("content_data").length() - 1) : contentJson.optString("content_data");
            data = new DataResource(contentJson.optString("content_data_type"), newfile);
            // title is null here when marks is absent, whereas updateCenterContent stores an empty
            // string in that case.
            title = contentJson.has("marks") ? contentJson.optString("marks") : null;
            seqNum = contentJson.optInt("seq");
            type = contentJson.optString("content_type");
            allowMult = contentJson.optString("allow_mult");
            // Prefers correct_data and falls back to corrects; the answer likewise prefers
            // reply_type and answer_data over answer_data_type and content_answer_data.
            correct = new DataResource(contentJson.optString("correct_data_type"), contentJson.optString(contentJson.has("correct_data") ? "correct_data" : "corrects"));
            optionNum = contentJson.optInt("option_num");
            answer = new DataResource(contentJson.optString(contentJson.has("reply_type") ? "reply_type" : "answer_data_type"), contentJson.optString(contentJson.has("answer_data") ? "answer_data" : "content_answer_data"));
            score = contentJson.optInt("score");
            // gotScore stays 0 unless the JSON carries it.
            if (contentJson.has("gotScore"))
                gotScore = contentJson.optInt("gotScore");
        }
        this.state = state;
        this.actId = actId;
        this.pId = pId;
    }

    /**
     * Stores the correct answer (corrects first, else correct_data) and the given score in both
     * the row and the fields. The row is matched by the actId argument, not the field.
     */
    public void close(EachDBManager dbManager, JSONObject contentJson, int gotScore, String actId) {
        ContentValues values = new ContentValues();
        values.put("correct_data", contentJson.optString(contentJson.has("corrects") ? "corrects" : "correct_data"));
        values.put("gotScore", gotScore);
        correct.setData((String) values.get("correct_data"));
        this.gotScore = gotScore;
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
    }

    public String getActId() {
        return actId;
    }

    public String getAllowMult() {
        return allowMult;
    }

    public DataResource getAnswer() {
        return answer;
    }

    /**
     * Loads children into the shared contents cache on first use, then scans it: the last child
     * with an equal id wins, and null means no match. Rows added to the table after caching are
     * not seen.
     */
    public Content getContent(EachDBManager dbManager, String contentId) {
        if (contents == null) {
            contents = new ArrayList<>();
            Cursor cursor = dbManager.rawQuery("content", null, "p_id = ? and act_id = ?", new String[]{this.contentId, actId}, null, null);
            while (cursor.moveToNext()) {
                contents.add(new Content(cursor));
            }
            cursor.close();
        }
        Content content = null;
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).getContentId().equals(contentId))
                content = contents.get(i);
        }
        return content;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Picks a fixed label from type; type "2" is split by whether allowMult is "1", and any type
     * other than "1", "2" or "3" gets the last label.
     */
    public String getContentType() {
        if (type.equals("1")) {
            return "下发资料";
        } else if (type.equals("2")) {
            if (allowMult.equals("1"))
                return "多选题";
            else
                return "单选题";
        } else if (type.equals("3")) {
            return "主观题";
        } else {
            return "试卷";
        }
    }

    /**
     * Shares the lazy cache with getContent and sorts it in place by ascending seqNum on every
     * call. The list returned is the cache itself, so changes to it carry into later calls.
     */
    public List<Content> getContents(EachDBManager dbManager) {
        if (contents == null) {
            contents = new ArrayList<>();
            Cursor cursor = dbManager.rawQuery("content", null, "p_id = ? and act_id = ?", new String[]{contentId, actId}, null, null);
            while (cursor.moveToNext()) {
                contents.add(new Content(cursor));
            }
            cursor.close();
        }
        Collections.sort(contents, new Comparator<Content>() {
            @Override
            public int compare(Content lhs, Content rhs) {
                if (lhs.getSeqNum() > rhs.getSeqNum())
                    return 1;
                else if (lhs.getSeqNum() == rhs.getSeqNum())
                    return 0;
                else
                    return -1;
            }
        });
        return contents;
    }

    public DataResource getCorrect() {
        return correct;
    }

    /**
     * Each '1' among the first six characters of the correct data becomes 'A' plus its position.
     * For "101000" the result begins "AC", and the string is always seven chars long, with '\0'
     * filling the slots after the last letter.
     */
    public String getCorrectsAbc() {
        char[] results = new char[7];
        int j = 0;
        for (int i = 0; i < correct.getData().length() && i < 6; i++) {
            if (correct.getData().charAt(i) == '1') {
                results[j] = (char) (65 + i);
                j++;
            }
        }
        results[j] = '\0';
        return new String(results);
    }

    public DataResource getData() {
        return data;
    }

    public int getGotScore() {
        return gotScore;
    }

    public String getNotation() {
        return notation;
    }

    /**
     * Loads options lazily as getOptions does and returns the last one whose seqNum equals seq, or
     * null.
     */
    public Option getOption(int seq, EachDBManager dbManager) {
        if (options == null) {
            options = new ArrayList<>();
            Cursor cursor = dbManager.rawQuery("option", null, "content_id = ? and act_id = ?", new String[]{contentId, actId}, null, null);
            while (cursor.moveToNext()) {
                options.add(new Option(cursor));
            }
            cursor.close();
        }
        Option qOption = null;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getSeqNum() == seq)
                qOption = options.get(i);
        }
        return qOption;
    }

    public int getOptionNum() {
        return optionNum;
    }

    /**
     * Sorts the cached options in place by ascending seqNum and returns the cache itself.
     */
    public List<Option> getOptions(EachDBManager dbManager) {
        if (options == null) {
            options = new ArrayList<>();
            Cursor cursor = dbManager.rawQuery("option", null, "content_id = ? and act_id = ?", new String[]{contentId, actId}, null, null);
            while (cursor.moveToNext()) {
                options.add(new Option(cursor));
            }
            cursor.close();
        }
        Collections.sort(options, new Comparator<Option>() {
            @Override
            public int compare(Option lhs, Option rhs) {
                if (lhs.getSeqNum() > rhs.getSeqNum())
                    return 1;
                else if (lhs.getSeqNum() == rhs.getSeqNum())
                    return 0;
                return -1;
            }
        });
        return options;
    }

    public int getScore() {
        return score;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores answer_data from the JSON along with the score. The column gets the score clamped at
     * 0 (e.g. -2 becomes 0), while the field keeps the raw value.
     */
    public void groupClose(EachDBManager dbManager, JSONObject contentJson, int gotScore, String actId) {
        ContentValues values = new ContentValues();
        values.put("answer_data", contentJson.optString("answer_data"));
        values.put("gotScore", gotScore > 0 ? gotScore : 0);
        answer.setData((String) values.get("answer_data"));
        this.gotScore = gotScore;
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
    }

    public boolean isDown() {
        return isDown;
    }

    /**
     * Inserts this content's row (without notation, cache_data or len) and then handles children.
     * A type "4" item turns each entry of its items array into a child with this contentId as
     * parent, saves it and caches it, so it needs that array to be present. A type "2" item with a
     * non-empty options array saves each Option and caches it.
     */
    public void save(JSONObject contentJson, EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("act_id", actId);
        values.put("content_id", contentId);
        values.put("seq_num", seqNum);
        values.put("content_type", type);
        values.put("title", title);
        values.put("content_data_type", data.getType());
        values.put("content_data", data.getData());
        values.put("allowMult", allowMult);
        values.put("correct_data_type", correct.getType());
        values.put("correct_data", correct.getData());
        values.put("answer_data_type", answer.getType());
        values.put("answer_data", answer.getData());
        values.put("score", score);
        values.put("gotScore", gotScore);
        values.put("p_id", pId);
        values.put("option_num", optionNum);
        dbManager.rawOnlyInsert("content", values);
        if (type.equals("4")) {
            if (contents == null)
                contents = new ArrayList<>();
            JSONArray item_contents = contentJson.optJSONArray("items");
            for (int i = 0; i < item_contents.length(); i++) {
                JSONObject jsonObject = item_contents.optJSONObject(i);
                // Children inherit this item's actId and layout state, and the recursive save lets
                // nested type "4" items store their own children.
                Content content = new Content(jsonObject, contentId, actId, state);
                content.save(jsonObject, dbManager);
                contents.add(content);
            }
        } else if (type.equals("2") && contentJson.has("options")) {
            if (contentJson.optJSONArray("options").length() > 0) {
                if (options == null) {
                    options = new ArrayList<>();
                }
                JSONArray option_array = contentJson.optJSONArray("options");
                for (int i = 0; i < option_array.length(); i++) {
                    JSONObject jsonObject = option_array.optJSONObject(i);
                    Option option = new Option(jsonObject, contentId, actId);
                    option.save(dbManager);
                    options.add(option);
                }
            }
        }
    }

    /**
     * Writes the answer to the row selected by the actId argument, then mirrors it in the answer
     * resource.
     */
    public void setAnswer(EachDBManager dbManager, String answer, String actId) {
        ContentValues values = new ContentValues();
        values.put("answer_data", answer);
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
        this.answer.setData(answer);
    }

    public void setCache(EachDBManager dbManager, String cacheData, String actId) {
        ContentValues values = new ContentValues();
        values.put("cache_data", cacheData);
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
        this.cacheData = cacheData;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /**
     * When unzipPath is given and both the new sound path and the current notation are non-empty,
     * the old notation directory is removed. This happens only if the directory exists and lies
     * strictly inside unzipPath; the score, notation and optional title are then saved.
     */
    public void setGotScore(EachDBManager dbManager, int gotScore, String actId, String title, String sondPath, String unzipPath) {
        if (unzipPath != null) {
            if (Utils.isNoEmpty(sondPath) && Utils.isNoEmpty(this.notation)) {
                File file = new File(unzipPath + "/" + this.notation);
                if (file.exists() && isUnderDir(unzipPath, this.notation)) {
                    Utils.deleteDir(new File(unzipPath + "/" + this.notation));
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("gotScore", gotScore);
        // The column is written only for a non-null path, but the field below takes sondPath even
        // when it is null.
        if (sondPath != null)
            values.put("notation", sondPath);
        if (title != null) {
            values.put("title", title);
            this.title = title;
        }
        this.gotScore = gotScore;
        this.notation = sondPath;
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Resolves both paths canonically and requires the target to start with the base plus a
     * separator and to be longer than that prefix. The base itself, or a name such as "../x" that
     * leaves it, therefore returns false, and so does an IOException.
     */
    private static boolean isUnderDir(String dir, String name) {
        try {
            String base = new File(dir + "/").getCanonicalPath();
            String target = new File(dir + "/" + name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The column takes corrects (else correct_data), but the field takes only corrects, which is
     * empty when absent. If score is positive and corrects equals the stored answer exactly, e.g.
     * both "0100", gotScore becomes that score; otherwise it is left unchanged. Only a row whose
     * p_id is "-1" can match.
     */
    public void update(EachDBManager dbManager, JSONObject jsonObject, String classId) {
        ContentValues values = new ContentValues();
        values.put("correct_data", jsonObject.optString(jsonObject.has("corrects") ? "corrects" : "correct_data"));
        correct.setData(jsonObject.optString("corrects"));
        if (jsonObject.optInt("score") > 0 && jsonObject.optString("corrects").equals(answer.getData())) {
            values.put("gotScore", jsonObject.optInt("score"));
            gotScore = jsonObject.optInt("score");
        }
        dbManager.updateTable("content", values, "content_id = ? and p_id = ? and act_id = ?", new String[]{contentId, "-1", classId});
    }

    /**
     * Refreshes an existing row from newer-layout JSON without inserting, and brings known
     * children and options in step; unzipPath serves only for the file checks.
     */
    public void updateCenterContent(String actId, JSONObject contentJson, String pId, EachDBManager dbManager, String unzipPath) {
        seqNum = contentJson.optInt("seq");
        type = contentJson.optString("content_type");
        String newfile = contentJson.optString("content_data").toLowerCase().endsWith(".pptx") || contentJson.optString("content_data").toLowerCase().endsWith(".xlsx") ?
                contentJson.optString("content_data").substring(0, contentJson.optString("content_data").length() - 1) : contentJson.optString("content_data");
        // An existing data path is kept when its file exists under unzipPath; otherwise the
        // incoming, trimmed path replaces it.
        if (data.getData() == null || TextUtils.isEmpty(data.getData()) || !new File(unzipPath + "/" + data.getData()).exists()) {
            data = new DataResource(contentJson.optString("content_data_type"), newfile);
        } else {
            data = new DataResource(contentJson.optString("content_data_type"), data.getData());
        }
        allowMult = contentJson.optString("allow_mult");
        title = contentJson.optString("marks");
        // The old correct data is deleted from disk when it names an existing path strictly inside
        // unzipPath, before the new value replaces it.
        if (Utils.isNoEmpty(correct.getData()) && new File(unzipPath + "/" + correct.getData()).exists()
                && isUnderDir(unzipPath, correct.getData()))
            Utils.deleteDir(new File(unzipPath + "/" + correct.getData()));
        correct = new DataResource(contentJson.optString("correct_data_type"), contentJson.optString(contentJson.has("correct_data") ? "correct_data" : "corrects"));
        // The answer keeps its data and takes only the new reply_type.
        answer = new DataResource(contentJson.optString("reply_type"), answer.getData());
        optionNum = contentJson.optInt("option_num");
        this.pId = pId;
        ContentValues values = new ContentValues();
        // score and gotScore are written only when present, so absent keys leave the stored values
        // untouched.
        if (contentJson.has("score")) {
            score = contentJson.optInt("score");
            values.put("score", score);
        }
        if (contentJson.has("gotScore")) {
            gotScore = contentJson.optInt("gotScore");
            values.put("gotScore", gotScore);
        }
        values.put("seq_num", seqNum);
        values.put("content_type", type);
        values.put("title", title);
        values.put("content_data_type", data.getType());
        values.put("content_data", data.getData());
        values.put("allowMult", allowMult);
        values.put("correct_data_type", correct.getType());
        values.put("correct_data", correct.getData());
        values.put("answer_data_type", answer.getType());
        values.put("answer_data", answer.getData());
        values.put("p_id", pId);
        values.put("option_num", optionNum);
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, actId});
        // Only children already found by getContent are updated, with this contentId as their
        // parent, and unknown ids are skipped rather than inserted. A missing items array throws
        // JSONException, which is caught and printed.
        if (type.equals("4")) {
            try {
                JSONArray item_contents = contentJson.getJSONArray("items");
                for (int i = 0; i < item_contents.length(); i++) {
                    JSONObject jsonObject = item_contents.getJSONObject(i);
                    Content content = getContent(dbManager, jsonObject.optString("content_id"));
                    if (content != null)
                        content.updateCenterContent(actId, jsonObject, contentId, dbManager, unzipPath);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2") && contentJson.has("options")) {
            try {
                JSONArray option_array = contentJson.getJSONArray("options");
                for (int i = 0; i < option_array.length(); i++) {
                    JSONObject jsonObject = option_array.getJSONObject(i);
                    Option option = getOption(jsonObject.optInt("seq"), dbManager);
                    if (option != null)
                        option.update(jsonObject, dbManager);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Overwrites the answer and the score from the JSON; a missing gotScore becomes 0.
     */
    public void updateGroupMax(EachDBManager dbManager, JSONObject jsonObject, String classId) {
        ContentValues values = new ContentValues();
        values.put("answer_data", jsonObject.optString("answer_data"));
        answer.setData(jsonObject.optString("answer_data"));
        values.put("gotScore", jsonObject.optInt("gotScore"));
        gotScore = jsonObject.optInt("gotScore");
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, classId});
    }

    /**
     * Works like update without the scoring check: the column takes corrects or correct_data, the
     * field takes only corrects, and gotScore is copied, becoming 0 when absent.
     */
    public void updateMax(EachDBManager dbManager, JSONObject jsonObject, String classId) {
        ContentValues values = new ContentValues();
        values.put("correct_data", jsonObject.optString(jsonObject.has("corrects") ? "corrects" : "correct_data"));
        correct.setData(jsonObject.optString("corrects"));
        values.put("gotScore", jsonObject.optInt("gotScore"));
        gotScore = jsonObject.optInt("gotScore");
        dbManager.updateTable("content", values, "content_id = ? and act_id = ?", new String[]{contentId, classId});
    }
}
