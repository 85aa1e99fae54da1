/*
 * Serializable post record parsed from JSON, including its nested comment list. The comments
 * become QuanboComment objects in array order. Required keys use strict getters and throw
 * JSONException when absent.
 */
package com.briritra.app.pojo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {

	private Integer messageId;
	private String userId;
	private String nickName;
	private String avatar;
	private String content;
	private String addtime;
	private Integer comments;
	private String imageSmall;
	private String imageBig;
	/**
	 * Initialised at declaration, so the list exists before the constructor fills it and stays
	 * empty for a post whose comment_list is empty.
	 */
	private ArrayList<QuanboComment> quanboCommentList = new ArrayList<QuanboComment>();

	public Message(JSONObject js) throws JSONException {
		this.messageId = js.getInt("message_id");
		this.userId = js.getString("user_id");
		this.nickName = js.getString("nickname");
		this.avatar = js.getString("avatar");
		this.content = js.getString("content");
		this.addtime = js.getString("addtime");
		this.comments = js.getInt("comments");
		// optString with a null fallback keeps a missing image as null rather than an empty
		// string.
		this.imageSmall = js.optString("image_small", null);
		this.imageBig = js.optString("image_big", null);
		// comment_list is required, and a single malformed comment makes the whole Message
		// constructor throw JSONException.
		JSONArray commentList = js.getJSONArray("comment_list");
		for (int i = 0; i < commentList.length(); i++) {
			quanboCommentList.add(new QuanboComment(commentList.getJSONObject(i)));
		}
	}

	public Integer getMessageId() {
		return messageId;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public String getAddtime() {
		return addtime;
	}

	public Integer getComments() {
		return comments;
	}

	public String getImageSmall() {
		return imageSmall;
	}

	public String getImageBig() {
		return imageBig;
	}

	public ArrayList<QuanboComment> getQuanboCommentList() {
		return quanboCommentList;
	}
}
