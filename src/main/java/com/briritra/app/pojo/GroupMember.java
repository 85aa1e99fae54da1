/*
 * Serializable member record parsed from JSON with strict getters, so a missing key among the
 * seven it reads throws JSONException.
 */
package com.briritra.app.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember implements Serializable {

	private Integer userId;
	private String nickName;
	private String avatar;
	private String auth;
	private String ask;
	private String time;
	private String mobile;
	/**
	 * Together with ownerName, this field is not read from the member JSON and stays null until
	 * its setter is called.
	 */
	private String groupName;
	private String ownerName;

	public GroupMember(JSONObject js) throws JSONException {
		this.userId = js.getInt("user_id");
		this.nickName = js.getString("nickname");
		this.avatar = js.getString("avatar");
		this.auth = js.getString("auth");
		this.ask = js.getString("ask");
		this.time = js.getString("time");
		this.mobile = js.getString("mobile");
	}

	public Integer getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAuth() {
		return auth;
	}

	public String getAsk() {
		return ask;
	}

	public String getTime() {
		return time;
	}

	public String getMobile() {
		return mobile;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
}
