/*
 * Holds one team member, read from a JSON object or from a row of the local member table, and
 * saves, deletes or refreshes itself. The JSON constructor splits the clazz value into department
 * and class parts, while the cursor constructor reads both parts back as they were stored. Table
 * rows are addressed by member_id together with team_id.
 */
package cn.cyronex.iat.community.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Member {
	
	private String memberId;
	private String teamId;
	private String truename;
	private String nickname;
	private String headUrl;
	private String department;
	private String clazz;
	
	public Member(JSONObject json) {
		this.teamId = json.optString("teamId");
		this.memberId = json.optString("id");
		this.truename = json.optString("truename");
		this.nickname = json.has("nickname") ? json.optString("nickname") : "";
		this.headUrl = json.optString("headImg");
		String clazzData = "";
		// Without a clazz key, department and clazz both become "".
		if(json.has("clazz")) {
			clazzData = json.optString("clazz");
			// The last '>' splits the value: "A>B>C" gives department "A>B" and clazz "C". With
			// no '>', department is "" and clazz is the whole value.
			int judge = clazzData.lastIndexOf(">");
			this.department = judge >= 0 ? clazzData.substring(0,judge) : "";
			this.clazz = clazzData.substring(judge+1);
		}else {
			this.department = "";
			this.clazz = "";
		}
	}
	
	/**
	 * The cursor must already sit on a row that has all seven columns.
	 */
	public Member(Cursor cursor) {
		this.memberId = cursor.getString(cursor.getColumnIndex("member_id"));
		this.teamId = cursor.getString(cursor.getColumnIndex("team_id"));
		this.truename = cursor.getString(cursor.getColumnIndex("truename"));
		this.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
		this.headUrl = cursor.getString(cursor.getColumnIndex("headurl"));
		this.department = cursor.getString(cursor.getColumnIndex("department"));
		this.clazz = cursor.getString(cursor.getColumnIndex("clazz"));
	}
	
	public String getClazz() {
		return clazz;
	}
	public String getDepartment() {
		return department;
	}
	public String getHeadUrl() {
		return headUrl;
	}
	public String getMemberId() {
		return memberId;
	}
	public String getNickname() {
		return nickname;
	}
	public String getTeamId() {
		return teamId;
	}
	public String getTruename() {
		return truename;
	}
	
	@Override
	public boolean equals(Object o) {
		Member isExistMember = (Member)o;
		if(this.getMemberId().equals(isExistMember.getMemberId()))return true;
		return false;
	}
	
	public void save(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("member_id", memberId);
		values.put("team_id", teamId);
		values.put("truename", truename);
		values.put("nickname", nickname);
		values.put("headurl", headUrl);
		values.put("department", department);
		values.put("clazz", clazz);
		dbManager.rawInsert("member", values,"member_id = ? and team_id = ?", new String[]{memberId,teamId});
	}
	
	/**
	 * Copies every field except memberId, so identity is kept; teamId is copied too, and a later
	 * save or delete then targets the row under the new team.
	 */
	public void update(Member member) {
		this.teamId = member.getTeamId();
		this.truename = member.getTruename();
		this.nickname = member.getNickname();
		this.headUrl = member.getHeadUrl();
		this.department = member.getDepartment();
		this.clazz = member.getClazz();
	}
	
	public void delete(EachDBManager dbManager) {
		// Deletes by member_id and team_id, the same key that save uses.
		dbManager.deleteTable("member", "member_id = ? and team_id = ?", new String[]{this.memberId,this.teamId});
	}
}
