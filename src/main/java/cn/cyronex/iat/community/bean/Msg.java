/*
 * Holds one chat message from JSON or from a row of the message table, with methods that write a
 * state change to the table and then mirror it in memory. State strings are NORMAL or CHEXIAO from
 * JSON, PLAYED and CHEXIAO from the setters, and DEL written by delete. Duration reaches the table
 * only through setDuration and comes back through the cursor constructor; isPlaying exists only in
 * memory.
 */
package cn.cyronex.iat.community.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import java.io.Serializable;

import org.json.JSONObject;

public class Msg implements Serializable{

	private String msgId;
	private String teamId;
	private String type;
	private String state;
	private String data;
	private String createrId;
	private String aqId;
	private long time;
	private int duration;
	/**
	 * Not stored in the table; it starts false in both constructors.
	 */
	private boolean isPlaying;
	
	public Msg(JSONObject json) {
		this.msgId = json.optString("id");
		this.teamId = json.optString("toId");
		this.time = json.optLong("createTime");
		this.type = json.optString("chatType");
		// Only a status of exactly "QUASH" gives "CHEXIAO"; any other value or an absent key gives
		// "NORMAL".
		this.state = json.has("status") && json.optString("status").equals("QUASH")  ? "CHEXIAO" : "NORMAL";
		this.data = json.optString("data");
		this.createrId = json.optString("creatorId");
		this.aqId = json.optString("articleId");
	}
	
	/**
	 * Unlike the JSON constructor, this reads msg_duration, so duration is 0 only for messages
	 * built from JSON.
	 */
	public Msg(Cursor cursor) {
		this.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
		this.teamId = cursor.getString(cursor.getColumnIndex("team_id"));
		this.type = cursor.getString(cursor.getColumnIndex("type"));
		this.state = cursor.getString(cursor.getColumnIndex("state"));
		this.data = cursor.getString(cursor.getColumnIndex("data"));
		this.time = cursor.getLong(cursor.getColumnIndex("time"));
		this.createrId = cursor.getString(cursor.getColumnIndex("creater_id"));
		this.aqId = cursor.getString(cursor.getColumnIndex("aq_id"));
		this.duration = cursor.getInt(cursor.getColumnIndex("msg_duration"));
	}
	
	public String getAqId() {
		return aqId;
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
	public String getMsgId() {
		return msgId;
	}
	public String getState() {
		return state;
	}
	public String getTeamId() {
		return teamId;
	}
	public long getTime() {
		return time;
	}
	public String getType() {
		return type;
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	
	
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		Msg isExistMsg = (Msg)o;
		if(this.getMsgId().equals(isExistMsg.getMsgId())) 
			result = true;
		return result;
	}
	
	
	public void save(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msgId);
		values.put("team_id", teamId);
		values.put("type", type);
		values.put("state", state);
		values.put("data", data);
		values.put("time", time);
		values.put("creater_id", createrId);
		values.put("aq_id", aqId);
		// Matched by msg_id alone, and msg_duration is not written, so a duration set earlier is
		// left to setDuration.
		dbManager.rawInsert("message", values,"msg_id = ?", new String[]{msgId});
	}
	
	/**
	 * The table is updated first and the field after, so memory and row both read PLAYED once the
	 * call returns.
	 */
	public void setPlayed(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("state", "PLAYED");
		dbManager.updateTable("message", values, "msg_id = ? and team_id = ?",  new String[]{msgId,teamId});
		this.state = "PLAYED";
	}
	
	public void setDuration(EachDBManager dbManager,int duration) {
		ContentValues values = new ContentValues();
		values.put("msg_duration", duration);
		// This update matches on msg_id alone, while the state updates also require team_id.
		dbManager.updateTable("message", values, "msg_id = ?",  new String[]{msgId});
		this.duration = duration;
	}
	
	public void setChexiao(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("state", "CHEXIAO");
		dbManager.updateTable("message", values, "msg_id = ? and team_id = ?",  new String[]{msgId,teamId});
		this.state = "CHEXIAO";
	}
	
	/**
	 * Marks the row DEL instead of removing it, and the in-memory state stays unchanged.
	 */
	public void delete(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("state", "DEL");
		dbManager.updateTable("message", values, "msg_id = ? and team_id = ?",  new String[]{msgId,teamId});
	}
	
}
