/*
 * Serializable comment record parsed from one JSON object. Its six required keys are read strictly
 * and throw JSONException when absent, while image_small and image_big fall back to null.
 */
package com.briritra.app.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanboComment implements Serializable {

	private Integer commentId;
	private String userId;
	private String nickName;
	private String avatar;
	private String content;
	private String addtime;
	private String imageSmall;
	private String imageBig;

	public QuanboComment(JSONObject js) throws JSONException {
		this.commentId = js.getInt("comment_id");
		this.userId = js.getString("user_id");
		this.nickName = js.getString("nickname");
		this.avatar = js.getString("avatar");
		this.content = js.getString("content");
		this.addtime = js.getString("addtime");
		this.imageSmall = js.optString("image_small", null);
		this.imageBig = js.optString("image_big", null);
	}

	public Integer getCommentId() {
		return commentId;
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

	public String getImageSmall() {
		return imageSmall;
	}

	public String getImageBig() {
		return imageBig;
	}
}
