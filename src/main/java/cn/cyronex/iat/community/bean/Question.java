/*
 * Holds one question built only from a JSON object; unlike the other classes here it has no cursor
 * constructor and no database methods. Labels are never read from JSON and come only through
 * setLabels. The static current field is one shared slot for callers.
 */
package cn.cyronex.iat.community.bean;

import java.util.List;

import org.json.JSONObject;

public class Question {
	
	public static Question current;
	/*是question就用questionId,是article就用articleId*/
	private String questionId;
	private String title;
	private String data;
	private long time;
	private int favoriteNum;
	private int replyNum;
	private String state;
	private String createrId;
	private String createrNickname;
	private String createrHeadurl;
	/**
	 * An int flag read from isFavorite, 0 when the key is absent.
	 */
	private	int	isfavorite;

	private List<String> labels;

	/**
	 * data comes from dataResourceId and replyNum from commentCnt; absent keys give "" or 0.
	 */
	public Question(JSONObject json) {
		this.questionId = json.optString("articleId");
		this.title = json.optString("title");
		this.data = json.optString("dataResourceId");
		this.time = json.optLong("createTime");
		this.favoriteNum = json.optInt("favoriteCnt");
		this.replyNum = json.optInt("commentCnt");
		this.state = json.optString("status");
		this.createrId = json.optString("creatorNo");
		this.createrNickname = json.optString("creatorNickname");
		this.createrHeadurl = json.optString("creatorHeadImg");
		this.isfavorite = json.optInt("isFavorite");
	}

	@Override
	public boolean equals(Object o) {
		Question isExistQuestion = (Question)o;
		if(this.getQuestionId().equals(isExistQuestion.getQuestionId()))return true;
		return false;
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
	
	public int getIsfavorite() {
		return isfavorite;
	}
	
	public List<String> getLabels() {
		return labels;
	}
	
	public String getQuestionId() {
		return questionId;
	}
	
	public int getReplyNum() {
		return replyNum;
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
	
	public void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}
	
	public void setIsfavorite(int isfavorite) {
		this.isfavorite = isfavorite;
	}
	
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
	
	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
}
