/*
 * List adapter over QuanboGroup entries. Each row shows the group's name, plus its new-message
 * count in a badge that is shown only when the count is above zero. Rows are inflated afresh on
 * every call, and the item id is simply the position.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briritra.app.R;
import com.briritra.app.pojo.QuanboGroup;

import java.util.ArrayList;

public class QuanboGroupListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<QuanboGroup> quanboGroupList;

	public QuanboGroupListAdapter(Context context, ArrayList<QuanboGroup> quanboGroupList) {
		this.context = context;
		this.quanboGroupList = quanboGroupList;
	}

	public int getCount() {
		return quanboGroupList.size();
	}

	public Object getItem(int position) {
		return quanboGroupList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.quanbo_group_row, null);
		TextView groupNameView = (TextView) v.findViewById(R.id.groupName);
		TextView newMessageView = (TextView) v.findViewById(R.id.newMessage);
		QuanboGroup quanboGroup = quanboGroupList.get(position);
		groupNameView.setText(quanboGroup.getGroup().getGroupName());
		// getNewMessage returns an Integer that is unboxed for the comparison: 3 shows "3" in the
		// badge, while 0 hides it.
		if (quanboGroup.getNewMessage() > 0) {
			newMessageView.setText(quanboGroup.getNewMessage().toString());
			newMessageView.setVisibility(View.VISIBLE);
		} else {
			newMessageView.setVisibility(View.GONE);
		}
		return v;
	}
}
