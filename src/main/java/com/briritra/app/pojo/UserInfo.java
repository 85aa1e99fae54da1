/*
 * Serializable user profile. It is either built empty and filled through setters, or parsed from
 * JSON, where all eight keys are required and "avatar" is stored as imagePath. The two-argument
 * constructor can also derive sortKey, which has no setter.
 */
package com.briritra.app.pojo;

import com.briritra.app.logic.CnToSpell;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {

	private Integer id;
	private String nickname;
	private String signature;
	private String gender;
	private String birthday;
	private String occupation;
	private String imagePath;
	private String address;
	/**
	 * Null unless the object was built with sort set to true.
	 */
	private String sortKey;

	public UserInfo() {
	}

	public UserInfo(JSONObject js) throws JSONException {
		this.id = js.getInt("user_id");
		this.nickname = js.getString("nickname");
		this.signature = js.getString("signature");
		this.gender = js.getString("gender");
		this.birthday = js.getString("birthday");
		this.occupation = js.getString("occupation");
		this.imagePath = js.getString("avatar");
		this.address = js.getString("address");
	}

	public UserInfo(JSONObject js, boolean sort) throws JSONException {
		this(js);
		if (sort) {
			// An empty nickname keeps "#" as the key. Otherwise the first char goes through
			// CnToSpell, so "张三" gives "zhang" and "Bob" gives "B", keeping the case of a
			// non-Chinese letter.
			this.sortKey = "#";
			if (!nickname.equals("")) {
				this.sortKey = CnToSpell.toPinYin(nickname.substring(0, 1));
			}
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSortKey() {
		return sortKey;
	}
}
