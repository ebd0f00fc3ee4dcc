/*
 * Stores one option of an activity's content item and maps it between server JSON, a cursor row
 * and the "option" table. An option is identified by act id, content id and sequence number
 * together. save inserts a fresh row with all five values, while update rewrites only the data
 * type and data of the row matching all three keys.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Option {
    private String actId;
    private String contentId;
    private String data;
    private String dataType;
    private int seqNum;

    public Option(Cursor cursor) {
        this.actId = cursor.getString(cursor.getColumnIndex("act_id"));
        this.contentId = cursor.getString(cursor.getColumnIndex("content_id"));
        this.seqNum = cursor.getInt(cursor.getColumnIndex("seq_num"));
        this.dataType = cursor.getString(cursor.getColumnIndex("option_data_type"));
        this.data = cursor.getString(cursor.getColumnIndex("option_data"));
    }

    /**
     * The JSON may name the type dataType or data_type, with dataType tried first; the two ids
     * come from the caller, not from the JSON.
     */
    public Option(JSONObject option, String contentId, String actId) {
        this.actId = actId;
        this.contentId = contentId;
        this.seqNum = option.optInt("seq");
        this.dataType = option.optString(option.has("dataType") ? "dataType" : "data_type");
        this.data = option.optString("data");
    }

    public String getActId() {
        return actId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getData() {
        return data;
    }

    public String getDataType() {
        return dataType;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void save(EachDBManager dbManager) {
        ContentValues options = new ContentValues();
        options.put("act_id", actId);
        options.put("content_id", contentId);
        options.put("seq_num", seqNum);
        options.put("option_data_type", dataType);
        options.put("option_data", data);
        dbManager.rawOnlyInsert("option", options);
    }

    /**
     * seqNum is turned into text for the where clause, e.g. 2 becomes "2".
     */
    public void update(JSONObject option, EachDBManager dbManager) {
        dataType = option.optString(option.has("dataType") ? "dataType" : "data_type");
        data = option.optString("data");
        ContentValues values = new ContentValues();
        values.put("option_data_type", dataType);
        values.put("option_data", data);
        dbManager.updateTable("option", values, "act_id = ? and content_id = ? and seq_num = ?", new String[]{actId, contentId, seqNum + ""});
    }
}
