/*
 * Holds three group update counts read from a JSON object and a flag that says whether any update
 * should be shown. Only the constructor works out the flag; the setters change fields without
 * recomputing it.
 */
package com.briritra.app.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUpdateData {


	public Integer getUpdateMyGroupDataCount() {
		return updateMyGroupDataCount;
	}

	public void setUpdateMyGroupDataCount(Integer updateMyGroupDataCount) {
		this.updateMyGroupDataCount = updateMyGroupDataCount;
	}

	public Integer getUpdateJoinedGroupDataCount() {
		return updateJoinedGroupDataCount;
	}

	public void setUpdateJoinedGroupDataCount(Integer updateJoinedGroupDataCount) {
		this.updateJoinedGroupDataCount = updateJoinedGroupDataCount;
	}

	public Integer getUpdateInviteGroupDataCount() {
		return updateInviteGroupDataCount;
	}

	public void setUpdateInviteGroupDataCount(Integer updateInviteGroupDataCount) {
		this.updateInviteGroupDataCount = updateInviteGroupDataCount;
	}

	public Boolean getShowGroupUpdate() {
		return showGroupUpdate;
	}

	public void setShowGroupUpdate(Boolean showGroupUpdate) {
		this.showGroupUpdate = showGroupUpdate;
	}

	private Integer updateMyGroupDataCount;   
	private Integer updateJoinedGroupDataCount;
	private Integer updateInviteGroupDataCount;
	private Boolean showGroupUpdate;

	

	public GroupUpdateData(JSONObject data) throws JSONException {
		// Each nested object and its "count" must be present, or getJSONObject/getInt throws
		// JSONException and no instance is made.
		JSONObject groupY = data.getJSONObject("group-Y");
		JSONObject groupJ = data.getJSONObject("group-J");
		JSONObject groupC = data.getJSONObject("group-C");
		// "group-Y" feeds the invite count, "group-J" the joined count and "group-C" the my-group
		// count.
		this.updateInviteGroupDataCount = groupY.getInt("count");
		this.updateJoinedGroupDataCount = groupJ.getInt("count");
		this.updateMyGroupDataCount = groupC.getInt("count");
		// For example, counts of 0, 2 and 0 sum to 2, so the flag is true; all zeros give false.
		if(this.updateInviteGroupDataCount+this.updateJoinedGroupDataCount+this.updateMyGroupDataCount > 0){
			this.showGroupUpdate = true;
		}else{
			this.showGroupUpdate = false;
		}
	}
}
