/*
 * Holds a feature entry's id, name, image and activity values, which the class exposes only
 * through setters.
 */
package com.briritra.app.system.pojo;

public class Features {

	private Integer id;
	private String name;
	private String image;
	private String activity;

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}
}
