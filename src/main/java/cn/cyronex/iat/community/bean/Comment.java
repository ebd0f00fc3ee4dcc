/*
 * Holds one comment, built from explicit values or from a JSON object, with the parent id pId
 * passed in by the caller in both cases. Counts and states are plain ints that change through
 * setters, and a nested list of Comment objects can be attached with setComments. Equality goes by
 * comment id only.
 */
package cn.cyronex.iat.community.bean;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class Comment implements Serializable {


	/**
	 * Arguments land in differently named fields: date goes to data, fabulou to state, praise to
	 * topState, fabulouNum to topNum and praiseNum to lowNum.
	 */
	public Comment(String id,String createrId, String createrNickname, String headurl,
			String date, long time, int fabulou, int praise,
			int fabulouNum, int praiseNum,String pId) {
		this.commentId = id;
		this.createrId = createrId;
		this.createrNickname = createrNickname;
		this.createrHeadurl = headurl;
		this.data = date;
		this.time = time;
		this.state = fabulou;
		this.topState = praise;
		this.topNum = fabulouNum;
		this.lowNum = praiseNum;
		this.pId = pId;
	}
	
	/**
	 * commentId is read from the JSON key articleId, topNum from praiseCnt, lowNum from
	 * criticizeCnt and topState from isPraise; absent keys give "" or 0.
	 */
	public Comment(JSONObject commentJson,String pid){
		this.commentId = commentJson.optString("articleId");
		this.createrId = commentJson.optString("creatorNo");
		this.createrNickname = commentJson.optString("creatorNickname");
		this.createrHeadurl = commentJson.optString("creatorHeadImg");
		this.data = commentJson.optString("data");
		this.time = commentJson.optLong("createTime");
		this.state = commentJson.optInt("status");
		this.topState = commentJson.optInt("isPraise");
		this.topNum = commentJson.optInt("praiseCnt");
		this.lowNum = commentJson.optInt("criticizeCnt");
		this.pId = pid;
	}
	
	@Override
	public boolean equals(Object o) {
		Comment isExistComment = (Comment)o;
		if(this.getCommentId().equals(isExistComment.getCommentId()))return true;
		return false;
	}
	
	/**
	 * Set only by the constructors; no setter changes it afterwards.
	 */
	private String pId;
	private String commentId;
	private String createrId;
	private String createrNickname;
	private String createrHeadurl;
	private String data;
	private long time;

	private int topNum;
	private int lowNum;
	private int state;
	private int topState;

	private List<Comment> comments;

	public String getCommentId() {
		return commentId;
	}

	public List<Comment> getComments() {
		return comments;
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

	public int getLowNum() {
		return lowNum;
	}

	public int getState() {
		return state;
	}

	public long getTime() {
		return time;
	}

	public int getTopNum() {
		return topNum;
	}

	public int getTopState() {
		return topState;
	}

	public String getpId() {
		return pId;
	}

	public void setCommentId(String id) {
		this.commentId = id;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void setLowNum(int praiseNum) {
		this.lowNum = praiseNum;
	}

	public void setState(int fabulou) {
		this.state = fabulou;
	}

	public void setTopNum(int fabulouNum) {
		this.topNum = fabulouNum;
	}

	public void setTopState(int praise) {
		this.topState = praise;
	}

}
