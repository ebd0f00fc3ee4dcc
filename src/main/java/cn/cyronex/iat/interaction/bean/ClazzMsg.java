/*
 * Represents one class message keyed by activity id plus sequence number, loaded from the clazzmsg
 * table or from a pushed JSON message and persisted through the database manager. The
 * state-changing methods each update the state or duration column of the row that matches that
 * actId/num pair; all but delete also mirror the new value in the field. Equality and hashing use
 * the same pair, so two instances for one row compare equal whatever their state. The playing and
 * downloaded flags live only in memory.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import java.io.Serializable;

import org.json.JSONObject;

public class ClazzMsg implements Serializable {
    private String actId;
    private long num;
    private String data;
    private String createrId;
    private String name;
    private String headImg;
    private String type;
    private String state;
    /**
     * Downloaded flag kept only in memory; neither constructor nor save touches it.
     */
    private boolean isDown;

    private int duration;

    /**
     * Playback flag held in memory only, with no matching column.
     */
    private boolean isPlaying;

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * The cursor must sit on a row that has every listed column; only this path fills duration.
     */
    public ClazzMsg(Cursor cursor) {
        actId = cursor.getString(cursor.getColumnIndex("act_id"));
        num = cursor.getLong(cursor.getColumnIndex("num"));
        data = cursor.getString(cursor.getColumnIndex("data"));
        createrId = cursor.getString(cursor.getColumnIndex("creater_id"));
        name = cursor.getString(cursor.getColumnIndex("creater_name"));
        headImg = cursor.getString(cursor.getColumnIndex("head_img"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        state = cursor.getString(cursor.getColumnIndex("state"));
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
    }

    /**
     * Maps the pushed message keys onto the fields. Duration is not read here and stays 0, and
     * missing keys give empty strings and num 0.
     */
    public ClazzMsg(JSONObject __radioStartClassMsg) {
        actId = __radioStartClassMsg.optString("actId");
        state = __radioStartClassMsg.optString("state");
        type = __radioStartClassMsg.optString("type");
        data = __radioStartClassMsg.optString("content");
        name = __radioStartClassMsg.optString("creatorName");
        headImg = __radioStartClassMsg.optString("creatorHead");
        createrId = __radioStartClassMsg.optString("creatorId");
        num = __radioStartClassMsg.optLong("num");
    }

    /**
     * Marks the row DEL in the database only; the state field keeps its old value.
     */
    public void delete(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("state", "DEL");
        dbManager.updateTable("clazzmsg", values, "act_id = ? and num = ?", new String[]{actId, num + ""});
    }

    /**
     * Equality ignores everything but actId and num, e.g. actId "a1" with num 3 equals any other
     * "a1"/3 message whatever its state or data.
     */
    @Override
    public boolean equals(Object obj) {
        ClazzMsg msg = (ClazzMsg) obj;
        return actId.equals(msg.getActId()) && num == msg.getNum();
    }

    /**
     * Combines the actId hash with num folded to an int by XORing its high and low 32 bits. For
     * example, actId "a" (hash 97) and num 5 give 97*31+5 = 3012, so equal messages hash alike.
     */
    @Override
    public int hashCode() {
        return (actId == null ? 0 : actId.hashCode()) * 31 + (int) (num ^ (num >>> 32));
    }

    public String getActId() {
        return actId;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getData() {
        return data;
    }

    public int getDuration() {
        return duration;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getName() {
        return name;
    }

    public long getNum() {
        return num;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public boolean isDown() {
        return isDown;
    }

    /**
     * Writes every column except duration, and passes the actId/num pair as the selection that
     * identifies the row.
     */
    public void save(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("act_id", actId);
        values.put("num", num);
        values.put("data", data);
        values.put("creater_id", createrId);
        values.put("creater_name", name);
        values.put("head_img", headImg);
        values.put("type", type);
        values.put("state", state);
        dbManager.rawInsert("clazzmsg", values, "act_id = ? and num = ?", new String[]{actId, num + ""});
    }

    /**
     * Sets state CHEXIAO in both the row and this object.
     */
    public void setChexiao(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("state", "CHEXIAO");
        dbManager.updateTable("clazzmsg", values, "act_id = ? and num = ?", new String[]{actId, num + ""});
        state = "CHEXIAO";
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /**
     * Stores duration in the row and then in the field, since save never writes that column.
     */
    public void setDuration(EachDBManager dbManager, int duration) {
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        dbManager.updateTable("clazzmsg", values, "act_id = ? and num = ?", new String[]{actId, num + ""});
        this.duration = duration;
    }

    public void setPlayed(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("state", "PLAYED");
        dbManager.updateTable("clazzmsg", values, "act_id = ? and num = ?", new String[]{actId, num + ""});
        state = "PLAYED";
    }

}
