/*
 * Serializable holder for a message item's text plus an optional group id, message id and image
 * path, all set after construction. type starts as "quanbo" unless setType changes it.
 */
package com.briritra.app.pojo;

import java.io.Serializable;

public class QuanboMessageData implements Serializable {

	private String textContent;
	private String type = "quanbo";
	private String groupId;
	private Integer messageId;
	private String imagePath;

	public QuanboMessageData(String textContent) {
		this.textContent = textContent;
	}

	public String getTextContent() {
		return textContent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
