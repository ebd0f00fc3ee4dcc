/*
 * Holds one community article, built either from a server JSON object or from a row of the local
 * article table, and writes it back to that table. Counts, state and the viewer's favorite and
 * praise flags come only from JSON and change later through setters. Comments and labels are
 * attached by setters, and saveLabel writes the labels to a separate label table keyed by article
 * id. The static current field is one shared slot that callers set and read.
 */
package cn.cyronex.iat.community.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import java.util.List;

import org.json.JSONObject;

public class Article {
	
	/**
	 * Nothing in this class assigns it; whatever caller sets it last decides which article it
	 * holds.
	 */
	public static Article current;

	private String articleId;
	private String title;
	private String articleAbstract;
	private String data;
	private long time;
	private String createrId;
	private String createrNickname;
	private String createrHeadurl;
	private int favoriteNum;
	private int fabulouNum;
	private int commentNum;
	private String state;
	private int isfavorite;
	private int isfabulou;
	
	private List<Comment> comments;
	private List<String> labels;
	private String teamId;

	public Article(JSONObject json,String teamId) {
		// A teamId in the JSON wins over the argument, so the argument is only a fallback: JSON
		// teamId "t1" with argument "t2" gives "t1".
		this.teamId = json.has("teamId") ? json.optString("teamId") : teamId;
		this.articleId = json.optString("articleId");
		this.title = json.optString("title");
		// The JSON key summary feeds articleAbstract and dataResourceId feeds data; absent keys
		// give "" from optString and 0 from optInt or optLong.
		this.articleAbstract = json.optString("summary");
		this.data = json.optString("dataResourceId");
		this.time = json.optLong("createTime");
		this.favoriteNum = json.optInt("favoriteCnt");
		this.fabulouNum = json.optInt("praiseCnt");
		this.commentNum = json.optInt("commentCnt");
		this.state = json.optString("status");
		this.createrId = json.optString("creatorNo");
		this.createrNickname = json.optString("creatorNickname");
		this.createrHeadurl = json.optString("creatorHeadImg");
		// Both flags are ints from isFavorite and isPraise, 0 when the key is absent.
		this.isfavorite = json.optInt("isFavorite");
		this.isfabulou = json.optInt("isPraise");
	}
	
	/**
	 * Reads the row at the cursor's current position, so the cursor must already sit on a row that
	 * has these columns; teamId, state, counts and flags keep their defaults of null or 0.
	 */
	public Article(Cursor cursor) {
		this.articleId = cursor.getString(cursor.getColumnIndex("article_id"));
		this.title = cursor.getString(cursor.getColumnIndex("title"));
		this.articleAbstract = cursor.getString(cursor.getColumnIndex("article_abstract"));
		this.data = cursor.getString(cursor.getColumnIndex("data"));
		this.time = cursor.getLong(cursor.getColumnIndex("time"));
		this.createrId = cursor.getString(cursor.getColumnIndex("creater_id"));
		this.createrNickname = cursor.getString(cursor.getColumnIndex("creater_nickname"));
		this.createrHeadurl = cursor.getString(cursor.getColumnIndex("creater_headurl"));
	}
	
	@Override
	public boolean equals(Object o) {
		Article isExistArticle = (Article)o;
		if(this.getArticleId().equals(isExistArticle.getArticleId()))return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return articleId == null ? 0 : articleId.hashCode();
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}
	
	public void setFabulouNum(int fabulouNum) {
		this.fabulouNum = fabulouNum;
	}
	
	public void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}
	
	public void setIsfabulou(int isfabulou) {
		this.isfabulou = isfabulou;
	}
	
	public void setIsfavorite(int isfavorite) {
		this.isfavorite = isfavorite;
	}
	
	public void deleteArticle(EachDBManager dbManager) {
		// The where clause names only article_id, so rows with this id are matched whatever their
		// team_id.
		dbManager.deleteTable("article", "article_id=?", new String[]{this.articleId});
	}
	
	public void saveArticle(EachDBManager dbManager) {
		ContentValues values = new ContentValues();
		values.put("article_id", this.articleId);
		values.put("team_id", this.teamId);
		values.put("title", this.title);
		values.put("article_abstract", this.articleAbstract);
		values.put("data", this.data);
		values.put("time", this.time);
		values.put("creater_id", this.createrId);
		values.put("creater_nickname", this.createrNickname);
		values.put("creater_headurl", this.createrHeadurl);
		// The where clause and its arguments name the row by article_id and team_id together, in
		// that order.
		dbManager.rawInsert("article", values, "article_id = ? and team_id = ?", new String[]{this.articleId,this.teamId});
	}
	
	public void saveLabel(EachDBManager dbManager) {
		// Null labels write nothing; an empty list still writes a row whose data is "".
		if(labels != null) {
			String dataStr = "";
			for(int i = 0 ; i<labels.size() ; i++) {
				// Each label is wrapped in brackets and followed by a space: ["a", "b"] becomes
				// "[a] [b] ".
				dataStr += "["+labels.get(i)+"] ";
			}
			ContentValues values = new ContentValues();
			values.put("id", articleId);
			values.put("data", dataStr);
			dbManager.rawInsert("label", values, "id = ?", new String[]{articleId});
		}
	}
	
	public int getCommentNum() {
		return commentNum;
	}
	
	public String getArticleAbstract() {
		return articleAbstract;
	}

	public String getArticleId() {
		return articleId;
	}

	public List<Comment> getComments() {
		return comments;
	}
	
	public int getFabulouNum() {
		return fabulouNum;
	}

	public String getCreaterHeadurl() {
		return createrHeadurl;
	}

	public String getCreaterId() {
		return createrId;
	}

	public String getCreaterNickname() {
		return createrNickname;
	}

	public String getData() {
		return data;
	}
	
	public int getFavoriteNum() {
		return favoriteNum;
	}

	public int getIsfabulou() {
		return isfabulou;
	}
	
	public int getIsfavorite() {
		return isfavorite;
	}
	
	public List<String> getLabels() {
		return labels;
	}

	public String getState() {
		return state;
	}

	public long getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
	
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
}
