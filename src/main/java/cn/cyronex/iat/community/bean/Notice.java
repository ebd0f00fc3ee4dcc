/*
 * Holds one team notice, built from a JSON object or from a row of the notice table, and writes
 * itself to that table. The static current field is one shared slot that callers set and read.
 */
package cn.cyronex.iat.community.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Notice {
	
	public static Notice current;
	
	private String noticeId;
	private String data;
	private long time;
	private String createrId;
	private String createrName;
	private String title;
	private String teamId;
	private String headurl;
	public Notice(JSONObject json) {
		this.teamId = json.optString("teamId");
		// noticeId comes from the JSON key articleId, data from objectInfo and headurl from
		// creatorHeadImg; absent keys give "" or 0.
		this.noticeId = json.optString("articleId");
		this.createrId = json.optString("creatorNo");
		this.data = json.optString("objectInfo");
		this.time = json.optLong("createTime");
		this.createrName = json.optString("creatorNickname");
		this.title = json.optString("title");
		this.headurl = json.optString("creatorHeadImg");
	}
	
	/**
	 * Uses the same column names that save writes, so a saved notice reads back with every field
	 * set; the cursor must already sit on a row.
	 */
	public Notice(Cursor cursor) {
		this.teamId = cursor.getString(cursor.getColumnIndex("team_id"));
		this.noticeId = cursor.getString(cursor.getColumnIndex("notice_id"));;
		this.data = cursor.getString(cursor.getColumnIndex("data"));;
		this.time = cursor.getLong(cursor.getColumnIndex("time"));
		this.createrId = cursor.getString(cursor.getColumnIndex("creater_id"));
		this.createrName = cursor.getString(cursor.getColumnIndex("creater_name"));
		this.title = cursor.getString(cursor.getColumnIndex("title"));
		this.headurl = cursor.getString(cursor.getColumnIndex("creater_headurl"));
	}
	
	public String getCreaterId() {
		return createrId;
	}
	public String getCreaterName() {
		return createrName;
	}
	public String getData() {
		return data;
	}
	public String getHeadurl() {
		return headurl;
	}
	public String getNoticeId() {
		return noticeId;
	}
	public String getTeamId() {
		return teamId;
	}
	public long getTime() {
		return time;
	}
	public String getTitle() {
		return title;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		Notice isExistAq = (Notice)o;
		if(this.getNoticeId().equals(isExistAq.getNoticeId())) 
			result = true;
		return result;
	}
	
	public void save(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("team_id", teamId);
		values.put("notice_id", noticeId);
		values.put("data", data);
		values.put("time", time);
		values.put("creater_name", createrName);
		values.put("title", title);
		values.put("creater_id", createrId);
		values.put("creater_headurl", headurl);
		// The where clause names only notice_id, so team_id is not part of the match.
		dbManager.rawInsert("notice", values,"notice_id = ?", new String[]{noticeId});
	}
}
