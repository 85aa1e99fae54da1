/*
 * Pairs a Group parsed from the nested "group" object with the count from "new_message"; if either
 * key is missing, the constructor throws JSONException.
 */
package com.briritra.app.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanboGroup implements Serializable {

	private Group group;
	private Integer newMessage;

	public QuanboGroup(JSONObject js) throws JSONException {
		this.group = new Group(js.getJSONObject("group"));
		this.newMessage = js.getInt("new_message");
	}

	public Group getGroup() {
		return group;
	}

	public Integer getNewMessage() {
		return newMessage;
	}
}
