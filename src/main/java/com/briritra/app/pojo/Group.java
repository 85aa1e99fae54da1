/*
 * Serializable group record built from one JSON object. Each of the nine fields is read with a
 * strict getter, so a missing or mistyped key makes the constructor throw JSONException. Only ask
 * can be changed after construction.
 */
package com.briritra.app.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {

	private Integer groupId;
	private String groupName;
	private String ask;
	private int ownerId;
	private String ownerName;
	private String ownerAvatar;
	private String color;
	private String count;
	private boolean isOwner;

	public Group(JSONObject js) throws JSONException {
		this.groupId = js.getInt("group_id");
		this.groupName = js.getString("group_name");
		this.ask = js.getString("ask");
		this.ownerId = js.getInt("owner_id");
		this.ownerName = js.getString("owner_name");
		this.ownerAvatar = js.getString("owner_avatar");
		this.color = js.getString("color");
		this.count = js.getString("count");
		this.isOwner = js.getBoolean("is_owner");
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getAsk() {
		return ask;
	}

	public void setAsk(String ask) {
		this.ask = ask;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerAvatar() {
		return ownerAvatar;
	}

	public String getColor() {
		return color;
	}

	public String getCount() {
		return count;
	}

	public boolean getIsOwner() {
		return isOwner;
	}
}
